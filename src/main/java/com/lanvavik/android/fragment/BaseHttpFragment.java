/*
 * Base fragment that sends HTTP requests through AsyncHttpWraper and routes each outcome to
 * overridable hooks. A request stores its response class in classT. On success the raw body goes
 * to onHttpSuccess(String), which hides the progress view, parses the body with Gson into classT
 * and hands the object to onHttpSuccess(Object). Passing a null class skips that parse, so a
 * subclass can read the raw text itself. Failures, whether no network, an empty upload result or
 * an HTTP error, reach onHttpFailure, which hides progress and shows a network-error crouton.
 * Image uploads run in an AsyncTask and join the same success and failure path.
 */
package com.lanvavik.android.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.lanvavik.android.R;
import com.lanvavik.android.network.AsyncHttpWraper;
import com.lanvavik.android.network.Protocol;
import com.lanvavik.android.network.response.UploadImageEntity;
import com.lanvavik.android.tools.D;
import com.lanvavik.android.tools.SystemInfo;
import com.lanvavik.android.tools.UiUtils;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.loopj.android.http.TextHttpResponseHandler;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

public class BaseHttpFragment extends BaseFragment {

	/**
	 * Message code handled by mHandler; finishAfterCrouton posts it with a 3000 ms delay so a
	 * crouton can be read before the activity closes.
	 */
	private static final int MSG_FINISH_FRAGMENT = 1;
	protected View mProgressContainer;
	/**
	 * Created in onCreate, so the offline path of requestHttpPost and finishAfterCrouton need the
	 * fragment to have been created first.
	 */
	Handler mHandler;
	/**
	 * When true, setProgressShown fades the progress view in and out instead of switching it at
	 * once.
	 */
	protected boolean animate = false;
	DialogFragment progressFragment;
	/**
	 * Response type for the next onHttpSuccess(String) parse; every request method overwrites it,
	 * so the latest request decides how any later response is parsed.
	 */
	Class<?> classT;
	private static final int REQUEST_PROGRESS = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindHandler();
	}

	public void finishAfterCrouton() {
		mHandler.sendEmptyMessageDelayed(MSG_FINISH_FRAGMENT, 3000L);
	}

	private void bindHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == MSG_FINISH_FRAGMENT) {
					Activity activity = getActivity();
					// If the fragment was detached before the delay ended, getActivity() is null
					// and nothing is finished.
					if (activity != null) {
						activity.setResult(Activity.RESULT_OK);
						activity.finish();
					}
				}
				super.handleMessage(msg);
			}
		};
	}

	@Override
	public void onDestroyView() {
		// Dropped with the view so that ensureContent looks the container up again in the next
		// view instead of keeping one from a destroyed view.
		mProgressContainer = null;
		super.onDestroyView();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	private void ensureContent() {

		// Looks up progress_container once per view; it stays null if there is no view yet or the
		// layout has no such id, and setProgressShown then does nothing.
		if (mProgressContainer == null) {
			View root = getView();

			if (root != null) {
				mProgressContainer = root.findViewById(R.id.progress_container);
			}
		}
	}

	protected Object parseObjFromJson(String json, Class<?> classofT) {
		Gson gson = new Gson();
		JsonReader reader = new JsonReader(new StringReader(json));
		// Lenient mode lets Gson accept slightly malformed JSON, such as unquoted names.
		reader.setLenient(true);
		Object obj = null;
		// Any parse error yields null, which onHttpSuccess(String) treats as a parse failure.
		try {
			obj = gson.fromJson(reader, classofT);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}

	protected void requestHttpPost(
			final Protocol.ProtocolService urlType,
			Map<String, String> reqParams,
			Class<?> classofT) {
		// Offline, no request is made and failure is reported with status -1 and a null error.
		if (SystemInfo.isNetWorkAvailable()) {

			this.classT = classofT;
			Protocol.generateUrl(urlType);

			TextHttpResponseHandler httpHandler = new TextHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode,
						Header[] headers, String content) {
					// Success passes the raw body on; parsing happens in onHttpSuccess(String)
					// using classT.
					BaseHttpFragment.this.onHttpSuccess(urlType, content);
				}

				@Override
				public void onStart() {
					super.onStart();
					BaseHttpFragment.this.onHttpStart();
				}

				@Override
				public void onFailure(int statusCode,
						Header[] headers, String content,
						Throwable error) {
				}

				@Override
				public void onFailure(int statusCode,
						Header[] headers,
						byte[] responseBytes, Throwable error) {
					super.onFailure(statusCode, headers, responseBytes, error);
					// Reports the failure with the HTTP status code; onHttpFailure shows the same
					// network-error crouton whatever the code.
					BaseHttpFragment.this.onHttpFailure(statusCode, error);
				}

				@Override
				public void onProgress(int current, int sum) {
					super.onProgress(current, sum);
				}
			};

			AsyncHttpWraper.requestHttpPost(urlType, reqParams, httpHandler);
		} else {
			// Posted, so that it comes after the caller has shown its progress.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onHttpFailure(-1, null);
				}
			});
		}
	}

	protected void requestHttpGet(final Protocol.ProtocolService urlType,
			Class<?> classofT) {

		// Same callback wiring as requestHttpPost, and the shared classT is overwritten here too.
		this.classT = classofT;
		Protocol.generateUrl(urlType);

		TextHttpResponseHandler httpHandler = new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode,
					Header[] headers, String content) {
				BaseHttpFragment.this.onHttpSuccess(urlType, content);
			}

			@Override
			public void onStart() {
				super.onStart();
				BaseHttpFragment.this.onHttpStart();
			}

			@Override
			public void onFailure(int statusCode,
					Header[] headers, String content,
					Throwable error) {

			}

			@Override
			public void onFailure(int statusCode,
					Header[] headers, byte[] responseBytes,
					Throwable error) {
				super.onFailure(statusCode, headers, responseBytes, error);
				BaseHttpFragment.this.onHttpFailure(statusCode, error);
			}

			@Override
			public void onProgress(int current, int sum) {
				super.onProgress(current, sum);
			}
		};

		AsyncHttpWraper.requestHttpGet(urlType, httpHandler);

	}

	protected void requestuploadImage(String imagePath) {
		Map<String, File> imageMap = new HashMap<String, File>();
		File file = new File(imagePath);
		// A missing file leaves imageMap empty, and the upload task still runs with it.
		if (file != null && file.exists()) {
			imageMap.put(imagePath, file);
		}
		D.loge(imageMap.toString());
		Map<String, String> map = new HashMap<String, String>();
		// Sent with an empty parameter map.
		UploadTask task = new UploadTask(Protocol.ProtocolService.ACTION_ADD_IMAGE,
				map, imageMap);
		task.execute();
	}

	/**
	 * Performs the upload off the UI thread: onPreExecute shows progress, doInBackground makes the
	 * blocking upload call, and onPostExecute feeds the body into the same success and failure
	 * hooks as the HTTP requests.
	 */
	protected class UploadTask extends AsyncTask<Void, Integer, String> {

		Protocol.ProtocolService protocolService;
		Map<String, String> reqParams;
		Map<String, File> imageMap;

		public UploadTask(Protocol.ProtocolService protocolService,
				Map<String, String> reqParams, Map<String, File> imageMap) {
			this.reqParams = reqParams;
			this.imageMap = imageMap;
			this.protocolService = protocolService;
		}

		@Override
		protected String doInBackground(Void... params) {
			String result = "";
			try {

				// Forces the success parse to UploadImageEntity, replacing any class left by an
				// earlier request.
				classT = UploadImageEntity.class;
				String url = Protocol.generateUrl(protocolService);
				result = AsyncHttpWraper.requestHttpUpLoadFiles(url,
						reqParams, imageMap);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// An IOException leaves result as "", so onPostExecute reports failure with status -1
			// rather than success.
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (TextUtils.isEmpty(result)) {
				onHttpFailure(-1, null);
			} else {
				onHttpSuccess(protocolService, result);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setProgressShown(true);
		}
	}

	/**
	 * Without animate, clearAnimation stops any fade still running, so the visibility change shows
	 * at once.
	 */
	protected void setProgressShown(boolean shown) {
		ensureContent();
		if (mProgressContainer != null) {
			if (shown) {
				if (animate) {
					mProgressContainer.startAnimation(AnimationUtils
							.loadAnimation(getActivity(),
									android.R.anim.fade_in));
				} else {
					mProgressContainer.clearAnimation();
				}
				mProgressContainer.setVisibility(View.VISIBLE);
			} else {
				if (animate) {
					mProgressContainer.startAnimation(AnimationUtils
							.loadAnimation(getActivity(),
									android.R.anim.fade_out));
				} else {
					mProgressContainer.clearAnimation();
				}
				mProgressContainer.setVisibility(View.GONE);
			}
		}
	}

	protected void onHttpStart() {
	}

	private boolean isEmptyString(String str) {
		// Also treats the literal text "null" in any case as empty; for example "NULL" returns
		// true, so such a body is neither parsed nor reported as an error.
		return TextUtils.isEmpty(str) || str.equalsIgnoreCase("null");
	}

	protected void onHttpSuccess(Protocol.ProtocolService protocolType,
			String responseBody) {
		D.logi("onHttpSuccess----request:" + protocolType.toString()
				+ "result:" + responseBody);
		// Progress is hidden before the checks so it disappears even when nothing is parsed.
		setProgressShown(false);
		// With a null classT the method ends here; subclasses that pass null override this method
		// and parse responseBody themselves after calling super.
		if (this.classT == null || isEmptyString(responseBody)) {
			return;
		}
		Object obj = parseObjFromJson(responseBody, classT);
		// A detached fragment with a null activity also lands in the parse-error branch.
		if (obj != null && getActivity() != null) {
			onHttpSuccess(protocolType, obj);
		} else {
			UiUtils.showCrouton(getActivity(), "Data Parse Exception",
					Style.ALERT);
		}

	}

	/**
	 * Hook for subclasses that pass a response class; it receives the Gson-parsed object, an
	 * instance of classT.
	 */
	protected void onHttpSuccess(Protocol.ProtocolService protocolType, Object response) {
		// Do nothing
	}

	/**
	 * Shared failure path: offline and empty upload results arrive as (-1, null), HTTP errors with
	 * the server code and exception.
	 */
	protected void onHttpFailure(int statusCode, Throwable error) {
		setProgressShown(false);
		if (error != null)
			D.logv("onHttpFailure:" + error.getLocalizedMessage());
		else
			D.logv("onHttpFailure:");
		UiUtils.showCrouton(getActivity(), R.string.common_network_error,
				Style.ALERT);
	}

}

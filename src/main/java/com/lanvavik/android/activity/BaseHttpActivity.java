/*
 * Sends HTTP requests, turns JSON replies into objects, and drives a loading view and an error
 * banner for subclass activities. requestHttpPost, requestHttpGet and requestuploadImage each
 * store a target class in classT and start a request. A reply reaches onHttpSuccess(String), which
 * hides the progress view, parses the body with Gson and, if that yields an object, calls
 * onHttpSuccess(Object) for the subclass to override. Failures go to onHttpFailure, which hides
 * progress and shows an alert crouton. A Handler created in onCreate lets finishAfterCrouton close
 * the screen after a delay.
 */
package com.lanvavik.android.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

public class BaseHttpActivity extends BaseActivity {

	/**
	 * The only message the Handler acts on; it calls finish().
	 */
	private static final int MSG_FINISH_FRAGMENT = 100;
	Handler mHandler;
	/**
	 * Shared by every request: each request call overwrites it, and whatever reply arrives next is
	 * parsed with the class set last. When null, parsing is skipped and only the String callback
	 * runs.
	 */
	Class<?> classT;
	protected View mProgressContainer;
	/**
	 * True fades the progress view in and out; false clears any running animation before changing
	 * visibility.
	 */
	protected boolean animate = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindHandler();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Drops a delayed finish queued by finishAfterCrouton, so it does not fire after Back has
		// been handled.
		mHandler.removeMessages(MSG_FINISH_FRAGMENT);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	public void finishAfterCrouton() {
		// The 3000 ms delay keeps the crouton visible before the screen closes; onBackPressed
		// cancels it.
		mHandler.sendEmptyMessageDelayed(MSG_FINISH_FRAGMENT, 3000);
	}

	private void ensureContent() {
		// Looked up lazily; if the layout has no progress_container the field stays null, the
		// lookup repeats on each call and setProgressShown does nothing.
		if (mProgressContainer == null) {
			mProgressContainer = findViewById(R.id.progress_container);
		}
	}

	protected Object parseObjFromJson(String data, Class<?> classT) {
		Gson gson = new Gson();
		Object object = null;
		JsonReader jsonReader = new JsonReader(new StringReader(data));
		// Lenient mode lets Gson accept input strict parsing rejects, such as unquoted names or
		// single-quoted strings.
		jsonReader.setLenient(true);
		try {
			object = gson.fromJson(jsonReader, classT);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				jsonReader.close();

			} catch (IOException e2) {
				e2.printStackTrace();
			}
			object = null;
		}
		return object;
	}

	/**
	 * post方式请求http
	 * 
	 * @param urlType
	 * @param params
	 */
	protected void requestHttpPost(final Protocol.ProtocolService urlType,
			Map<String, String> params, Class<?> classofT) {
		// With no network nothing is sent and the failure callback runs.
		boolean netAvailable = SystemInfo.isNetWorkAvailable();
		if (netAvailable) {
			classT = classofT;
			Protocol.generateUrl(urlType);
			TextHttpResponseHandler asyncHttpHandler = new TextHttpResponseHandler() {
				@Override
				public void onStart() {
					super.onStart();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
						Throwable error) {
					// The status code goes to onHttpFailure unchanged; the empty String overload
					// below reports nothing itself.
					super.onFailure(statusCode, headers, responseBody, error);
					onHttpFailure(statusCode, error);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseBody,
						Throwable error) {
				}

				@Override
				public void onProgress(int bytesWritten, int totalSize) {
					super.onProgress(bytesWritten, totalSize);
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						String content) {
					// Status code and headers are dropped; only the service and the raw body are
					// passed on.
					onHttpSuccess(urlType, content);
				}

			};
			AsyncHttpWraper.requestHttpPost(urlType, params, asyncHttpHandler);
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

	/**
	 * get 方式请求http
	 * 
	 * @param urlType
	 */
	protected void requestHttpGet(final Protocol.ProtocolService urlType,
			Class<?> classofT) {
		// Set before the request starts because the reply handler reads it later through
		// onHttpSuccess(String).
		classT = classofT;
		Protocol.generateUrl(urlType);
		TextHttpResponseHandler asyncHttpHandler = new TextHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				super.onFailure(statusCode, headers, responseBody, error);
				onHttpFailure(statusCode, error);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseBody,
					Throwable error) {
			}

			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				super.onProgress(bytesWritten, totalSize);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String content) {
				onHttpSuccess(urlType, content);
			}

		};
		AsyncHttpWraper.requestHttpGet(urlType, asyncHttpHandler);
	}

	/**
	 * The file is keyed by its path; if it does not exist the map stays empty and the upload is
	 * still sent, with no extra parameters.
	 */
	protected void requestuploadImage(String picPath) {
		Map<String, File> filelist = new HashMap<String, File>();
		File file = new File(picPath);
		if (file != null && file.exists()) {
			filelist.put(picPath, file);
		}
		Map<String, String> reqparams = new HashMap<String, String>();
		UploadTask task = new UploadTask(Protocol.ProtocolService.ACTION_ADD_IMAGE,
				reqparams, filelist);
		task.execute();
	}

	/**
	 * onPreExecute shows progress on the UI thread, doInBackground uploads and returns the
	 * response body, and onPostExecute routes that body to the success or failure callback.
	 */
	protected class UploadTask extends AsyncTask<Void, Integer, String> {

		Map<String, String> reqParams;
		Map<String, File> imageMap;
		Protocol.ProtocolService protocolService;

		public UploadTask(Protocol.ProtocolService protocolService,
				Map<String, String> reqParams, Map<String, File> imageMap) {
			this.reqParams = reqParams;
			this.imageMap = imageMap;
			this.protocolService = protocolService;
		}

		@Override
		protected String doInBackground(Void... params) {
			// Starts empty so an IOException leaves "", which onPostExecute reports as failure
			// with status -1 and no error.
			String result = "";
			try {
				// Set here rather than in requestuploadImage, so the reply is parsed as
				// UploadImageEntity.
				classT= UploadImageEntity.class;
				String uploadUrl = Protocol.generateUrl(protocolService);
				result = AsyncHttpWraper.requestHttpUpLoadFiles(uploadUrl,
						reqParams, imageMap);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if(TextUtils.isEmpty(result)){
				onHttpFailure(-1, null);
			}else{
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
	 * 设置loading进度状态显示
	 * 
	 * @param shown
	 */
	protected void setProgressShown(boolean shown) {
		ensureContent();
		if (mProgressContainer == null) {

			return;
		}
		if (shown) {
			if (animate) {
				mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
						this, android.R.anim.fade_in));
			} else {
				mProgressContainer.clearAnimation();
			}
			mProgressContainer.setVisibility(View.VISIBLE);
		} else {
			if (animate) {
				mProgressContainer.startAnimation(AnimationUtils.loadAnimation(
						this, android.R.anim.fade_out));
			} else {
				mProgressContainer.clearAnimation();
			}
			mProgressContainer.setVisibility(View.GONE);

		}
	}

	/**
	 * 请求成功后，解析数据，建议子类重写此方法
	 * 
	 * @param urlType
	 * @param result
	 */
	protected void onHttpSuccess(Protocol.ProtocolService urlType, String result) {
		D.logi("onHttpSuccess----request:" + urlType.toString() + "result:" + result);
		setProgressShown(false);
		// With classT set but a failed parse, neither the Object callback nor onHttpFailure runs;
		// the progress view is only hidden.
		if (classT != null) {
			Object r = parseObjFromJson(result, classT);
			if (r != null) {
				onHttpSuccess(urlType, r);
			}
		}
	}

	protected void onHttpSuccess(Protocol.ProtocolService urlType, Object result) {

	}

	/**
	 * 请求失败
	 * 
	 * @param statusCode
	 * @param error
	 */
	protected void onHttpFailure(int statusCode, Throwable error) {
		setProgressShown(false);
		UiUtils.showCrouton(this, R.string.common_network_error, Style.ALERT);
	}

	/**
	 * Created in onCreate and tied to the main thread, so finish() from the delayed message runs
	 * on the UI thread.
	 */
	private void bindHandler() {
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_FINISH_FRAGMENT:
					finish();
					break;

				default:
					break;
				}
				super.handleMessage(msg);
			}

		};
	}

}

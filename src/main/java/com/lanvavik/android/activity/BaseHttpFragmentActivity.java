/*
 * Gives fragment-based activities the same request, parse and progress handling as
 * BaseHttpActivity, built on BaseFragmentActivity and without the image upload. requestHttpPost
 * and requestHttpGet store the target class in classT and start a request through AsyncHttpWraper.
 * Replies go to onHttpSuccess(String), which logs the body, hides progress and, when Gson returns
 * an object, calls onHttpSuccess(Object) for subclasses. Failures go to onHttpFailure, which hides
 * progress and shows an alert crouton; finishAfterCrouton closes the screen later through the
 * Handler made in onCreate.
 */
package com.lanvavik.android.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.lanvavik.android.R;
import com.lanvavik.android.network.AsyncHttpWraper;
import com.lanvavik.android.network.Protocol;
import com.lanvavik.android.tools.D;
import com.lanvavik.android.tools.SystemInfo;
import com.lanvavik.android.tools.UiUtils;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.loopj.android.http.TextHttpResponseHandler;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;

import org.apache.http.Header;

public class BaseHttpFragmentActivity extends BaseFragmentActivity {

	/**
	 * Only message handled by mHandler; it finishes the activity.
	 */
	private static final int MSG_FINISH_FRAGMENT = 100;
	Handler mHandler;
	/**
	 * Overwritten by each request; the next reply to arrive is parsed with the class set last, and
	 * null skips parsing.
	 */
	Class<?> classT;
	protected View mProgressContainer;
	protected boolean animate = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindHandler();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Removes a pending delayed finish so it cannot run once Back has been handled.
		mHandler.removeMessages(MSG_FINISH_FRAGMENT);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	public void finishAfterCrouton() {
		// Waits 3000 ms so the crouton stays readable before finish(); Back cancels the wait.
		mHandler.sendEmptyMessageDelayed(MSG_FINISH_FRAGMENT, 3000);
	}

	private void ensureContent() {
		// If the layout lacks progress_container, the field stays null and progress changes are
		// silently skipped.
		if (mProgressContainer == null) {
			mProgressContainer = findViewById(R.id.progress_container);
		}
	}

	protected Object parseObjFromJson(String data, Class<?> classT) {
		Gson gson = new Gson();
		Object object = null;
		JsonReader jsonReader = new JsonReader(new StringReader(data));
		// Lenient reading accepts JSON that strict parsing rejects, such as single-quoted strings.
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
		boolean netAvailable =SystemInfo.isNetWorkAvailable();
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
					// Only this byte[] overload reports to onHttpFailure, passing the status code
					// through.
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
					// Headers and status code are dropped; the service and raw body continue.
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
		// Must be set before the request is sent, since onHttpSuccess(String) reads it when the
		// reply arrives.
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
		D.logv("onHttpSuccess:"+result);
		setProgressShown(false);
		// If the body does not parse, the progress view is hidden but neither the Object callback
		// nor onHttpFailure runs.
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
		D.logv("onHttpFailure:"+error.getLocalizedMessage());
		setProgressShown(false);
		UiUtils.showCrouton(this, R.string.common_network_error, Style.ALERT);
	}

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

// Stand-in for the Weibo SDK's SsoHandler, written for this project.
// Signs in as the account a test set with setTestAccount: authorize answers on the main looper
// with onComplete and a Bundle holding "uid", "access_token" and "expires_in" (seconds), or with
// onCancel when no account is set. No other app or web page is opened.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class SsoHandler {

	private static Bundle account;

	/** Test-only: the account that authorize hands back from now on. */
	public static void setTestAccount(String uid, String token, long expiresInSeconds) {
		account = new Bundle();
		account.putString("uid", uid);
		account.putString("access_token", token);
		account.putString("expires_in", String.valueOf(expiresInSeconds));
	}

	/** Test-only: no account; authorize answers onCancel again. */
	public static void clearTestAccount() {
		account = null;
	}

	private final Handler handler = new Handler(Looper.getMainLooper());

	public SsoHandler(Activity activity, AuthInfo authInfo) {
	}

	public void authorize(final WeiboAuthListener listener) {
		final Bundle values = account == null ? null : new Bundle(account);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener == null) {
					return;
				}
				if (values == null) {
					listener.onCancel();
				} else {
					listener.onComplete(values);
				}
			}
		});
	}
}

// Stand-in for the Weibo SDK's Oauth2AccessToken, written for this project.
// A user id, access token and expiry time (ms since the epoch), read from the sign-in Bundle
// ("uid", "access_token", "expires_in" in seconds). Valid while the token is set and unexpired.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {

	private String uid = "";
	private String token = "";
	private long expiresTime;

	private Oauth2AccessToken() {
	}

	public static Oauth2AccessToken parseAccessToken(Bundle bundle) {
		Oauth2AccessToken t = new Oauth2AccessToken();
		if (bundle != null) {
			t.setUid(bundle.getString("uid"));
			t.setToken(bundle.getString("access_token"));
			String expiresIn = bundle.getString("expires_in");
			if (!TextUtils.isEmpty(expiresIn)) {
				try {
					t.setExpiresTime(System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L);
				} catch (NumberFormatException e) {
					t.setExpiresTime(0);
				}
			}
		}
		return t;
	}

	public boolean isSessionValid() {
		return !TextUtils.isEmpty(token) && expiresTime > System.currentTimeMillis();
	}

	public String getUid() {
		return uid;
	}

	private void setUid(String uid) {
		this.uid = uid == null ? "" : uid;
	}

	public String getToken() {
		return token;
	}

	private void setToken(String token) {
		this.token = token == null ? "" : token;
	}

	public long getExpiresTime() {
		return expiresTime;
	}

	private void setExpiresTime(long expiresTime) {
		this.expiresTime = expiresTime;
	}
}

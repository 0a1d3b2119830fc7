// Stand-in for the Weibo SDK's AuthInfo, written for this project.
// The app key, redirect URL and scope of a sign-in request; neither kept nor sent.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {

	public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
	}
}

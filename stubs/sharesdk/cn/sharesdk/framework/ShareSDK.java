// Stand-in for ShareSDK's ShareSDK entry class, written for this project.
// Hands out the stand-in platforms by name; only QQ is known.
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.tencent.qq.QQ;

public class ShareSDK {

	private ShareSDK() {
	}

	public static Platform getPlatform(Context context, String name) {
		if (QQ.NAME.equals(name)) {
			return new QQ(context);
		}
		return null;
	}
}

// Stand-in for ShareSDK's QQ platform, written for this project.
// Signs in as the account a test set with setTestAccount, handing back its open id and token in
// the PlatformDb and nickname, figureurl_qq_2, gender and province in showUser's map; without
// one every action is answered with onCancel.
package cn.sharesdk.tencent.qq;

import android.content.Context;

import cn.sharesdk.framework.Platform;

import java.util.HashMap;

public class QQ extends Platform {

	public static final String NAME = "QQ";

	private static String[] account;
	private static HashMap<String, Object> info;

	/** Test-only: the account that authorize/showUser hand back from now on. */
	public static void setTestAccount(String openId, String token, String nickname,
			String figureurlQq2, String gender, String province) {
		account = new String[] { openId, token };
		info = new HashMap<String, Object>();
		info.put("nickname", nickname);
		info.put("figureurl_qq_2", figureurlQq2);
		info.put("gender", gender);
		info.put("province", province);
	}

	/** Test-only: no account; actions are answered with onCancel again. */
	public static void clearTestAccount() {
		account = null;
		info = null;
	}

	public QQ(Context context) {
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	protected String[] accountIdAndToken() {
		return account;
	}

	@Override
	protected HashMap<String, Object> userInfo() {
		return info == null ? new HashMap<String, Object>() : new HashMap<String, Object>(info);
	}
}

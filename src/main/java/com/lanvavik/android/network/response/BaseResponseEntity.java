/*
 * Reads the integer result code from a response object whose member, named by the caller's key,
 * contains a result field. The public static strings are constants kept alongside; the parser does
 * not read them.
 */
package com.lanvavik.android.network.response;

import com.lanvavik.android.tools.D;

import org.json.JSONObject;
import org.json.JSONTokener;

public class BaseResponseEntity {
	/**
	 * Stays at its previous value (0 for a new instance) whenever parsing fails or no result is
	 * present.
	 */
	public int result;
	
	public static String MEMBER_UPDATE = "member_upMember";

	public static String ACTION_APPLYJOIN = "orderform_addOrderform";
	public static String ACTION_APPLYLEAVE = "orderform_delOrderform";
	public static String ORDER_HANDLERESULT = "act_agreeAct";
	public static String SEND_CAPTCHA = "member_SendMsg";
	public static String MEMBER_ADDUSER = "member_add";
	public static String RESET_PASSWORD = "member_changePwd";
	public static String FRIEND_REQ_DELETE = "friend_delFriend";
	public static String FRIEND_REQ_ADD = "friend_addFriend";

	public static String FRIEND_AGREE_REQUEST = "friend_agreeFriend";

	/**
	 * Expects a shape like {key: {"result": n}}. When the inner object has no result field, the
	 * method returns and leaves result unchanged. When the body is not an object, the key is
	 * missing, or result is not an integer, the exception is caught and logged with the key.
	 */
	public void parseFromJson(String json, String key) {
		JSONTokener jsonParser = new JSONTokener(json);

		try {
			JSONObject resultObject = null;
			JSONObject rootObject = (JSONObject) jsonParser.nextValue();
			if (null != rootObject) {
				// JSONObject.get throws when the key is absent, and the cast throws when the
				// member is not an object; both land in the catch.
				rootObject = (JSONObject) rootObject.get(key);
				if (null != rootObject && rootObject.has("result")) {
					resultObject = rootObject;
				}
			}
			if (null == resultObject) {
				return;
			}

			result = resultObject.getInt("result");

		} catch (Exception e) {

			e.printStackTrace();

			D.loge("parse BaseResponseEntity exception:" + key);
		}
	}
}

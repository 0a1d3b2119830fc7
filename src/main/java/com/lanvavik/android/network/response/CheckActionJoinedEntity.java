/*
 * Tells whether the server returned any join record by checking that a JSON array response is
 * non-empty.
 */
package com.lanvavik.android.network.response;

import com.lanvavik.android.tools.D;

import org.json.JSONArray;
import org.json.JSONTokener;

public class CheckActionJoinedEntity {

	public boolean userJoined;

	/**
	 * userJoined is reset to false first, so an empty array, a non-array body or malformed JSON
	 * all leave it false. Only an array with at least one element sets it true.
	 */
	public void parseFromJson(String json) {
		userJoined = false;
		JSONTokener jsonParser = new JSONTokener(json);

		try {
			JSONArray resultObject = (JSONArray) jsonParser.nextValue();

			if (null == resultObject || resultObject.length() < 1) {
				return;
			}

			userJoined = true;
		} catch (Exception e) {

			e.printStackTrace();

			D.loge("parse CheckActionJoinedEntity exception....");
		}
	}
}

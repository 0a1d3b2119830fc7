/*
 * Reads a reply response and sets success to true only when the root object has a "booktime" key.
 * On a parse error, success keeps its previous value, which is false for a new instance.
 */
package com.lanvavik.android.network.response;

import com.lanvavik.android.tools.D;

import org.json.JSONObject;
import org.json.JSONTokener;

public class ReplyWriteEntity {

	public boolean success;

	public ReplyWriteEntity() {
	}

	public void parseFromJson(String jsonData) {
		JSONTokener jsonParser = new JSONTokener(jsonData);
		try {
			JSONObject responseObject = (JSONObject) jsonParser.nextValue();
			if (responseObject != null && responseObject.has("booktime")) {
				success = true;
			}else{
				success = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			D.loge("parse ReplyWriteEntity exception....");
		}
	}

}

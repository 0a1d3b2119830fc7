/*
 * Reports whether an event was created, judged by an act_id member in the response object.
 */
package com.lanvavik.android.network.response;

import com.lanvavik.android.tools.D;

import org.json.JSONObject;
import org.json.JSONTokener;

public class CreateEventEntity {
	public boolean success;

	/**
	 * success is true only when the top-level object has act_id. An array body or malformed JSON
	 * throws into the catch without touching success, so a reused instance keeps its earlier
	 * value.
	 */
	public void parseFromJson(String json) {
		JSONTokener jsonParser = new JSONTokener(json);

		try {
			JSONObject resultObject = (JSONObject) jsonParser.nextValue();
			if (null == resultObject) {
				success = false;
				return;
			}

			if (resultObject.has("act_id")) {
				success = true;
			} else {
				success = false;
			}
		} catch (Exception e) {

			e.printStackTrace();

			D.loge("parse CreateEventEntity exception....");
		}
	}
}

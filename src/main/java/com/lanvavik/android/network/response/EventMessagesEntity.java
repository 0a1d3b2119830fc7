/*
 * Turns a JSON array of message objects into EventMessageItem entries. Each item's timestamp is
 * split into date and HH:MM time, and its content, names and ids are copied over.
 */
package com.lanvavik.android.network.response;

import com.lanvavik.android.network.data.EventMessageItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class EventMessagesEntity {
	public List<EventMessageItem> eventMessages;

	/**
	 * eventMessages is replaced with a new list before parsing, so it is never null afterwards.
	 */
	public void parseFromJson(String json) {
		eventMessages = new ArrayList<EventMessageItem>();
		JSONTokener jsonParser = new JSONTokener(json);

		try {
			JSONArray resultObject = (JSONArray) jsonParser.nextValue();
			if (null == resultObject) {
				return;
			}

			JSONObject object;
			for (int i = 0; i < resultObject.length(); i++) {
				object = (JSONObject) resultObject.get(i);

				EventMessageItem messageItem = new EventMessageItem();
				// A booktime longer than 16 characters is split into its first 10 characters and
				// characters 11 to 15. Anything shorter stays whole in date, with time left null.
				String date = object.getString("booktime");
				if (date.length() > 16) {
					messageItem.date = date.substring(0, 10);
					messageItem.time = date.substring(11, 16);
				} else {
					messageItem.date = date;
				}
				
				messageItem.content = object.getString("content");
				messageItem.nikename = object.getString("nikename");
				messageItem.replynikename = object.getString("replynikename");
				// getInt throws on a missing or non-numeric id, and that ends the loop.
				messageItem.id = object.getInt("id");
				messageItem.userid = object.getInt("userid");

				// Items are added as they are parsed, so when a later entry throws, the earlier
				// ones stay in the list.
				eventMessages.add(messageItem);
			}

		} catch (Exception e) {

			e.printStackTrace();
		}
	}
}

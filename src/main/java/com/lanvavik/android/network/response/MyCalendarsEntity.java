/*
 * Parses the user's calendar response into CalendarItemEntity objects. Each element of the outer
 * array is an inner array of objects. The object with act_id gives the event date, text, image and
 * key, and any other object gives a user image and id. Only groups that produced a positive act_id
 * are kept.
 */
package com.lanvavik.android.network.response;

import android.text.TextUtils;

import com.lanvavik.android.network.data.CalendarItemEntity;
import com.lanvavik.android.tools.D;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MyCalendarsEntity {
	/**
	 * Starts as an empty list, so callers can read it before any parse.
	 */
	public List<CalendarItemEntity> calendarItems = new ArrayList<CalendarItemEntity>();

	/**
	 * The list is replaced on each call, so results of an earlier parse are discarded.
	 */
	public void parseFromJson(String json) {
		calendarItems = new ArrayList<CalendarItemEntity>();
		JSONTokener jsonParser = new JSONTokener(json);

		try {
			JSONArray resultObject = (JSONArray) jsonParser.nextValue();
			if (null == resultObject) {
				return;
			}

			JSONArray itemArray;
			JSONObject itemObject;
			for (int i = 0; i < resultObject.length(); i++) {
				itemArray = (JSONArray) resultObject.get(i);

				CalendarItemEntity calendarItemEntity = new CalendarItemEntity();

				for (int j = 0; j < itemArray.length(); j++) {
					// Every member must be a JSON object: any other value throws, and that ends
					// the whole parse.
					itemObject = (JSONObject) itemArray.get(j);
					if (itemObject.has("act_id")) {
						// date and time
						String date = itemObject.getString("act_date");
						calendarItemEntity.act_date = date;
						
						// Needs at least 16 characters before splitting into YYYY-MM-DD and HH:MM;
						// shorter strings stay whole in act_date.
						if (date.length() > 15) {
							calendarItemEntity.act_date = date.substring(0, 10);
							calendarItemEntity.act_time = date.substring(11, 16);
						}
						
						calendarItemEntity.act_id = itemObject.getInt("act_id");
						calendarItemEntity.info = itemObject.getString("info");
						calendarItemEntity.subject = itemObject.getString("subject");
						calendarItemEntity.image_url = itemObject.getString("image_url");
						// key is read as text. An empty value becomes 1111, and a non-numeric one
						// throws NumberFormatException, which ends parsing.
						String temp = itemObject.getString("key");
						if (TextUtils.isEmpty(temp)) {
							calendarItemEntity.key = 1111;
						} else {
							calendarItemEntity.key = Integer.parseInt(temp);
						}
					} else {
						// Any object without act_id is taken as a user; with several, the last one
						// wins.
						calendarItemEntity.user_image_url = itemObject.getString("image_url");
						calendarItemEntity.user_id = itemObject.getString("user_id");
					}
				}
				
				// act_id stays 0 when no event object was found, so such groups are skipped.
				if (calendarItemEntity.act_id > 0) {
					calendarItems.add(calendarItemEntity);
				}
			}

		} catch (Exception e) {
			// Only logs; items added before the failure remain in calendarItems.
			D.loge("parse MyCalendarsEntity exception:" + e.getLocalizedMessage());
		}
	}
}

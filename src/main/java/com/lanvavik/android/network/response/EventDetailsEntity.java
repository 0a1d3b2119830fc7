/*
 * Builds one EventItemEntity from an event-detail response. The response is an array whose first
 * element is itself an array of objects. The object carrying act_id supplies the event fields, and
 * any other object supplies the organiser's profile. A later object of either kind overwrites the
 * fields set by an earlier one.
 */
package com.lanvavik.android.network.response;

import android.text.TextUtils;

import com.lanvavik.android.network.data.EventItemEntity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class EventDetailsEntity {
	public EventItemEntity actionEntity;

	/**
	 * Any missing key or wrong type throws into the catch. If that happens after the entity is
	 * created, actionEntity is left non-null but only partly filled.
	 */
	public void parseFromJson(String json) {
		JSONTokener jsonParser = new JSONTokener(json);

		try {
			JSONArray resultObject = (JSONArray) jsonParser.nextValue();

			if (null == resultObject || resultObject.length() < 1) {
				return;
			}

			// Only the first inner array is read; further elements of the outer array are ignored.
			JSONArray arrayObject = (JSONArray) resultObject.get(0);

			actionEntity = new EventItemEntity();

			JSONObject object;
			for (int j = 0; j < arrayObject.length(); j++) {
				object = (JSONObject) arrayObject.get(j);
				if (object.has("act_id")) {
					String date = object.getString("act_date");
					actionEntity.act_date = date;

					// Assumes a layout like YYYY-MM-DD HH:MM:SS: the first 10 characters become
					// the date and characters 11 to 15 become HH:MM. Shorter strings stay whole in
					// act_date and leave act_time null.
					if (date.length() > 14) {
						actionEntity.act_date = date
								.substring(0, 10);
						actionEntity.act_time = date
								.substring(11, 16);
					}

					// join_date is used as the end time, and both strings are passed untrimmed so
					// their trailing HH:MM:SS is still there.
					actionEntity.durationHours = EventItemEntity.getDurationHours(object.getString("act_date"), object.getString("join_date"));

					actionEntity.act_id = object.getInt("act_id");
					// The id arrives as a JSON integer and is stored as text.
					actionEntity.user_id = String.valueOf(object
							.getInt("user_id"));
					actionEntity.address = object.getString("address");
					actionEntity.subject = object.getString("subject");
					actionEntity.info = object.getString("info");
					actionEntity.scale = object.getInt("scale");
					actionEntity.payamount = object.getInt("payamount");
					actionEntity.paytype = object.getInt("paytype");
					actionEntity.key = object.getInt("key");
					actionEntity.distant = object.getInt("distant");
					// The raw field is kept next to the expanded list, which is null when the
					// field is empty.
					final String image_url = object.getString("image_url");
					actionEntity.image_url = image_url;
					actionEntity.imageUrls = EventItemEntity.imageToUrlStrings(image_url);
					// getDouble throws when lat or lon is absent or not numeric, so those fields
					// and any later objects are skipped.
					actionEntity.lat = object.getDouble("lat");
					actionEntity.lon = object.getDouble("lon");
				} else {
					actionEntity.nickname = object.getString("nikename");
					actionEntity.user_image_url = object
							.getString("image_url");
					
					String temp = object
							.getString("specialty_info");
					// A tag is taken only when the value starts with a comma, and then only its
					// first item is kept. ",a,b" gives "a", and "," gives "". Values without a
					// leading comma leave the field null.
					if (!TextUtils.isEmpty(temp) && temp.startsWith(",")) {
						temp = temp.substring(1);
						String[] tempstrings = temp.split(",");
						if (null != tempstrings && tempstrings.length > 0) {
							actionEntity.specialty_info = tempstrings[0];
						}
					}
					
					
					temp = object.getString("profession");
					if (!TextUtils.isEmpty(temp) && temp.startsWith(",")) {
						temp = temp.substring(1);
						String[] tempstrings = temp.split(",");
						if (null != tempstrings && tempstrings.length > 0) {
							actionEntity.profession = tempstrings[0];
						}
					}
					
					temp = object.getString("person_label");					
					if (!TextUtils.isEmpty(temp) && temp.startsWith(",")) {
						temp = temp.substring(1);
						String[] tempstrings = temp.split(",");
						if (null != tempstrings && tempstrings.length > 0) {
							actionEntity.person_label = tempstrings[0];
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

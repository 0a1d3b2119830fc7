/*
 * Parses an event list response into EventItemEntity objects. Each element of the outer array is
 * an inner array of objects describing one event. An object carrying act_id and subject supplies
 * the event data, and one carrying user_id and nikename supplies the organiser's profile. The
 * isNearBy flag only controls whether the image falls back to the organiser's image_url. Groups
 * with no positive act_id are dropped.
 */
package com.lanvavik.android.network.response;

import android.text.TextUtils;

import com.lanvavik.android.network.data.EventItemEntity;
import com.lanvavik.android.tools.D;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class EventsListEntity {
	public List<EventItemEntity> actionEntities;

	/**
	 * actionEntities is replaced first, so it is an empty list rather than null when the body is
	 * empty or fails to parse.
	 */
	public void parseFromJson(String json, boolean isNearBy) {
		actionEntities = new ArrayList<EventItemEntity>();
		JSONTokener jsonParser = new JSONTokener(json);

		try {
			JSONArray resultObject = (JSONArray) jsonParser.nextValue();
			if (null == resultObject) {
				return;
			}

			JSONArray arrayObject;
			for (int i = 0; i < resultObject.length(); i++) {
				// Each outer element must be an array; anything else throws a ClassCastException
				// and ends the whole parse.
				arrayObject = (JSONArray) resultObject.get(i);

				EventItemEntity actionEntity = new EventItemEntity();

				for (int j = 0; j < arrayObject.length(); j++) {
					Object jObject = arrayObject.get(j);
					// Non-object members of the group are skipped instead of aborting, unlike the
					// outer cast.
					if (!(jObject instanceof JSONObject)) {
						continue;
					}

					JSONObject object = (JSONObject) arrayObject.get(j);
					// Both keys are required; an object with act_id but no subject is read neither
					// as an event nor, unless it has user_id and nikename, as a profile.
					if (object.has("act_id") && object.has("subject")) {
						String date = object.getString("act_date");
						actionEntity.act_date = date;

						// Strings longer than 14 characters are split into date (characters 0 to
						// 9) and time (characters 11 to 15).
						if (date.length() > 14) {
							actionEntity.act_date = date
									.substring(0, 10);
							actionEntity.act_time = date
									.substring(11, 16);
						}

						// Passes the untrimmed start and join_date strings so their trailing hour
						// digits are still there.
						actionEntity.durationHours = EventItemEntity.getDurationHours(object.getString("act_date"), object.getString("join_date"));

						actionEntity.act_id = object.getInt("act_id");
						actionEntity.address = object.getString("address");
						actionEntity.subject = object.getString("subject");
						actionEntity.info = object.getString("info");
						actionEntity.scale = object.getInt("scale");
						actionEntity.payamount = object.getInt("payamount");
						actionEntity.paytype = object.getInt("paytype");
						actionEntity.distant = object.getInt("distant");

						// The key name is read exactly as the server sends it; getString throws if
						// it is absent.
						actionEntity.image_url = object.getString("actiamge_url");
						// fall back to the image_url field when the event has no image of its own
						if ((!TextUtils.isEmpty(actionEntity.image_url)) && actionEntity.image_url.length() > 2) {
							actionEntity.imageUrls = EventItemEntity.imageToUrlStrings(actionEntity.image_url);
						} else if (!isNearBy) {
							actionEntity.image_url = object.getString("image_url");
							actionEntity.imageUrls = EventItemEntity.imageToUrlStrings(actionEntity.image_url);
						}
						
						actionEntity.user_id = String.valueOf(object.getInt("user_id"));
						actionEntity.key = object.getInt("key");
						
					} else if (object.has("user_id")
							&& object.has("nikename")) {

						actionEntity.nickname = object.getString("nikename");
						actionEntity.user_image_url = object
								.getString("image_url");

						String temp = object
								.getString("specialty_info");
						// Only values starting with a comma are used, keeping their first item:
						// ",a,b" gives "a" and "," gives "".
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

				// act_id is 0 unless an event object was parsed, so profile-only groups are
				// dropped here.
				if (actionEntity.act_id > 0) {
					actionEntities.add(actionEntity);
				}
			}

		} catch (Exception e) {

			e.printStackTrace();

			// An exception ends parsing. Events added before it are kept, but the one being parsed
			// is lost because it is added only after its inner loop.
			D.loge("parse EventsListEntity exception:" + e.getMessage());
		}
	}
}

/*
 * Parses a JSON array of friend objects into MyFriendsItem entries. It skips entries without a
 * usable nickname, blanks out placeholder image values and keeps the first item of each
 * comma-separated tag field. Both methods replace friendItems on entry, and the simple variant
 * reads only the name, image and tag fields.
 */
package com.lanvavik.android.network.response;

import android.text.TextUtils;

import com.lanvavik.android.network.data.MyFriendsItem;
import com.lanvavik.android.tools.D;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MyFriendsEntity {
	/**
	 * Null until one of the parse methods runs; after that it is a list, possibly empty.
	 */
	public List<MyFriendsItem> friendItems;

	public void parseFromJson(String json) {
		friendItems = new ArrayList<MyFriendsItem>();
		JSONTokener jsonParser = new JSONTokener(json);

		try {
			JSONArray resultObject = (JSONArray) jsonParser.nextValue();
			if (null == resultObject) {
				return;
			}

			JSONObject object;
			for (int i = 0; i < resultObject.length(); i++) {
				object = (JSONObject) resultObject.get(i);

				MyFriendsItem friendEntity = new MyFriendsItem();
				
				// Entries whose nikename is empty or the text "null" are skipped. With Android's
				// org.json, a JSON null read through getString gives that text.
				String temp = object.getString("nikename");
				if (TextUtils.isEmpty(temp) || temp.equalsIgnoreCase("null")) {
					continue;
				}
				
				friendEntity.image_url = object.getString("image_url");
				// "null" and "(null)" (any case) are turned into "" so callers see one empty
				// value.
				if (friendEntity.image_url.equalsIgnoreCase("null") || friendEntity.image_url.equalsIgnoreCase("(null)")) {
					friendEntity.image_url = "";
				}
				
				friendEntity.nikename = object.getString("nikename");

				// getInt throws on a missing or non-numeric field. That ends the loop, while the
				// friends already added stay.
				friendEntity.friendnum = object.getInt("friendnum");
				friendEntity.user_id = object.getInt("user_id");
				friendEntity.jointype = object.getInt("jointype");
				friendEntity.friend_status = object.getInt("friend_status");
				
				// Unlike the other tags, a leading comma is optional here and the text "null" is
				// rejected: "a,b" and ",a,b" both give "a".
				String tagField = object.getString("specialty_info");
				if (!TextUtils.isEmpty(tagField) && (!tagField.equalsIgnoreCase("null"))) {
					if (tagField.startsWith(",")) {
						tagField = tagField.substring(1);
					}
					String[] specialtyTags = tagField.split(",");

					if (null != specialtyTags && specialtyTags.length > 0) {
						friendEntity.specialty_info = specialtyTags[0];
					}
				}

				tagField = object.getString("profession");
				// profession and person_label are set only when the value starts with a comma;
				// otherwise they stay null.
				if (!TextUtils.isEmpty(tagField) && tagField.startsWith(",")) {
					tagField = tagField.substring(1);
					final String[] splitedStrings = tagField.split(",");

					if (null != splitedStrings && splitedStrings.length > 0) {
						friendEntity.profession = splitedStrings[0];
					}
				}
				tagField = object.getString("person_label");
				if (!TextUtils.isEmpty(tagField) && tagField.startsWith(",")) {
					tagField = tagField.substring(1);
					final String[] splitedStrings = tagField.split(",");

					if (null != splitedStrings && splitedStrings.length > 0) {
						friendEntity.person_label = splitedStrings[0];
					}
				}

				friendItems.add(friendEntity);
			}

		} catch (Exception e) {
			e.printStackTrace();
			D.loge("parse MyFriendsEntity exception:" + e.getLocalizedMessage());
		}
	}
	
	
	/**
	 * Keeps the same skip and image rules but reads no counts, ids or status, so those stay 0. All
	 * three tag fields need a leading comma.
	 */
	public void simplyParseFromJson(String json) {
		friendItems = new ArrayList<MyFriendsItem>();
		JSONTokener jsonParser = new JSONTokener(json);

		try {
			JSONArray resultObject = (JSONArray) jsonParser.nextValue();
			if (null == resultObject) {
				return;
			}

			JSONObject object;
			for (int i = 0; i < resultObject.length(); i++) {
				object = (JSONObject) resultObject.get(i);

				MyFriendsItem friendEntity = new MyFriendsItem();
				
				String temp = object.getString("nikename");
				if (TextUtils.isEmpty(temp) || temp.equalsIgnoreCase("null")) {
					continue;
				}
				
				friendEntity.image_url = object.getString("image_url");
				if (friendEntity.image_url.equalsIgnoreCase("null") || friendEntity.image_url.equalsIgnoreCase("(null)")) {
					friendEntity.image_url = "";
				}
				
				friendEntity.nikename = object.getString("nikename");



				// Here specialty_info is taken only after a leading comma, so "a,b" leaves it
				// null, while parseFromJson would give "a".
				temp = object.getString("specialty_info");
				if (!TextUtils.isEmpty(temp) && temp.startsWith(",")) {
					temp = temp.substring(1);
					final String[] splitedStrings = temp.split(",");

					if (null != splitedStrings && splitedStrings.length > 0) {
						friendEntity.specialty_info = splitedStrings[0];
					}
				}
				
				temp = object.getString("profession");
				if (!TextUtils.isEmpty(temp) && temp.startsWith(",")) {
					temp = temp.substring(1);
					final String[] splitedStrings = temp.split(",");

					if (null != splitedStrings && splitedStrings.length > 0) {
						friendEntity.profession = splitedStrings[0];
					}
				}
				temp = object.getString("person_label");
				if (!TextUtils.isEmpty(temp) && temp.startsWith(",")) {
					temp = temp.substring(1);
					final String[] splitedStrings = temp.split(",");

					if (null != splitedStrings && splitedStrings.length > 0) {
						friendEntity.person_label = splitedStrings[0];
					}
				}

				// Added only after all its fields are read, so an entry that throws partway is not
				// in the list.
				friendItems.add(friendEntity);
			}

		} catch (Exception e) {
			e.printStackTrace();
			D.loge("parse MyFriendsEntity exception:" + e.getLocalizedMessage());
		}
	}
}

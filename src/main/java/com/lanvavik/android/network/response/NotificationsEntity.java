/*
 * Builds a list of pending join requests from a notifications JSON array. Each array entry is an
 * object for one person. parseFromJson keeps only entries with a non-empty nickname, jointype 1
 * and friend_status 0. It copies their fields into MyFriendsItem and trims the comma-separated
 * text fields to their first entry. Each call replaces friendItems with a fresh list.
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

public class NotificationsEntity {

	/**
	 * Null before the first parse and never null after it.
	 */
	public List<MyFriendsItem> friendItems;

	public NotificationsEntity() {
	}

	public void parseFromJson(String jsonData) {
		friendItems = new ArrayList<MyFriendsItem>();
		JSONTokener jsonParser = new JSONTokener(jsonData);
		try {
			JSONArray array = (JSONArray) jsonParser.nextValue();
			if (array != null) {
				for (int index = 0; index < array.length(); index++) {
					JSONObject peopleObject = (JSONObject) array.get(index);
					String nikeName = peopleObject.getString("nikename");
					// Both flags are read before the filter, so an entry lacking either key throws
					// and stops the parse even if it would have been skipped.
					int jointype = peopleObject.getInt("jointype");
					int friend_status = peopleObject.getInt("friend_status");
					// only pending join requests are kept
					if(TextUtils.isEmpty(nikeName) || !(jointype == 1 && friend_status == 0))
					{
						continue;
					}
					
					MyFriendsItem friendEntity = new MyFriendsItem();
					friendEntity.image_url = peopleObject.getString("image_url");
					friendEntity.nikename = peopleObject.getString("nikename");
					friendEntity.user_id = peopleObject.getInt("user_id");
					friendEntity.jointype = peopleObject.getInt("jointype");
					friendEntity.friend_status = peopleObject.getInt("friend_status");

					String specialty_info = peopleObject
							.getString("specialty_info");
					if (!TextUtils.isEmpty(specialty_info)
							&& specialty_info.startsWith(",")) {
						// For ",a,b" the leading comma is removed and "a" is stored; a value
						// without a leading comma leaves specialty_info unset.
						String[] infos = specialty_info.substring(1).split(",");
						if (infos != null && infos.length > 0) {
							friendEntity.specialty_info = infos[0];
						}
					}

					String profession = peopleObject.getString("profession");
					if (!TextUtils.isEmpty(profession)
							&& profession.startsWith(",")) {
						profession = profession.substring(1);
						String[] pros = profession.split(",");
						if (pros != null && pros.length > 0) {
							friendEntity.profession = pros[0];
						}
					}

					String personLabel = peopleObject
							.getString("person_label");
					if (!TextUtils.isEmpty(personLabel)
							&& personLabel.startsWith(",")) {
						personLabel = personLabel.substring(1);
						String[] labs = personLabel.split(",");
						if (labs != null && labs.length > 0) {
							friendEntity.person_label = labs[0];
						}
					}
					
					friendItems.add(friendEntity);
				}
			}
		} catch (Exception e) {
			// A failure part way leaves friendItems holding the entries accepted so far.
			e.printStackTrace();
			D.loge("parse NotificationsEntity exception:"
					+ e.getLocalizedMessage());
		}
	}

}

/*
 * Turns a nearby-users JSON response into a list of MyFriendsItem. parseFromJson expects a root
 * object whose "rows" array holds one object per person. People whose nickname is empty or the
 * literal "null" are dropped. The rest are copied field by field, with the comma-separated text
 * fields cut to their first entry. Each call replaces the list.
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

public class NearByUsersEntity {

	/**
	 * Null until parseFromJson runs; afterwards never null, even when parsing fails part way.
	 */
	public List<MyFriendsItem> nearByUsers;

	public NearByUsersEntity() {
	}

	public void parseFromJson(String jsonData) {
		nearByUsers = new ArrayList<MyFriendsItem>();
		JSONTokener jsonParser = new JSONTokener(jsonData);
		try {
			JSONObject rootObject = (JSONObject) jsonParser.nextValue();
			if (rootObject != null) {
				JSONArray array = rootObject.getJSONArray("rows");
				for (int index = 0; index < array.length(); index++) {
					JSONObject peopleObject = (JSONObject) array.get(index);
					String nikeName = peopleObject.getString("nikename");
					if (!TextUtils.isEmpty(nikeName) && !nikeName.equalsIgnoreCase("null")) {
						MyFriendsItem friendEntity = new MyFriendsItem();
						friendEntity.image_url = peopleObject.getString("image_url");
						// Either placeholder spelling becomes an empty string, leaving a real URL
						// or nothing.
						if (friendEntity.image_url.equalsIgnoreCase("null") || friendEntity.image_url.equalsIgnoreCase("(null)")) {
							friendEntity.image_url = "";
						}
						friendEntity.nikename = peopleObject.getString("nikename");
						friendEntity.user_id = peopleObject.getInt("user_id");
						friendEntity.sex = peopleObject.getInt("sex");
						friendEntity.distance = peopleObject.getInt("distance");
						friendEntity.isfriend = peopleObject.getInt("isfriend");
						friendEntity.friendnum = peopleObject.getInt("friendnum");
						String specialty_info = peopleObject.getString("specialty_info");
						if (!TextUtils.isEmpty(specialty_info) && !specialty_info.equalsIgnoreCase("null")) {
							// Unlike profession and person_label below, the first entry is kept
							// whether or not a leading comma is present: ",a,b" gives "a", and a
							// lone "," splits into one empty string.
							if (specialty_info.startsWith(",")) {
								specialty_info = specialty_info.substring(1);
							}
							String[] infos = specialty_info.split(",");
							if (infos != null && infos.length > 0) {
								friendEntity.specialty_info = infos[0];
							}
						}

						String profession = peopleObject.getString("profession");
						// Only values that begin with a comma are used, so "a,b" leaves profession
						// unset.
						if (!TextUtils.isEmpty(profession) && profession.startsWith(",")) {
							profession = profession.substring(1);
							String[] pros = profession.split(",");
							if (pros != null && pros.length > 0) {
								friendEntity.profession = pros[0];
							}
						}

						String personLabel = peopleObject.getString("person_label");
						if (!TextUtils.isEmpty(personLabel) && personLabel.startsWith(",")) {
							personLabel = personLabel.substring(1);
							String[] labs = personLabel.split(",");
							if (labs != null && labs.length > 0) {
								friendEntity.person_label = labs[0];
							}
						}
						nearByUsers.add(friendEntity);
					}
				}
			}
		} catch (Exception e) {
			// A missing key, a non-integer number or a non-object row ends the whole loop here;
			// rows added before the failure stay in the list.
			e.printStackTrace();
			D.loge("parse NearByUsersEntity exception:" + e.getLocalizedMessage());
		}
	}

}

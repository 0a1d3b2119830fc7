/*
 * Parses a people-search JSON array into FriendItemEntity records, skipping entries with an empty
 * nickname. Each kept entry gets its image, names and id copied. Its comma-prefixed specialty,
 * profession and label fields are reduced to their first item. searchedEntities is rebuilt on each
 * call, and a malformed entry stops the loop with the earlier results kept.
 */
package com.lanvavik.android.network.response;

import android.text.TextUtils;

import com.lanvavik.android.network.data.FriendItemEntity;
import com.lanvavik.android.tools.D;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PeopleSearchEntity {

	public List<FriendItemEntity> searchedEntities;

	public PeopleSearchEntity() {
	}

	public void parseFromJson(String jsonData) {
		searchedEntities = new ArrayList<FriendItemEntity>();
		JSONTokener jsonParser = new JSONTokener(jsonData);
		try {
			JSONArray array = (JSONArray) jsonParser.nextValue();
			if (array != null) {
				for (int index = 0; index < array.length(); index++) {
					JSONObject peopleObject = (JSONObject) array.get(index);
					String nikeName = peopleObject.getString("nikename");
					// Unlike the nearby-users parser, a literal "null" nickname passes this check.
					if (!TextUtils.isEmpty(nikeName)) {
						FriendItemEntity friendEntity = new FriendItemEntity();
						friendEntity.image_url = peopleObject
								.getString("image_url");
						friendEntity.name = peopleObject.getString("name");
						friendEntity.nikename = peopleObject
								.getString("nikename");
						friendEntity.user_id = peopleObject.getInt("user_id");
						String specialty_info = peopleObject
								.getString("specialty_info");
						// The field is set only for values that start with a comma: ",a,b" yields
						// "a", while "a,b" or an empty string leaves it untouched.
						if (!TextUtils.isEmpty(specialty_info)
								&& specialty_info.startsWith(",")) {
							String[] infos = specialty_info.substring(1)
									.split(",");
							if (infos != null && infos.length > 0) {
								friendEntity.specialty_info = infos[0];
							}
						}

						String profession = peopleObject.getString("profession");
						if (!TextUtils.isEmpty(profession)
								&& profession.startsWith(",")) {
							String[] pros = profession.substring(1).split(",");
							if (pros != null && pros.length > 0) {
								friendEntity.profession = pros[0];
							}
						}

						String personLabel = peopleObject
								.getString("person_label");
						if (!TextUtils.isEmpty(personLabel)
								&& personLabel.startsWith(",")) {
							String[] labs = personLabel.substring(1).split(",");
							if (labs != null && labs.length > 0) {
								friendEntity.person_label = labs[0];
							}
						}

						searchedEntities.add(friendEntity);
					}
				}
			}
		} catch (Exception e) {
			// Also reached when the root is not an array, since the cast throws.
			e.printStackTrace();
			D.loge("parse PeopleSearchEntity exception:"
					+ e.getLocalizedMessage());
		}
	}

}

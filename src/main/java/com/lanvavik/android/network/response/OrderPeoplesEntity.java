/*
 * Parses a JSON array of arrays into FriendItemEntity records, one candidate per inner array.
 * Inside each inner array, an object carrying "nikename" supplies the person and an object
 * carrying "act_status" supplies that status. The two overloads differ only in that one drops
 * person objects whose user_id equals the caller's own id. orderPeoples is rebuilt on each call,
 * and any parse error ends it with the entries added so far.
 */
package com.lanvavik.android.network.response;

import com.lanvavik.android.network.data.FriendItemEntity;
import com.lanvavik.android.tools.D;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OrderPeoplesEntity {

	public List<FriendItemEntity> orderPeoples;

	public OrderPeoplesEntity() {
	}

	/**
	 * selfUid is compared with each person object's user_id. A match skips that object, and if the
	 * inner array holds no other person object, its entity is never added.
	 */
	public void parseFromJson(String jsonData, int selfUid) {
		orderPeoples = new ArrayList<FriendItemEntity>();
		JSONTokener jsonParser = new JSONTokener(jsonData);
		try {
			JSONArray array = (JSONArray) jsonParser.nextValue();
			if (array != null) {
				for (int index = 0; index < array.length(); index++) {
					JSONArray peopleArray = (JSONArray) array.get(index);
					FriendItemEntity friendEntity = new FriendItemEntity();

					// An act_status object is applied only if it comes before the person object,
					// because the loop breaks once the entity is added.
					for (int c = 0; c < peopleArray.length(); c++) {
						JSONObject object = (JSONObject) peopleArray.get(c);
						if (object.has("nikename")) {
							int userId = object.getInt("user_id");
							// skip the current user
							if(selfUid == userId){
								continue;
							}
							
							friendEntity.image_url = object.getString("image_url");
							friendEntity.name = object.getString("name");
							friendEntity.nikename = object.getString("nikename");
							friendEntity.specialty_info = object.getString("specialty_info");
							friendEntity.user_id = object.getInt("user_id");
							// The distance value comes from the JSON key "distant".
							friendEntity.distance = object.getInt("distant");

							// When contains reports the entity as already present, the loop goes
							// on to the inner array's later objects instead of breaking.
							if (!orderPeoples.contains(friendEntity)) {
								orderPeoples.add(friendEntity);
								break;
							}
						} else if (object.has("act_status")) {
							friendEntity.act_status = object
									.getInt("act_status");
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			D.loge("parser OrderPeoplesEntity exception....");
		}
	}
	
	public void parseFromJson(String jsonData) {
		orderPeoples = new ArrayList<FriendItemEntity>();
		JSONTokener jsonParser = new JSONTokener(jsonData);
		try {
			JSONArray array = (JSONArray) jsonParser.nextValue();
			if (array != null) {
				for (int index = 0; index < array.length(); index++) {
					JSONArray peopleArray = (JSONArray) array.get(index);
					FriendItemEntity friendEntity = new FriendItemEntity();

					for (int c = 0; c < peopleArray.length(); c++) {
						JSONObject object = (JSONObject) peopleArray.get(c);
						if (object.has("nikename")) {
							friendEntity.image_url = object.getString("image_url");
							friendEntity.name = object.getString("name");
							friendEntity.nikename = object.getString("nikename");
							friendEntity.specialty_info = object.getString("specialty_info");
							friendEntity.user_id = object.getInt("user_id");
							friendEntity.distance = object.getInt("distant");

							if (!orderPeoples.contains(friendEntity)) {
								orderPeoples.add(friendEntity);
								break;
							}
						} else if (object.has("act_status")) {
							friendEntity.act_status = object
									.getInt("act_status");
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			D.loge("parser OrderPeoplesEntity exception....");
		}
	}
	
}

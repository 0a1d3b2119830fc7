/*
 * Holds one user's profile, filled by parseFromJson from the first object of a JSON array.
 * parseFromJson returns false only when parsing throws.
 */
package com.lanvavik.android.network.response;

import com.lanvavik.android.tools.D;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UserProfileEntity {

	public String profession;
	public String specialty_info;
	public String person_label;
	public String nikename;
	public String personallable;
	public String image_url;
	public String city;
	public String address;
	public int gender;
	public String age;

	/**
	 * String fields start empty rather than null, so fields a parse never reaches stay "". age is
	 * not set here and stays null, and gender stays 0.
	 */
	public UserProfileEntity() {
		profession = "";
		specialty_info = "";
		person_label = "";
		nikename = "";
		personallable = "";
		image_url = "";
		city = "";
		address = "";
	}

	public boolean parseFromJson(String jsonData) {
		boolean opRet = true;
		JSONTokener jsonParser = new JSONTokener(jsonData);
		try {
			JSONArray jsonArray = (JSONArray) jsonParser.nextValue();		
			// An empty array is not an error: nothing changes and true is returned.
			if (jsonArray != null && jsonArray.length() > 0){
				JSONObject object = (JSONObject) jsonArray.get(0);
				profession = object.getString("profession");
				// Only one leading comma is dropped and the rest of the list is kept whole, so
				// ",a,b" becomes "a,b".
				if(profession.startsWith(",")){
					profession = profession.substring(1);
				}
				specialty_info = object.getString("specialty_info");
				if(specialty_info.startsWith(",")){
					specialty_info = specialty_info.substring(1);
				}
				person_label = object.getString("person_label");
				if(person_label.startsWith(",")){
					person_label = person_label.substring(1);
				}
				nikename = object.getString("nikename");
				personallable = object.getString("personallable");
				image_url = object.getString("image_url");
				city = object.getString("city");
				address = object.getString("address");
				gender = object.getInt("gender");
				age = object.getString("age");
			}
		} catch (Exception e) {
			D.loge("parse UserProfileEntity exception:"
					+ e.getLocalizedMessage());
			e.printStackTrace();
			// Fields assigned before the failing key keep their new values.
			opRet = false;
		}
		return opRet;
	}

}

/*
 * Serializable login record whose parseFromJson sets only result; all other fields are left as
 * they were.
 */
package com.lanvavik.android.network.response;

import com.lanvavik.android.tools.D;

import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.Serializable;

public class UserLoginEntity implements Serializable {

	public String loginname;
	public int gender;
	public String nikename;
	public String mobile;
	public String token;
	public String source;
	public String password;
	public String person_label;
	public String specialty_info;
	public String profession;
	public String name;
	public String creditworthness;
	public String image_url;
	public int distant;
	public int user_id;
	public String personallable;
	public String age;
	public String city;
	public String address;
	public String position;
	public String country;
	public String introductions;
	public String constellation;
	public int result;

	public UserLoginEntity() {
	}

	public void parseFromJson(String jsonData) {
		// This is set before the try, so 1 is what remains after malformed input or a response
		// without the member_getLogin object. Only a "result" of "no", in any letter case, gives
		// 0.
		result = 1;
		JSONTokener jsonParser = new JSONTokener(jsonData);
		try {
			JSONObject rootObject = (JSONObject) jsonParser.nextValue();
			if (rootObject != null) {
				if (rootObject.has("member_getLogin")) {
					// If member_getLogin is not an object, the cast fails and result stays 1.
					JSONObject keyObject = (JSONObject) rootObject.get("member_getLogin");
					if (keyObject.has("result")) {
						String value = keyObject.getString("result");
						if(value.equalsIgnoreCase("no")){
							result = 0;							
						}
					}
				} 
			}
		} catch (Exception e) {
			e.printStackTrace();
			D.loge("parse UserLoginEntity exception:");
		}
	}

}

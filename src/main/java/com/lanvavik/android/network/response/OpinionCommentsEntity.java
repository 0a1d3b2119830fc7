/*
 * Parses a JSON array of comment objects into OpinionComment records, one per entry in array
 * order, with no filtering. The comments list is rebuilt on every call. A malformed entry stops
 * the loop, and only the comments read before it are kept.
 */
package com.lanvavik.android.network.response;

import com.lanvavik.android.tools.D;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OpinionCommentsEntity {

	public List<OpinionComment> comments;

	/**
	 * This is a non-static inner class, so each instance is created through an
	 * OpinionCommentsEntity, as parseFromJson does.
	 */
	public class OpinionComment {
		public int anonymous;
		public String image_url;
		public String nickname;
		public String pincontent;
	}

	public OpinionCommentsEntity() {
	}

	public void parseFromJson(String jsonData) {
		comments = new ArrayList<OpinionCommentsEntity.OpinionComment>();
		JSONTokener jsonParser = new JSONTokener(jsonData);
		try {
			JSONArray array = (JSONArray) jsonParser.nextValue();
			if (array != null) {
				for (int index = 0; index < array.length(); index++) {
					JSONObject commentObject = (JSONObject) array.get(index);

					OpinionComment opinionComment = new OpinionComment();
					opinionComment.anonymous = commentObject.getInt("anonymous");
					opinionComment.image_url = commentObject
							.getString("image_url");
					// The JSON key is spelled "nikename" while the field is nickname.
					opinionComment.nickname = commentObject
							.getString("nikename");
					opinionComment.pincontent = commentObject
							.getString("pincontent");

					comments.add(opinionComment);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			D.loge("parse OpinionCommentsEntity exception...");
		}
	}

}

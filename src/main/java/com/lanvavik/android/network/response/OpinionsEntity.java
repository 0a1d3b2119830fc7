/*
 * Parses a JSON array of opinion posts into UserOpinionItem records, one per entry, in array
 * order. For each entry, parseFromJson splits the timestamp into date and time parts and turns the
 * "@"-separated image field into a list of URLs. It also reads the counters and flags, and trims
 * the comma-separated profile fields to their first entry. opinionItems is replaced on every call.
 * A missing key or wrong type ends the loop, and only the items read before it are kept.
 */
package com.lanvavik.android.network.response;

import android.text.TextUtils;

import com.lanvavik.android.tools.D;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OpinionsEntity {

	public List<UserOpinionItem> opinionItems;

	/**
	 * Non-static inner class. date and time stay null when indate is 15 characters or shorter, and
	 * every item added to the list has a non-null imgurls, possibly empty.
	 */
	public class UserOpinionItem {
		public String content;
		public int pin_num;
		public int zan_num;
		public String nikename;
		public int view_num;
		public String image_url;
		public int anonymous;
		public int status;
		public String title;
		public int userid;
		public int rn;
		public int id;
		public int visible;
		public int share_num;
		public String indate;
		public String date;
		public String time;
		public List<String> imgurls;
		public String specialty_info;
		public String profession;
		public String person_label;
	}

	public OpinionsEntity() {
	}

	public void parseFromJson(String jsonData) {
		opinionItems = new ArrayList<OpinionsEntity.UserOpinionItem>();
		JSONTokener jsonParser = new JSONTokener(jsonData);
		try {
			JSONArray array = (JSONArray) jsonParser.nextValue();
			if (array != null) {
				for (int index = 0; index < array.length(); index++) {
					JSONObject opinionObject = (JSONObject) array.get(index);

					UserOpinionItem opinionItem = new UserOpinionItem();
					opinionItem.indate = opinionObject.getString("indate");
					// At least 16 characters are needed so that substring(11, 16) stays in range.
					// For a value shaped like YYYY-MM-DD hh:mm:ss, date gets YYYY-MM-DD and time
					// gets hh:mm, skipping the separator at index 10.
					if (opinionItem.indate.length() > 15) {
						opinionItem.date = opinionItem.indate.substring(0, 10);
						opinionItem.time = opinionItem.indate
								.substring(11, 16);
					}
					opinionItem.imgurls = new ArrayList<String>();
					String imgUrls = opinionObject.getString("imgurls");
					// An empty value or the literal "null" leaves imgurls empty.
					if (!TextUtils.isEmpty(imgUrls) && !imgUrls.equalsIgnoreCase("null")) {
						String[] urls = imgUrls.split("@");
						if (urls != null) {
							// Only a lone URL is trimmed: when it contains both "*" and "_",
							// everything from the first "_" is cut, so "pic_300*200" becomes
							// "pic". Several "@"-separated URLs are added unchanged.
							if (urls.length == 1) {
								imgUrls = urls[0];
								if (imgUrls.contains("*")
										&& imgUrls.contains("_")) {
									int pos = imgUrls.indexOf("_");
									imgUrls = imgUrls.substring(0, pos);
								}
								urls[0] = imgUrls;
							}

							for (int i = 0; i < urls.length; i++) {
								opinionItem.imgurls.add(urls[i]);
							}
						} else {
							if (imgUrls.contains("*")
									&& imgUrls.contains("_")) {
								int pos = imgUrls.indexOf("_");
								imgUrls = imgUrls.substring(0, pos);
							}
							opinionItem.imgurls.add(imgUrls);
						}
					}
					opinionItem.nikename = opinionObject.getString("nikename");
					opinionItem.image_url = opinionObject
							.getString("image_url");
					opinionItem.content = opinionObject.getString("content");
					opinionItem.title = opinionObject.getString("title");
					opinionItem.share_num = opinionObject.getInt("share_num");
					opinionItem.anonymous = opinionObject.getInt("anonymous");
					opinionItem.id = opinionObject.getInt("id");
					opinionItem.rn = opinionObject.getInt("rn");
					opinionItem.visible = opinionObject.getInt("visible");
					opinionItem.status = opinionObject.getInt("status");
					// userid arrives as a string and is parsed in its own try, so a bad value does
					// not reach the outer catch and abort the entry.
					String userId = opinionObject.getString("userid");
					try {
						opinionItem.userid = Integer.parseInt(userId);
					} catch (Exception e) {
						// a non-numeric userid leaves the default value
					}

					opinionItem.view_num = opinionObject.getInt("view_num");
					opinionItem.zan_num = opinionObject.getInt("zan_num");
					opinionItem.pin_num = opinionObject.getInt("pin_num");

					String specialty_info = opinionObject
							.getString("specialty_info");
					// Only values starting with a comma are used: ",x,y" stores "x", and anything
					// else leaves the field null.
					if (!TextUtils.isEmpty(specialty_info)
							&& specialty_info.startsWith(",")) {
						specialty_info = specialty_info.substring(1);
						String[] infos = specialty_info.split(",");
						if (infos != null && infos.length > 0) {
							opinionItem.specialty_info = infos[0];
						}
					}

					String profession = opinionObject
							.getString("profession");
					if (!TextUtils.isEmpty(profession)
							&& profession.startsWith(",")) {
						profession = profession.substring(1);
						String[] pros = profession.split(",");
						if (pros != null && pros.length > 0) {
							opinionItem.profession = pros[0];
						}
					}

					String personLabel = opinionObject
							.getString("person_label");
					if (!TextUtils.isEmpty(personLabel)
							&& personLabel.startsWith(",")) {
						personLabel = personLabel.substring(1);
						String[] labs = personLabel.split(",");
						if (labs != null && labs.length > 0) {
							opinionItem.person_label = labs[0];
						}
					}
					
					opinionItems.add(opinionItem);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			D.loge("parse OpinionsEntity exception:"
					+ e.getLocalizedMessage());
		}
	}

}

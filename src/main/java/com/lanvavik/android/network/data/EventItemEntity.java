/*
 * Carries one event together with its organiser's profile fields, which EventDetailsEntity and
 * EventsListEntity fill directly. It also offers two static helpers that those parsers call while
 * filling it. One turns a comma-separated image field into full URLs. The other estimates a
 * duration in whole hours from a start timestamp and an end timestamp.
 */
package com.lanvavik.android.network.data;

import android.text.TextUtils;

import com.lanvavik.android.network.Protocol;

import java.util.ArrayList;
import java.util.List;

public class EventItemEntity {
	public String act_date;
	public String act_time;
	public int durationHours;
	public int act_id;
	public String user_id;
	public String address;
	public String subject;
	public String info;
	public int scale;
	public int payamount;
	public int paytype;
	public int key;
	public int distant;
	public String image_url;
	public List<String> imageUrls;

	public String nickname;
	public String user_image_url;
	public String specialty_info;
	public String profession;
	public String person_label;
	public String act_date_end;
	public Double lat;
	public Double lon;

	/**
	 * Returns null for null or empty input, and otherwise one URL per comma-separated piece.
	 * Pieces not starting with http get Protocol.DEFAULT_IMAGE_HOST in front, so "a.jpg,b.jpg"
	 * gives host+"a.jpg" and host+"b.jpg". Trailing empty pieces are dropped by split.
	 */
	public static List<String> imageToUrlStrings(String image_url) {
		if (TextUtils.isEmpty(image_url)) {
			return null;
		}
		List<String> res = new ArrayList<String>();
		String[] images = image_url.split(",");
		if (null != images) {
			String temp;
			for (int i = 0; i < images.length; i++) {
				temp = images[i];
				if (temp.startsWith("http")) {
					res.add(temp);
				} else {
					res.add(Protocol.DEFAULT_IMAGE_HOST + temp);
				}
			}
		}
		
		return res;
	}
	
	/**
	 * Takes the two characters eight and seven places from the end of each string as the hour,
	 * which assumes a trailing HH:MM:SS. Strings ending in 14:00:00 and 17:30:00 give 17 - 14 = 3,
	 * because minutes are ignored. The default of 2 stays when either string has 8 characters or
	 * fewer, an hour does not parse, or the end hour is not later. A null argument throws before
	 * the try block is reached.
	 */
	public static int getDurationHours(String act_date, String act_date_end) {
		int durationHours = 2;
		
		if (act_date.length() > 8 && act_date_end.length() > 8) {
			try {
				String s1 = act_date.substring(act_date.length() - 8, act_date.length() - 6);
				
				String s2 = act_date_end.substring(act_date_end.length() - 8, act_date_end.length() - 6);
				
				int h1 = Integer.parseInt(s1);
				int h2 = Integer.parseInt(s2);
				
				if (h2 > h1) {
					durationHours = h2 - h1;
				}
			} catch (Exception e) {	}
		}
		
		return durationHours;
	}
}

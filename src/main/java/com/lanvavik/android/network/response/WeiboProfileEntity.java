/*
 * Plain holder for a profile's id string, name, gender, location and image URL.
 */
package com.lanvavik.android.network.response;

public class WeiboProfileEntity {

	public String idstr;
	public String name;
	public String gender;
	public String location;
	public String profile_image_url;
	
	public WeiboProfileEntity() {
	}

}

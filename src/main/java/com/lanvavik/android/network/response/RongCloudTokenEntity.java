/*
 * Plain holder for a token, a user id string and an integer code.
 */
package com.lanvavik.android.network.response;

public class RongCloudTokenEntity {

	public String token;
	public String userId;
	public int code;
	
	public RongCloudTokenEntity() {
	}

}

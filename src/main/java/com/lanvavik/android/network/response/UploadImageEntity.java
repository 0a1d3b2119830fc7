/*
 * Plain holder for one image URL string, with no parsing.
 */
package com.lanvavik.android.network.response;

public class UploadImageEntity {

	public String image_url;

	public UploadImageEntity() {
	}

}

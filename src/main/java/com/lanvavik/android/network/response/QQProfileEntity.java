/*
 * Plain holder for a profile's nickname, image field, gender and province, with no parsing.
 */
package com.lanvavik.android.network.response;

public class QQProfileEntity {

	public String nickname;
	public String figureurl_qq_2;
	public String gender;
	public String province;

	public QQProfileEntity() {
	}

}

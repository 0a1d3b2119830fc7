/*
 * Holds one friend entry filled by MyFriendsEntity; identity for equality is the user_id alone.
 */
package com.lanvavik.android.network.data;

public class MyFriendsItem {
	public int isfriend;
	public String person_label;
	public String image_url;
	public int jointype;
	public int user_id;
	public String profession;
	public String nikename;
	public int friendnum;
	public int friend_status;
	public int sex;
	public int distance;
	public String specialty_info;

	/**
	 * Compares user_id only, so two items with the same id but different names or status are
	 * equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (null == o) {
			return false;
		}

		if (this == o) {
			return true;
		}

		if (o instanceof MyFriendsItem) {
			int pre = ((MyFriendsItem) o).user_id;
			boolean equaled = false;
			equaled = (pre == user_id);
			return equaled;
		}

		return false;
	}
}

/*
 * Holds one friend-list entry; two entries count as equal when they share a user_id.
 */
package com.lanvavik.android.network.data;

public class FriendItemEntity {
	public int act_status;
	public int user_id;
	public int friend_status;
	public int distance;
	public String person_label;
	public String name;
	public String profession;
	public String specialty_info;
	public int gender;
	public String image_url;
	public int requester_uid;
	public int friend_id;
	public String nikename;
	public boolean isRequester;

	/**
	 * Only user_id is compared, so List.contains or indexOf finds an entry by id even if every
	 * other field differs.
	 */
	@Override
	public boolean equals(Object o) {
		if (null == o) {
			return false;
		}

		if (this == o) {
			return true;
		}

		if (o instanceof FriendItemEntity) {
			return ((FriendItemEntity) o).user_id == user_id;
		}

		return false;
	}
}

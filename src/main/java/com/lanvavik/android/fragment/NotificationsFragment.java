/*
 * Shows the friend entries from the same GET_MY_FRIENDS request the friend list uses, parsed
 * through NotificationsEntity, and lets the user accept a request. It keeps no disk cache.
 * onViewCreated reuses friendItems only if this fragment object still holds them from an earlier
 * view; otherwise it asks the server with a progress indicator. Accepting goes through
 * FRIEND_AGREE_ADD and, on success, reloads the list.
 */
package com.lanvavik.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.lanvavik.android.R;
import com.lanvavik.android.activity.GeneralSubActivity;
import com.lanvavik.android.adapter.NotificationsAdapter;
import com.lanvavik.android.cache.UserProfileCache;
import com.lanvavik.android.network.Protocol;
import com.lanvavik.android.network.data.MyFriendsItem;
import com.lanvavik.android.network.response.BaseResponseEntity;
import com.lanvavik.android.network.response.NotificationsEntity;
import com.lanvavik.android.tools.UiUtils;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationsFragment extends BaseRefreshListFragment {

	/**
	 * Set only from non-empty replies, so after an empty reply it still holds the previous rows.
	 */
	private List<MyFriendsItem> friendItems;

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		pullFromEndEnable(false);
		// No network call is made when rows are held; they refresh only on pull-to-refresh or
		// after an accepted request.
		if(friendItems != null && friendItems.size() != 0){
			refreshListView(friendItems);
		}else{
			requestNetwork(true);
		}
	}

	@Override
	protected void requestRefresh() {
		requestNetwork(false);
	}

	/**
	 * Uses the same parameter layout as MyFriendsFragment: the requester's id in myself.user_id
	 * and the signed-in user's id in friendMember.user_id.
	 */
	public void acceptFriendRequest(int friendId) {
		String uid = UserProfileCache.getInstance().getUid();
		Map<String, String> params = new HashMap<String, String>();
		params.put("myself.user_id", String.valueOf(friendId));
		params.put("friendMember.user_id", uid);
		params.put("friend.friend_status", "1");
		requestHttpPost(Protocol.ProtocolService.FRIEND_AGREE_ADD, params, null);
		setProgressShown(true);
	}

	private void requestNetwork(boolean showProgress) {
		String uid = UserProfileCache.getInstance().getUid();
		Map<String, String> params = new HashMap<String, String>();
		params.put("user_id", uid);
		params.put("returnType", "LIST");
		requestHttpPost(Protocol.ProtocolService.GET_MY_FRIENDS, params, null);
		setProgressShown(showProgress);
	}

	private void refreshListView(List<MyFriendsItem> friendEntities) {
		NotificationsAdapter<MyFriendsItem> adapter = new NotificationsAdapter<MyFriendsItem>(
				getActivity(), R.layout.list_item_friends, friendEntities);
		adapter.setParentFragment(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				MyFriendsItem itemEntity = (MyFriendsItem) parent.getAdapter()
						.getItem(position);

				Intent intent = new Intent(getActivity(),
						GeneralSubActivity.class);
				intent.putExtra("key_title",
						getString(R.string.title_user_profile));
				intent.putExtra("key_class",
						UserProfileFragment.class.getName());
				intent.putExtra("frined_id", itemEntity.user_id);
				intent.putExtra("friend_status",
						itemEntity.friend_status);
				// Unlike the friend list, no frined_num extra is added here.
				intent.putExtra("request_type", itemEntity.jointype);
				
				UiUtils.startActivity(getActivity(), intent);
			}
		});
	}

	@Override
	protected void onHttpSuccess(Protocol.ProtocolService protocolType,
			String responseText) {
		super.onHttpSuccess(protocolType, responseText);

		if (protocolType == Protocol.ProtocolService.GET_MY_FRIENDS) {
			NotificationsEntity data = new NotificationsEntity();
			data.parseFromJson(responseText);

			// An empty reply is still bound, so stale rows disappear before the hint shows.
			if (data.friendItems.size() == 0) {
				refreshListView(data.friendItems);
				showNoDatasHint(getString(R.string.no_data_hint));
			} else {
				friendItems = data.friendItems;
				refreshListView(friendItems);
			}
		}

		if (protocolType == Protocol.ProtocolService.FRIEND_AGREE_ADD) {
			BaseResponseEntity data = new BaseResponseEntity();
			data.parseFromJson(responseText, BaseResponseEntity.FRIEND_AGREE_REQUEST);
			// Only result 1 counts as accepted, and the reload here runs without a progress
			// indicator.
			if (data.result == 1) {
				requestNetwork(false);
				UiUtils.showCrouton(getActivity(),
						R.string.friend_request_finished, Style.CONFIRM);
			} else {
				UiUtils.showCrouton(getActivity(),
						R.string.friend_request_failed, Style.ALERT);
			}
		}
	}
}

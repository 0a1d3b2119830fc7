/*
 * Lists users near the device's last known location in pages of 20 and lets the user send a friend
 * request to any of them. currentPage drives the paging: refresh and view creation reset it to 1,
 * load-more increments it, and onHttpSuccess replaces the list for page 1 but appends for later
 * pages. Only the page-1 response is written to HttpRawResponseCache, and onCreateView reads it
 * back so the first page can show before the server answers. A friend request with result 1 posts
 * MyFriendsFragment.EVENT_UPDATE_FRIENDS, so that screen reloads.
 */
package com.lanvavik.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.lanvavik.android.R;
import com.lanvavik.android.activity.GeneralSubActivity;
import com.lanvavik.android.activity.UserLoginActivity;
import com.lanvavik.android.adapter.NearByUsersAdapter;
import com.lanvavik.android.cache.HttpRawResponseCache;
import com.lanvavik.android.cache.UserProfileCache;
import com.lanvavik.android.network.Protocol;
import com.lanvavik.android.network.data.MyFriendsItem;
import com.lanvavik.android.network.response.BaseResponseEntity;
import com.lanvavik.android.network.response.NearByUsersEntity;
import com.lanvavik.android.tools.D;
import com.lanvavik.android.tools.MapLocationProxy;
import com.lanvavik.android.tools.UiUtils;

import de.greenrobot.event.EventBus;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NearbyUserFragment extends BaseRefreshListFragment {
	/**
	 * Holds the rows currently shown; later pages are appended to this same list.
	 */
	private List<MyFriendsItem> friendItemEntities;
	private int currentPage = 1;
	private int pageSize = 20;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		friendItemEntities = loadItemsFromDBCache();
		// The fragment object can outlive its view, so paging restarts at the first page whenever
		// the view is rebuilt, matching the page-1 cache just read.
		currentPage = 1;
		return view;
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (friendItemEntities != null && !friendItemEntities.isEmpty()) {
			refreshListView(friendItemEntities);
			requestNetwork(false);
		} else {
			requestNetwork(true);
		}
	}

	@Override
	protected void requestRefresh() {
		// Pull-to-refresh always goes back to the first page, which onHttpSuccess then treats as a
		// full replacement.
		currentPage = 1;
		requestNetwork(false);
	}

	@Override
	protected void requestLoadMore() {
		// Incremented before the request, so the reply is seen with currentPage above 1 and is
		// appended.
		currentPage++;
		requestNetwork(true);
	}

	private List<MyFriendsItem> loadItemsFromDBCache() {
		String httpResponse = HttpRawResponseCache.getInstance()
				.getHttpDataResponse(
						Protocol.ProtocolService.GET_NEARBY_FRIENDS.toString());
		D.loge(httpResponse);
		NearByUsersEntity friendsEntity = new NearByUsersEntity();
		if (!TextUtils.isEmpty(httpResponse)) {
			friendsEntity.parseFromJson(httpResponse);
		}
		return friendsEntity.nearByUsers;
	}

	private void requestNetwork(boolean showProgress) {
		String uid = UserProfileCache.getInstance().getUid();
		if (TextUtils.isEmpty(uid)) {
			// Without a signed-in user the request still goes out, with user id 1, so nearby users
			// can be browsed before login.
			uid = "1";
		}
		// The coordinates are whatever MapLocationProxy currently holds, converted with
		// String.valueOf.
		String lat = String.valueOf(MapLocationProxy.getInstance().getGeoLat());
		String lng = String.valueOf(MapLocationProxy.getInstance().getGeoLng());

		Map<String, String> params = new HashMap<String, String>();
		params.put("lat", lat);
		params.put("lon", lng);
		params.put("user_id", uid);
		params.put("dis", "15000000");
		params.put("page", String.valueOf(currentPage));
		params.put("rows", String.valueOf(pageSize));
		params.put("returnType", "PAGELIST");
		requestHttpPost(Protocol.ProtocolService.GET_NEARBY_FRIENDS, params, null);
		setProgressShown(showProgress);
	}

	public void requestAddFriend(int userId) {
		String selfUid = UserProfileCache.getInstance().getUid();
		// With no uid the user is sent to login and no request is made; otherwise the sender's own
		// id goes in myself.user_id and the target's in friendMember.user_id.
		if (TextUtils.isEmpty(selfUid)) {
			Intent intent = new Intent(getActivity(), UserLoginActivity.class);
			UiUtils.startActivity(getActivity(), intent);
		} else {
			Map<String, String> params = new HashMap<String, String>();
			params.put("myself.user_id", selfUid);
			params.put("friendMember.user_id", String.valueOf(userId));
			requestHttpPost(Protocol.ProtocolService.USER_ADD_FRIEND, params, null);
			setProgressShown(true);
		}
	}

	/**
	 * Binds a new adapter over the full list each time, so for appended pages the caller restores
	 * the position with setListSelection.
	 */
	private void refreshListView(List<MyFriendsItem> friendEntities) {
		NearByUsersAdapter<MyFriendsItem> adapter = new NearByUsersAdapter<MyFriendsItem>(
				getActivity(), friendEntities);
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
				// Nearby rows carry their friendship flag in isfriend, which is passed under the
				// same friend_status key that MyFriendsFragment fills from friend_status.
				intent.putExtra("friend_status",
						itemEntity.isfriend);
				intent.putExtra("request_type", itemEntity.jointype);
				intent.putExtra("frined_num", itemEntity.friendnum);

				UiUtils.startActivity(getActivity(), intent);
			}
		});

		// This only hides the no-data layout; nothing here shows it when a page is empty.
		if (friendEntities.size() > 0) {
			setNoDatasLayoutVisibility(View.GONE);
		}
	}

	@Override
	protected void onHttpSuccess(Protocol.ProtocolService protocolType,
			String responseText) {
		super.onHttpSuccess(protocolType, responseText);

		if (protocolType == Protocol.ProtocolService.GET_NEARBY_FRIENDS) {
			NearByUsersEntity data = new NearByUsersEntity();
			data.parseFromJson(responseText);
			if (currentPage == 1) {
				// Page 1 replaces the list and is the only page written to the cache.
				friendItemEntities = data.nearByUsers;
				refreshListView(friendItemEntities);

				HttpRawResponseCache.getInstance().updateHttpResponseCache(
						protocolType.toString(), responseText);
			} else {
				// Remembers the old row count so the list can jump to the first new row; with 20
				// rows shown and 20 more arriving, selection is 20 and the list grows to 40.
				int selection = friendItemEntities.size();
				friendItemEntities.addAll(data.nearByUsers);
				refreshListView(friendItemEntities);
				setListSelection(selection);
			}

		} else if (protocolType == Protocol.ProtocolService.USER_ADD_FRIEND) {
			BaseResponseEntity data = new BaseResponseEntity();
			data.parseFromJson(responseText, BaseResponseEntity.FRIEND_REQ_ADD);
			// The result codes are checked separately. 3 shows info and, on the screen of its
			// own (not the main screen's people tab), finishes after the crouton, 1 confirms
			// and tells MyFriendsFragment to reload, 0 alerts, and any other value shows nothing.
			if (data.result == 3) {
				UiUtils.showCrouton(getActivity(), R.string.add_friend_sent3,
						Style.INFO);
				if (getActivity() instanceof GeneralSubActivity) {
					finishAfterCrouton();
				}
			}
			if (data.result == 1) {
				UiUtils.showCrouton(getActivity(), R.string.add_friend_sent1,
						Style.CONFIRM);
				EventBus.getDefault().post(MyFriendsFragment.EVENT_UPDATE_FRIENDS);
			}
			if (data.result == 0) {
				UiUtils.showCrouton(getActivity(), R.string.add_friend_sent0,
						Style.ALERT);
			}
		}
	}
}

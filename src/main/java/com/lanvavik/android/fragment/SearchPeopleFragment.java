/*
 * Searches for people by phone number or nickname taken from the fragment arguments, lists the
 * matches, and lets the user open a profile or send a friend request. Searching and adding use two
 * services, and onHttpSuccess tells their replies apart by protocol type. A search reply replaces
 * the list's adapter, while an add-friend reply only shows a crouton. The list is a single page,
 * so pull-to-load-more is turned off and only pull-to-refresh repeats the search.
 */
package com.lanvavik.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.lanvavik.android.R;
import com.lanvavik.android.activity.GeneralSubActivity;
import com.lanvavik.android.adapter.SearchedPeoplesAdapter;
import com.lanvavik.android.cache.UserProfileCache;
import com.lanvavik.android.network.Protocol;
import com.lanvavik.android.network.data.FriendItemEntity;
import com.lanvavik.android.network.response.BaseResponseEntity;
import com.lanvavik.android.network.response.PeopleSearchEntity;
import com.lanvavik.android.tools.UiUtils;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchPeopleFragment extends BaseRefreshListFragment {

	public static final String KEY_MOBILE = "mobile";
	public static final String KEY_NICKNAME = "nickname";

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		pullFromEndEnable(false);
		// The first search shows the progress view; refreshes from requestRefresh pass false and
		// run without it.
		requestNetWork(true);
	}

	@Override
	protected void requestRefresh() {
		requestNetWork(false);
	}

	/**
	 * Public and not tied to a row here; the adapter built in refreshListView is given this
	 * fragment. The reply is handled in the USER_ADD_FRIEND branch of onHttpSuccess.
	 */
	public void requestAddFriend(int friendId) {
		String selfId = UserProfileCache.getInstance().getUid();

		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("myself.user_id", selfId);
		requestParams.put("friendMember.user_id",
				String.valueOf(friendId));
		requestHttpPost(Protocol.ProtocolService.USER_ADD_FRIEND, requestParams, null);
		setProgressShown(true);
	}

	private void refreshListView(List<FriendItemEntity> friendEntities) {
		// Each search reply builds a fresh adapter, so earlier results are dropped rather than
		// merged.
		SearchedPeoplesAdapter<FriendItemEntity> adapter = new SearchedPeoplesAdapter<FriendItemEntity>(
				getActivity(), friendEntities);
		adapter.setParentFragment(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				FriendItemEntity itemEntity = (FriendItemEntity) parent
						.getAdapter().getItem(position);
				Intent intent = new Intent(getActivity(),
						GeneralSubActivity.class);
				intent.putExtra("key_title",
						getString(R.string.title_user_profile));
				intent.putExtra("key_class",
						UserProfileFragment.class.getName());
				// GeneralSubActivity receives a title and the name of the fragment class to host,
				// plus the chosen user's id under the key frined_id.
				intent.putExtra("frined_id", itemEntity.user_id);
				UiUtils.startActivity(getActivity(), intent);
			}
		});

	}

	private void requestNetWork(boolean hasProgress) {
		Map<String, String> requestParams = new HashMap<String, String>();
		String mobile = getArguments().getString(KEY_MOBILE);
		String nickName = getArguments().getString(KEY_NICKNAME);
		// Mobile takes precedence when both arguments are given, and each branch fills the other
		// search field with a fixed value. If neither argument is set, nothing is sent and no
		// progress is shown.
		if (!TextUtils.isEmpty(mobile)) {
			requestParams.put("member.mobile", mobile);
			requestParams.put("member.nikename", "友约");
			requestParams.put("member.user_id", "1");
			requestHttpPost(Protocol.ProtocolService.GET_FRIEND_INFO, requestParams, null);
			setProgressShown(hasProgress);
		} else if (!TextUtils.isEmpty(nickName)) {
			requestParams.put("member.mobile", "10000000000");
			requestParams.put("member.nikename", nickName);
			requestParams.put("member.user_id", "1");
			requestHttpPost(Protocol.ProtocolService.GET_FRIEND_INFO, requestParams, null);
			setProgressShown(hasProgress);
		}
	}

	@Override
	protected void onHttpSuccess(Protocol.ProtocolService protocolType,
			String responseObj) {
		super.onHttpSuccess(protocolType, responseObj);
		if (protocolType == Protocol.ProtocolService.GET_FRIEND_INFO) {
			PeopleSearchEntity entity = new PeopleSearchEntity();
			entity.parseFromJson(responseObj);
			// An empty result shows the no-data hint and leaves any adapter already set in place.
			if (entity.searchedEntities.size() > 0) {
				refreshListView(entity.searchedEntities);
			} else {
				showNoDatasHint(getString(R.string.no_data_hint));
			}
		} else if (protocolType == Protocol.ProtocolService.USER_ADD_FRIEND) {
			BaseResponseEntity entity = new BaseResponseEntity();
			entity.parseFromJson(responseObj, BaseResponseEntity.FRIEND_REQ_ADD);
			// Result codes 3, 1 and 0 each map to their own message and style; any other value
			// shows nothing.
			if (entity.result == 3) {
				UiUtils.showCrouton(getActivity(), R.string.add_friend_sent3,
						Style.INFO);
			}
			if (entity.result == 1) {
				UiUtils.showCrouton(getActivity(), R.string.add_friend_sent1,
						Style.CONFIRM);
			}
			if (entity.result == 0) {
				UiUtils.showCrouton(getActivity(), R.string.add_friend_sent0,
						Style.ALERT);
			}
		}

	}

}

/*
 * Lists the friends shared by the current user and a friend whose id arrives in the fragment
 * arguments. Loading from the end of the list is off, so only the first load and pull-to-refresh
 * run requests: the first shows progress and a refresh does not. Each MUTUAL_FRIENDS reply is
 * parsed into MyFriendsEntity. An empty list shows a hint, and otherwise a new adapter replaces
 * the list.
 */
package com.lanvavik.android.fragment;

import android.os.Bundle;
import android.view.View;

import com.lanvavik.android.R;
import com.lanvavik.android.adapter.MyFriendsAdapter;
import com.lanvavik.android.cache.UserProfileCache;
import com.lanvavik.android.network.Protocol.ProtocolService;
import com.lanvavik.android.network.data.MyFriendsItem;
import com.lanvavik.android.network.response.MyFriendsEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MutualFriendsFragment extends BaseRefreshListFragment {

	/**
	 * Argument key, used exactly as spelled.
	 */
	public static final String KEY_FRIEND_ID = "frined_id";
	private int friendId;
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		pullFromEndEnable(false);
		Bundle bundle = getArguments();
		// If KEY_FRIEND_ID is missing, Bundle.getInt returns 0 and the request is sent with
		// friend_id "0".
		friendId = bundle.getInt(KEY_FRIEND_ID);
		
		requestNetwork(true);
	}

	@Override
	protected void requestRefresh() {
		requestNetwork(false);
	}
	
	private void refreshListView(List<MyFriendsItem> friendEntities){
		// A new adapter is built for every reply, so a refresh replaces the list rather than
		// appending to it.
		MyFriendsAdapter<MyFriendsItem> adapter = new MyFriendsAdapter<MyFriendsItem>(getActivity(), friendEntities,true);
		adapter.setParentFragment(this);
		listView.setAdapter(adapter);
	}
	
	private void requestNetwork(boolean isShowProgress){
		final String userId = UserProfileCache.getInstance().getUid();
		Map<String, String> params = new HashMap<String, String>();
		params.put("user_id", userId);
		params.put("friend_id", String.valueOf(friendId));
		params.put("returnType", "LIST");
		requestHttpPost(ProtocolService.MUTUAL_FRIENDS, params, null);
		setProgressShown(isShowProgress);
	}
	
	@Override
	protected void onHttpSuccess(ProtocolService protocolType, String content) {
		super.onHttpSuccess(protocolType, content);
		if(protocolType==ProtocolService.MUTUAL_FRIENDS){
			MyFriendsEntity myFriendsEntity = new MyFriendsEntity();
			myFriendsEntity.simplyParseFromJson(content);
			// Zero items shows the no-data hint and leaves the current adapter unchanged.
			if(myFriendsEntity.friendItems.size()==0){
				showNoDatasHint(getString(R.string.no_data_hint));
			}else{
				refreshListView(myFriendsEntity.friendItems);
			}
		}
	}
	
}

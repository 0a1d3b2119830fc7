/*
 * Lets the user pick friends from a list and returns their ids to the calling activity. When the
 * view is created, it shows the friends from a cached GET_MY_FRIENDS response, or makes a network
 * request when the cache yields no items. A successful response is cached and then rendered. Taps
 * toggle ids in selectUsers, which the adapter reads directly. The OK button joins the ids into a
 * comma-separated string and returns it as a RESULT_OK extra under KEY_SEL_USERS, then finishes
 * the activity.
 */
package com.lanvavik.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lanvavik.android.R;
import com.lanvavik.android.adapter.SelectFriendsAdapter;
import com.lanvavik.android.cache.HttpRawResponseCache;
import com.lanvavik.android.cache.UserProfileCache;
import com.lanvavik.android.network.Protocol;
import com.lanvavik.android.network.data.MyFriendsItem;
import com.lanvavik.android.network.response.MyFriendsEntity;
import com.lanvavik.android.tools.D;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectFriendsFragment extends BaseHttpFragment {
	private ListView listView;
	private List<MyFriendsItem> myFriendsItems;
	/**
	 * Selected ids in tap order. Every adapter built in refreshListView gets this same list, so
	 * selections survive a reload of the list.
	 */
	private List<Integer> selectUsers=new ArrayList<Integer>();
	public static final String KEY_SEL_USERS="users";
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_select_friends, null);
		listView = (ListView) view.findViewById(R.id.common_list);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The cache is checked first, so the network is used only when the stored response gives
		// no friends.
		myFriendsItems = loadFriendsFromDBCache();
		if(myFriendsItems.size()==0){
			requestNetwork(true);
		}else{
			refreshListView(myFriendsItems);
		}
		bindClickEvent();
	}

	private void bindClickEvent() {
		getView().findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// comma-separated list of selected user ids
				String users="";
				// For the ids 3, 7 and 9 this builds "3,7,9"; with nothing selected, the extra is
				// an empty string.
				for (int i=0;i<selectUsers.size();i++) {
					users+=selectUsers.get(i);
					if(i!=selectUsers.size()-1){
						users+=",";
					}
				}
				Intent intent=new Intent();
				intent.putExtra(KEY_SEL_USERS, users);
				getActivity().setResult(Activity.RESULT_OK,intent);
				getActivity().finish();
			}
		});
	}

	private List<MyFriendsItem> loadFriendsFromDBCache() {
		String entityRaw = HttpRawResponseCache.getInstance().getHttpDataResponse(Protocol.ProtocolService.GET_MY_FRIENDS.toString());
		D.loge(entityRaw);
		MyFriendsEntity friendsEntity = new MyFriendsEntity();
		// With no cached response nothing is parsed, and the entity's default friendItems is
		// returned.
		if(!TextUtils.isEmpty(entityRaw)){
			friendsEntity.parseFromJson(entityRaw);
		}
		return friendsEntity.friendItems;
	}

	private void requestNetwork(boolean isProgressShow) {
		String user = UserProfileCache.getInstance().getUid();
		Map<String, String> data = new HashMap<String, String>();
		data.put("user_id",user);
		data.put("returnType","LIST");
		requestHttpPost(Protocol.ProtocolService.GET_MY_FRIENDS,data,null);
		setProgressShown(isProgressShow);
	}

	private void refreshListView(List<MyFriendsItem> friendEntities) {
		// The HTTP response may arrive after the view is gone; in that case nothing is rendered or
		// stored in UserProfileCache.
		if (getView() != null) {
			UserProfileCache.getInstance().updateMyFriends(friendEntities);
			final SelectFriendsAdapter<MyFriendsItem> adapter = new SelectFriendsAdapter<MyFriendsItem>(getActivity(), friendEntities,selectUsers);
			adapter.setParentFragment(this);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					MyFriendsItem itemEntity = (MyFriendsItem) parent.getAdapter().getItem(position);
					
					if (selectUsers.contains(itemEntity.user_id)) {
						// Integer.valueOf selects remove(Object), which removes the id itself;
						// remove(int) would treat the id as a list index.
						selectUsers.remove(Integer.valueOf(itemEntity.user_id));
					} else {
						selectUsers.add(itemEntity.user_id);
					}
					// Redraws the rows so bindView re-reads selectUsers and updates the radio
					// images.
					adapter.notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	protected void onHttpSuccess(Protocol.ProtocolService protocolType, String response) {
		super.onHttpSuccess(protocolType, response);
		if (protocolType == Protocol.ProtocolService.GET_MY_FRIENDS) {
			MyFriendsEntity entity = new MyFriendsEntity();
			entity.parseFromJson(response);
			myFriendsItems = entity.friendItems;
			// Stored under the same key that loadFriendsFromDBCache reads, so a later visit can
			// skip the request.
			HttpRawResponseCache.getInstance().updateHttpResponseCache(protocolType.toString(), response);
			refreshListView(myFriendsItems);
		}
	}
}

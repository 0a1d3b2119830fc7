/*
 * Binds MyFriendsItem entries into notification rows. By default it uses the friends row layout
 * but has no friend-count view. bindView sets the name and three optional tags for one position of
 * the base adapter's mListDatas, shows either a status text or an accept button for pending
 * requests, and loads the avatar with sex-dependent placeholder options. Accept taps go to the
 * NotificationsFragment set through setParentFragment, and they do nothing until it is set.
 */
package com.lanvavik.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavik.android.R;
import com.lanvavik.android.cache.UserProfileCache;
import com.lanvavik.android.fragment.BaseFragment;
import com.lanvavik.android.fragment.NotificationsFragment;
import com.lanvavik.android.network.Protocol;
import com.lanvavik.android.network.data.MyFriendsItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class NotificationsAdapter<T> extends BaseCommonAdapter<T>{
	/**
	 * Must be a NotificationsFragment, because acceptFriendRequest casts it to that type.
	 */
	private BaseFragment mFragment;
	
	public NotificationsAdapter(Context context, int layoutId, List<T> array) {
		super(context, layoutId, array);
	}

	public NotificationsAdapter(Context context, List<T> array) {
		super(context, R.layout.list_item_friends, array);
	}

	@Override
	protected Object createViewHolder(View view, Object data) {
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.nickName = (TextView) view.findViewById(R.id.user_name);
		viewHolder.imageAvatar = (ImageView) view.findViewById(R.id.user_head);
		viewHolder.tag1 = (TextView) view.findViewById(R.id.user_tag1);
		viewHolder.tag2 = (TextView) view.findViewById(R.id.user_tag2);
		viewHolder.tag3 = (TextView) view.findViewById(R.id.user_tag3);
		viewHolder.status = (TextView) view.findViewById(R.id.friend_status);
		viewHolder.btnAccept = (TextView) view.findViewById(R.id.friend_accept);
		return viewHolder;
	}

	@Override
	protected void bindView(Object holder, int position, View view) {
		ViewHolder viewHolder = (ViewHolder)holder;
		// Elements must be MyFriendsItem despite the generic T, or this cast fails.
		final MyFriendsItem friendItemEntity = (MyFriendsItem) mListDatas.get(position);
		viewHolder.nickName.setText(friendItemEntity.nikename);
		if (TextUtils.isEmpty(friendItemEntity.specialty_info)) {
			viewHolder.tag1.setVisibility(View.GONE);
		} else {
			viewHolder.tag1.setVisibility(View.VISIBLE);
			viewHolder.tag1.setText(friendItemEntity.specialty_info);
		}
		if (TextUtils.isEmpty(friendItemEntity.profession)) {
			viewHolder.tag2.setVisibility(View.GONE);
		} else {
			viewHolder.tag2.setVisibility(View.VISIBLE);
			viewHolder.tag2.setText(friendItemEntity.profession);
		}
		if (TextUtils.isEmpty(friendItemEntity.person_label)) {
			viewHolder.tag3.setVisibility(View.GONE);
		} else {
			viewHolder.tag3.setVisibility(View.VISIBLE);
			viewHolder.tag3.setText(friendItemEntity.person_label);
		}
		// Both views are reset before the check so a row that is bound again does not keep an
		// earlier item's state.
		viewHolder.status.setVisibility(View.GONE);
		viewHolder.btnAccept.setVisibility(View.GONE);
		// With friend_status 0, jointype 2 shows the status text and every other jointype, not
		// only 1, shows the accept button; a nonzero friend_status shows neither.
		if (friendItemEntity.friend_status == 0) {
			if (friendItemEntity.jointype == 2) {
				viewHolder.status.setVisibility(View.VISIBLE);
			}else {
				viewHolder.btnAccept.setVisibility(View.VISIBLE);
				viewHolder.btnAccept.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						acceptFriendRequest(friendItemEntity.user_id);
					}
				});
			}
		}
		// The host is prepended unconditionally, so image_url must be a path relative to
		// DEFAULT_IMAGE_HOST for the URL to resolve.
		String imgUrl = Protocol.DEFAULT_IMAGE_HOST + friendItemEntity.image_url;
		if (friendItemEntity.sex == 0) { //0:女
			ImageLoader.getInstance().displayImage(imgUrl, viewHolder.imageAvatar, UserProfileCache.getInstance().getFemaleImgOptions());
		} else {
			ImageLoader.getInstance().displayImage(imgUrl, viewHolder.imageAvatar, UserProfileCache.getInstance().getMaleImgOptions());
		}
	}
	
	/**
	 * Does nothing without a parent fragment; the listener's captured user_id is the id that is
	 * forwarded.
	 */
	private void acceptFriendRequest(int friendId) {
		if (mFragment != null) {
			NotificationsFragment fragment = (NotificationsFragment)mFragment;
			fragment.acceptFriendRequest(friendId);
		}
	}
	
	public void setParentFragment(BaseFragment fragment) {
		 mFragment = fragment;
	}
	
	class ViewHolder {
		TextView nickName;
		TextView tag1;
		TextView tag2;
		TextView tag3;
		ImageView imageAvatar;
		TextView status;
		TextView btnAccept;
	}
}

/*
 * Binds MyFriendsItem entries into friend-list rows. createViewHolder looks up the row's name,
 * avatar, three tag views, status text, accept button and friend-count views once, and bindView
 * fills them for one position from the base adapter's mListDatas. Each tag view is hidden when its
 * field is empty, and the avatar URL is made absolute against Protocol.DEFAULT_IMAGE_HOST unless
 * it already starts with "http". The sex field picks the ImageLoader placeholder options. A tap on
 * the accept button passes the item's user_id to the fragment given through setParentFragment, and
 * until that call a tap does nothing.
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
import com.lanvavik.android.fragment.MyFriendsFragment;
import com.lanvavik.android.network.Protocol;
import com.lanvavik.android.network.data.MyFriendsItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MyFriendsAdapter<T> extends BaseCommonAdapter<T>{
	/**
	 * Set only by the three-argument constructor, so it is fixed for the adapter's life; when
	 * true, every row hides the friend-count view.
	 */
	private boolean hideMutual;
	/**
	 * Receives accept taps; it must be a MyFriendsFragment, because acceptFriendRequest casts it
	 * to that type.
	 */
	private BaseFragment mFragment;
	
	public MyFriendsAdapter(Context context, int layoutId, List<T> array) {
		super(context, layoutId, array);
	}

	public MyFriendsAdapter(Context context, List<T> array) {
		super(context, R.layout.list_item_friends, array);
	}
	
	/**
	 * Passing true for hide suppresses the friend count; the other constructors leave it false, so
	 * the count is shown.
	 */
	public MyFriendsAdapter(Context context, List<T> array, boolean hide) {
		super(context, R.layout.list_item_friends, array);
		hideMutual = hide;
	}

	@Override
	protected Object createViewHolder(View view, Object data) {
		// bindView casts its holder argument back to this ViewHolder type, so the two methods must
		// stay in step.
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.nickName = (TextView) view.findViewById(R.id.user_name);
		viewHolder.imageAvatar = (ImageView) view.findViewById(R.id.user_head);
		viewHolder.tag1 = (TextView) view.findViewById(R.id.user_tag1);
		viewHolder.tag2 = (TextView) view.findViewById(R.id.user_tag2);
		viewHolder.tag3 = (TextView) view.findViewById(R.id.user_tag3);
		viewHolder.status = (TextView) view.findViewById(R.id.friend_status);
		viewHolder.btnAccept = (TextView) view.findViewById(R.id.friend_accept);
		viewHolder.friendNums = (TextView) view.findViewById(R.id.friend_nums);
		
		return viewHolder;
	}

	@Override
	protected void bindView(Object holder, int position, View view) {
		ViewHolder viewHolder = (ViewHolder)holder;
		// Elements must be MyFriendsItem even though the class is generic in T; any other element
		// type fails this cast at bind time.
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
		if (hideMutual) {
			viewHolder.friendNums.setVisibility(View.GONE);
		} else {
			// The friend_nums_fmt resource needs a placeholder that fits friendnum, since
			// String.format fills it with that single argument.
			viewHolder.friendNums.setText(String.format(mContext.getString(R.string.friend_nums_fmt), friendItemEntity.friendnum));
		}
		// Both views are hidden first so a row that is bound again never keeps an earlier item's
		// state. Only friend_status 0 can show one of them: jointype 2 shows the status text,
		// jointype 1 shows the accept button, and any other value shows neither.
		viewHolder.status.setVisibility(View.GONE);
		viewHolder.btnAccept.setVisibility(View.GONE);
		if (friendItemEntity.friend_status == 0) {
			if (friendItemEntity.jointype == 2) {
				viewHolder.status.setVisibility(View.VISIBLE);
			} else if (friendItemEntity.jointype == 1) {
				viewHolder.btnAccept.setVisibility(View.VISIBLE);
				// The listener captures this bind's item, so a tap accepts the user bound most
				// recently, not the one the row first showed.
				viewHolder.btnAccept.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						acceptFriendRequest(friendItemEntity.user_id);
					}
				});
			}
		}
		// A relative path such as "/a.jpg" becomes DEFAULT_IMAGE_HOST + "/a.jpg", and a value
		// starting with "http" is kept as is; an empty or null image_url leaves imgUrl null for
		// ImageLoader.
		String imgUrl = null;
		if (!TextUtils.isEmpty(friendItemEntity.image_url)) {
			if (friendItemEntity.image_url.startsWith("http")) {
				imgUrl = friendItemEntity.image_url;
			} else {
				imgUrl = Protocol.DEFAULT_IMAGE_HOST + friendItemEntity.image_url;
			}
		}
		if (friendItemEntity.sex == 0) { //0:女
			ImageLoader.getInstance().displayImage(imgUrl, viewHolder.imageAvatar, UserProfileCache.getInstance().getFemaleImgOptions());
		} else {
			ImageLoader.getInstance().displayImage(imgUrl, viewHolder.imageAvatar, UserProfileCache.getInstance().getMaleImgOptions());
		}
	}
	
	/**
	 * Does nothing when no parent fragment has been set.
	 */
	private void acceptFriendRequest(int friendId) {
		if (mFragment != null) {
			MyFriendsFragment fragment = (MyFriendsFragment)mFragment;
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
		TextView friendNums;
	}
}

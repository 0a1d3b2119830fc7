/*
 * Binds MyFriendsItem entries into nearby-user rows. createViewHolder caches the row's views once,
 * and bindView fills the name, three optional tags, friend count, a distance text and the avatar
 * for one position of the base adapter's mListDatas. The isfriend flag decides whether the row
 * shows an add button or an already-friend label. Add taps send the item's user_id to the
 * NearbyUserFragment set through setParentFragment, and they are ignored until that fragment is
 * set.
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
import com.lanvavik.android.fragment.NearbyUserFragment;
import com.lanvavik.android.network.Protocol;
import com.lanvavik.android.network.data.MyFriendsItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class NearByUsersAdapter<T> extends BaseCommonAdapter<T>{
	/**
	 * Must be a NearbyUserFragment, because the add-button listener casts it to that type.
	 */
	private BaseFragment mFragment;
	
	public NearByUsersAdapter(Context context, int layoutId, List<T> array) {
		super(context, layoutId, array);
	}

	public NearByUsersAdapter(Context context, List<T> array) {
		super(context, R.layout.list_item_nearby, array);
	}

	@Override
	protected Object createViewHolder(View view, Object data) {
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.nickName = (TextView) view.findViewById(R.id.user_name);
		viewHolder.imageAvatar = (ImageView) view.findViewById(R.id.user_head);
		viewHolder.tag1 = (TextView) view.findViewById(R.id.user_tag1);
		viewHolder.tag2 = (TextView) view.findViewById(R.id.user_tag2);
		viewHolder.tag3 = (TextView) view.findViewById(R.id.user_tag3);
		viewHolder.distance = (TextView) view.findViewById(R.id.user_distance);
		viewHolder.friendNums = (TextView) view.findViewById(R.id.friend_nums);
		viewHolder.isFriend = (TextView) view.findViewById(R.id.is_friend);
		viewHolder.btnAdd = (TextView) view.findViewById(R.id.add_friend);
		return viewHolder;
	}

	@Override
	protected void bindView(Object holder, int position, View view) {
		ViewHolder viewHolder = (ViewHolder)holder;
		// Elements must be MyFriendsItem despite the generic T; any other type fails this cast.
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
		// Unlike the friends list, the count is always shown here, using the same one-argument
		// format resource.
		viewHolder.friendNums.setText(String.format(mContext.getString(R.string.friend_nums_fmt), friendItemEntity.friendnum));
		viewHolder.distance.setText(getDistance(friendItemEntity.distance));
		String imgUrl = null;
		// Relative paths get DEFAULT_IMAGE_HOST prefixed, values starting with "http" are used as
		// they are, and an empty or null value leaves imgUrl null.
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
		// A new listener replaces the old one on every bind, so a tap always uses the user_id of
		// the item bound most recently; with no parent fragment set, the tap is ignored.
		viewHolder.btnAdd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mFragment != null) {
					NearbyUserFragment fragment = (NearbyUserFragment)mFragment;
					fragment.requestAddFriend(friendItemEntity.user_id);
				}
			}
		});
		// Only isfriend 1 counts as a friend, and any other value shows the add button. Both
		// branches set both views, so a row that is bound again cannot show both or neither.
		if (friendItemEntity.isfriend == 1) {
			viewHolder.btnAdd.setVisibility(View.GONE);
			viewHolder.isFriend.setVisibility(View.VISIBLE);
		}else {
			viewHolder.btnAdd.setVisibility(View.VISIBLE);
			viewHolder.isFriend.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Values strictly above 1000 switch to whole kilometres by integer division, which truncates:
	 * 1500 gives "1km" and 2999 gives "2km". Exactly 1000 stays "1000m", and 0 or negative values
	 * are printed with an "m" suffix.
	 */
	private String getDistance(int distance) {
		String strDistance;
		if (distance > 1000) {
			strDistance = String.valueOf(distance / 1000)+"km";
		}else {
			strDistance = String.valueOf(distance)+"m";
		}
		
		return strDistance;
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
		TextView isFriend;
		TextView btnAdd;
		TextView distance;
		TextView friendNums;
	}
}

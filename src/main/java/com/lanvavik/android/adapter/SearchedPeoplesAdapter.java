/*
 * Binds found users, held as FriendItemEntity items, to rows with a nickname, an avatar, up to
 * three tags and an add-friend button. The distance label is hidden on every row. Tapping the
 * button passes the row's user_id to the parent SearchPeopleFragment through addFriend.
 * setParentFragment must therefore be called with that fragment type first; until then taps are
 * ignored.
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
import com.lanvavik.android.fragment.SearchPeopleFragment;
import com.lanvavik.android.network.Protocol;
import com.lanvavik.android.network.data.FriendItemEntity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/***
 * 搜索到的人列表
 * 
 */
public class SearchedPeoplesAdapter<T> extends BaseCommonAdapter<T> {

	public SearchedPeoplesAdapter(Context context, int layoutId, List<T> array) {
		super(context, layoutId, array);
	}

	public SearchedPeoplesAdapter(Context context, List<T> array) {
		super(context, R.layout.list_item_nearby, array);
	}

	class ViewHolder {
		TextView nickName;
		ImageView imageAvatar;
		TextView tag1;
		TextView tag2;
		TextView tag3;
		TextView distance;
		TextView btnAdd;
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
		viewHolder.btnAdd = (TextView) view.findViewById(R.id.add_friend);
		return viewHolder;
	}

	@Override
	protected void bindView(Object holder, int position, View view) {
		ViewHolder viewHolder = (ViewHolder) holder;
		final FriendItemEntity friendItemEntity = (FriendItemEntity) mListDatas.get(position);
		viewHolder.nickName.setText(friendItemEntity.nikename);

		// An empty tag is GONE, so the others close up; a filled tag is set VISIBLE again in case
		// an earlier bind on this holder hid it.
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

		viewHolder.distance.setVisibility(View.GONE);

		// A value starting with "http" is used as is, and any other non-empty value is a path on
		// DEFAULT_IMAGE_HOST. An empty value leaves imgUrl null for the loader.
		String imgUrl = null;
		if (!TextUtils.isEmpty(friendItemEntity.image_url)) {
			if (friendItemEntity.image_url.startsWith("http")) {
				imgUrl = friendItemEntity.image_url;
			} else {
				imgUrl = Protocol.DEFAULT_IMAGE_HOST + friendItemEntity.image_url;
			}
		}
		ImageLoader.getInstance().displayImage(imgUrl, viewHolder.imageAvatar,
				UserProfileCache.getInstance().getFemaleImgOptions());

		// The final friendItemEntity is captured, so the button adds the user of the row it was
		// last bound to.
		viewHolder.btnAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addFriend(friendItemEntity.user_id);
			}
		});

	}

	/**
	 * The parent is cast to SearchPeopleFragment, so another BaseFragment subclass throws
	 * ClassCastException; a null parent drops the request.
	 */
	private void addFriend(int friendId) {
		if (mFragment != null) {
			SearchPeopleFragment fragment = (SearchPeopleFragment) mFragment;
			fragment.requestAddFriend(friendId);

		}
	}

	/**
	 * Null until setParentFragment is called.
	 */
	private BaseFragment mFragment;

	public void setParentFragment(BaseFragment fragment) {
		this.mFragment = fragment;
	}

}

/*
 * Renders each row of a friend-selection list: nickname, up to three optional tag labels, an
 * avatar loaded through ImageLoader, and a radio image showing whether the friend's id is in
 * checkedUsers. createViewHolder looks up the row views once, and bindView fills them for each
 * position. A caller can supply the checked-id list, change it, and then refresh the adapter to
 * update the radio images.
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
import com.lanvavik.android.network.Protocol;
import com.lanvavik.android.network.data.MyFriendsItem;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class SelectFriendsAdapter<T> extends BaseCommonAdapter<T> {
	private BaseFragment mFragment;
	/**
	 * Ids shown as checked. The three-argument constructor replaces this list with the caller's
	 * own list, so bindView reads the caller's later changes.
	 */
	private List<Integer> checkedUsers = new ArrayList<Integer>();

	public SelectFriendsAdapter(Context context, int resource, List<T> data) {
		super(context, resource, data);
	}

	public SelectFriendsAdapter(Context context, List<T> data) {
		super(context, R.layout.list_item_select_friend, data);
	}
	public SelectFriendsAdapter(Context context, List<T> data, List<Integer> checkedUsers) {
		super(context, R.layout.list_item_select_friend, data);
		this.checkedUsers=checkedUsers;
	}

	@Override
	protected Object createViewHolder(View view, Object obj) {
		ViewHolder holder = new ViewHolder();
		holder.nickName = (TextView) view.findViewById(R.id.user_name);
		holder.imageAvatar = (ImageView) view.findViewById(R.id.user_head);
		holder.tag1 = (TextView) view.findViewById(R.id.user_tag1);
		holder.tag2 = (TextView) view.findViewById(R.id.user_tag2);
		holder.tag3 = (TextView) view.findViewById(R.id.user_tag3);
		holder.radioView=(ImageView) view.findViewById(R.id.radio_box);
		return holder;
	}

	@Override
	protected void bindView(Object holderObject, int position, View convertView) {
		ViewHolder holder = (ViewHolder) holderObject;
		// The cast ignores T, so the data list must hold MyFriendsItem objects or binding fails
		// with a ClassCastException.
		MyFriendsItem friendItemEntity = (MyFriendsItem) mListDatas.get(position);
		holder.nickName.setText(friendItemEntity.nikename);
		// Recycled rows keep their old visibility, so every tag is set to GONE when empty or back
		// to VISIBLE when present.
		if (TextUtils.isEmpty(friendItemEntity.specialty_info)) {
			holder.tag1.setVisibility(View.GONE);
		} else {
			holder.tag1.setVisibility(View.VISIBLE);
			holder.tag1.setText(friendItemEntity.specialty_info);
		}
		if (TextUtils.isEmpty(friendItemEntity.profession)) {
			holder.tag2.setVisibility(View.GONE);
		} else {
			holder.tag2.setVisibility(View.VISIBLE);
			holder.tag2.setText(friendItemEntity.profession);
		}
		if (TextUtils.isEmpty(friendItemEntity.person_label)) {
			holder.tag3.setVisibility(View.GONE);
		} else {
			holder.tag3.setVisibility(View.VISIBLE);
			holder.tag3.setText(friendItemEntity.person_label);
		}

		// Stays null when there is no image URL; a URL starting with http is used unchanged.
		String userHead = null;
		if (!TextUtils.isEmpty(friendItemEntity.image_url)) {
			if (friendItemEntity.image_url.startsWith("http")) {
				userHead = friendItemEntity.image_url;
			} else {
				// relative paths are served from the default image host
				userHead = Protocol.DEFAULT_IMAGE_HOST + friendItemEntity.image_url;
			}
		}
		// A sex value of 0 selects the female display options and any other value selects the male
		// ones.
		if (friendItemEntity.sex == 0) {
			ImageLoader.getInstance().displayImage(userHead, holder.imageAvatar, UserProfileCache.getInstance().getFemaleImgOptions());
		} else {
			ImageLoader.getInstance().displayImage(userHead, holder.imageAvatar, UserProfileCache.getInstance().getMaleImgOptions());
		}
		
		// Both branches set an image, so a recycled row never keeps a stale check mark.
		if(checkedUsers.contains(friendItemEntity.user_id)){
			holder.radioView.setImageResource(R.drawable.radio_box_checked);
		}else{
			holder.radioView.setImageResource(R.drawable.radio_box);
		}
	}

	class ViewHolder {
		ImageView imageAvatar;
		TextView nickName, tag1, tag2, tag3;
		ImageView radioView;
	}

	public void setParentFragment(BaseFragment mFragment) {
		this.mFragment = mFragment;
	}

}

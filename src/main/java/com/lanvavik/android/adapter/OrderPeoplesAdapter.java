/*
 * Binds invitation requests, held as FriendItemEntity items, to rows with a name, an avatar, a
 * tags line, a status, and agree and refuse buttons. bindView fills the holder and wires both
 * buttons to handleOrderUser. handleOrderUser passes the user id and a decision code to the parent
 * OrderPeoplesFragment: 1 from the agree button and 2 from the refuse button. The row itself has
 * no click action, so only the buttons react.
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
import com.lanvavik.android.fragment.OrderPeoplesFragment;
import com.lanvavik.android.network.Protocol;
import com.lanvavik.android.network.data.FriendItemEntity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/***
 * 邀请者列表adapter
 * 
 */
public class OrderPeoplesAdapter<T> extends BaseCommonAdapter<T> {

	public OrderPeoplesAdapter(Context context, int layoutId, List<T> array) {
		super(context, layoutId, array);
	}

	/**
	 * Null until setParentFragment is called, and button taps are ignored while it is null. It
	 * must be an OrderPeoplesFragment, or handleOrderUser throws ClassCastException.
	 */
	private BaseFragment mFragment;

	public OrderPeoplesAdapter(Context context, List<T> array) {
		super(context, R.layout.list_item_orderpeople, array);
	}

	public void setParentFragment(BaseFragment fragment) {
		this.mFragment = fragment;
	}

	class ViewHolder {
		TextView nickName;
		ImageView imageAvatar;
		TextView status;
		TextView userTags;
		TextView btnAgree;
		TextView btnRefuse;
	}

	@Override
	protected Object createViewHolder(View view, Object data) {
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.nickName = (TextView) view.findViewById(R.id.user_name);
		viewHolder.imageAvatar = (ImageView) view.findViewById(R.id.user_head);
		viewHolder.userTags = (TextView) view.findViewById(R.id.user_tags);
		viewHolder.status = (TextView) view.findViewById(R.id.user_state);
		viewHolder.btnAgree = (TextView) view.findViewById(R.id.order_agree);
		viewHolder.btnRefuse = (TextView) view.findViewById(R.id.order_refuse);

		return viewHolder;
	}

	@Override
	protected void bindView(Object holder, int position, View view) {
		ViewHolder viewHolder = (ViewHolder) holder;
		final FriendItemEntity friendItemEntity = (FriendItemEntity) mListDatas.get(position);
		viewHolder.nickName.setText(friendItemEntity.nikename);
		// Cleared first, so an empty specialty_info leaves no text from an earlier item on this
		// row.
		viewHolder.userTags.setText("");
		String tags = friendItemEntity.specialty_info;
		if (!TextUtils.isEmpty(tags)) {
			// Only one leading comma is removed: ",a,b" becomes "a,b", while ",,a" becomes ",a".
			if (tags.startsWith(",")) {
				tags = tags.substring(1, tags.length());
			}
			viewHolder.userTags.setText(tags);
		}
		// act_status 0 and 1 have their status text; buttons show only while the request is
		// pending.
		if (friendItemEntity.act_status == 0) { // 待定
			viewHolder.status.setText(R.string.order_status_daiding);
			viewHolder.btnRefuse.setVisibility(View.VISIBLE);
			viewHolder.btnAgree.setVisibility(View.VISIBLE);
		} else if (friendItemEntity.act_status == 1) { // 通过
			viewHolder.status.setText(R.string.order_status_tongyi);
			viewHolder.btnRefuse.setVisibility(View.GONE);
			viewHolder.btnAgree.setVisibility(View.GONE);
		} else {
			viewHolder.status.setText("");
			viewHolder.btnRefuse.setVisibility(View.GONE);
			viewHolder.btnAgree.setVisibility(View.GONE);
		}
		// The avatar path is always prefixed with DEFAULT_IMAGE_HOST here, with no check for a
		// full http URL.
		String imgUrl = Protocol.DEFAULT_IMAGE_HOST + friendItemEntity.image_url;
		ImageLoader.getInstance().displayImage(imgUrl, viewHolder.imageAvatar,
				UserProfileCache.getInstance().getFemaleImgOptions());

		// friendItemEntity is final, so each listener captures this row's item. Rebinding installs
		// new listeners, so the buttons act on the item currently shown.
		viewHolder.btnAgree.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handleOrderUser(friendItemEntity.user_id, 1);
			}
		});
		viewHolder.btnRefuse.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handleOrderUser(friendItemEntity.user_id, 2);
			}
		});

		// 屏蔽条目点击
		view.setOnClickListener(null);
	}

	/**
	 * Casts the parent to OrderPeoplesFragment and forwards the decision. It does nothing while no
	 * parent has been set.
	 */
	private void handleOrderUser(int userId, int status) {
		if (mFragment != null) {
			OrderPeoplesFragment fragment = (OrderPeoplesFragment) mFragment;
			fragment.requestAgreeOrder(userId, status);

		}
	}
}

/*
 * Binds OpinionCommentsEntity.OpinionComment entries into comment rows that show an avatar, a
 * nickname and the comment text, taken from the base adapter's mListDatas by position. A comment
 * with anonymous 1 replaces the name with a string resource and the avatar with a randomly chosen
 * local drawable. Any other comment loads image_url through ImageLoader, made absolute against
 * Protocol.DEFAULT_IMAGE_HOST unless it starts with "http".
 */
package com.lanvavik.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavik.android.R;
import com.lanvavik.android.cache.UserProfileCache;
import com.lanvavik.android.network.Protocol;
import com.lanvavik.android.network.response.OpinionCommentsEntity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class OpinionCommentAdapter<T> extends BaseCommonAdapter<T>{
	
	public OpinionCommentAdapter(Context context, int layoutId, List<T> array) {
		super(context, layoutId, array);
	}

	public OpinionCommentAdapter(Context context, List<T> array) {
		super(context, R.layout.list_item_opinion_comment, array);
	}

	@Override
	protected Object createViewHolder(View view, Object data) {
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.imageAvatar = (ImageView) view.findViewById(R.id.user_head);
		viewHolder.nickName = (TextView) view.findViewById(R.id.user_name);
		viewHolder.commentView = (TextView) view.findViewById(R.id.user_comment);
		
		return viewHolder;
	}

	@Override
	protected void bindView(Object holder, int position, View view) {
		// Elements must be OpinionComment despite the generic T, or this cast fails.
		final OpinionCommentsEntity.OpinionComment opinionComment = (OpinionCommentsEntity.OpinionComment) mListDatas.get(position);
		ViewHolder viewHolder = (ViewHolder)holder;
		// The nickname is set first and then overwritten when the comment is anonymous.
		viewHolder.nickName.setText(opinionComment.nickname);
		viewHolder.commentView.setText(opinionComment.pincontent);
		if (opinionComment.anonymous == 1) {
			viewHolder.nickName.setText(R.string.str_niming);
			// Math.random() lies in [0, 1), so random is 0 to 9; for example 0.73 times 10 gives
			// 7. A new pick is made on every bind, so the same anonymous row can show a different
			// avatar each time it is bound.
			int random = (int) (Math.random() * 10.0);
			// pick one of ten consecutive anonymous avatar drawables
			viewHolder.imageAvatar.setImageResource(R.drawable.man1 + random);
		}else {
			String imgUrl = null;
			if (!TextUtils.isEmpty(opinionComment.image_url)) {
				if (opinionComment.image_url.startsWith("http")) {
					imgUrl = opinionComment.image_url;
				} else {
					imgUrl = Protocol.DEFAULT_IMAGE_HOST + opinionComment.image_url;
				}
			}
			// Named commenters always get the female placeholder options; no sex field is read
			// here.
			ImageLoader.getInstance().displayImage(imgUrl, viewHolder.imageAvatar, UserProfileCache.getInstance().getFemaleImgOptions());
		}
	}
	
	class ViewHolder {
		TextView nickName;
		ImageView imageAvatar;
		TextView commentView;
	}
}

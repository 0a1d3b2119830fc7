/*
 * Binds message rows showing a time stamp, the message text and a header naming the author and,
 * for replies, the person replied to. bindView builds the header as a SpannableString and tints
 * the name portions with the btn_orange color. The connecting text between or after the names
 * keeps the default color.
 */
package com.lanvavik.android.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.lanvavik.android.R;
import com.lanvavik.android.network.data.EventMessageItem;

import java.util.List;

public class EventMessagesAdapter<T> extends  BaseCommonAdapter<T>{

	public EventMessagesAdapter(Context context, int resLayout, List<T> array) {
		super(context, resLayout, array);
	}
	public EventMessagesAdapter(Context context, List<T> array) {
	    super(context, R.layout.list_item_message, array);
    }
	@Override
	protected Object createViewHolder(View view, Object data) {
		EventMessagesAdapter<T>.ViewHolder viewHolder = new ViewHolder();
		viewHolder.messageName = (TextView) view.findViewById(R.id.message_user);
		viewHolder.messageTime = (TextView) view.findViewById(R.id.message_time);
		viewHolder.messageContent = (TextView) view.findViewById(R.id.message_content);
		return viewHolder;
	}

	
	@Override
	protected void bindView(Object holder, int position, View view) {
		EventMessagesAdapter<T>.ViewHolder viewHolder = (ViewHolder)holder;
		// Items are cast to EventMessageItem; date and time are joined with one space.
		EventMessageItem item = (EventMessageItem)this.mListDatas.get(position);
		viewHolder.messageTime.setText(item.date + " " + item.time);
		viewHolder.messageContent.setText(item.content);
		viewHolder.messageName.setText(item.nikename + item.replynikename);
		
		int color = mContext.getResources().getColor(R.color.btn_orange);
		// A null or empty replynikename takes the plain branch; nikename must be non-null in both
		// branches because its length sets the span end.
		if (!TextUtils.isEmpty(item.replynikename)) {
			String totalName = item.nikename + "回复"+ item.replynikename;
			SpannableString spannableString = new SpannableString(totalName);
			spannableString.setSpan(new ForegroundColorSpan(color), 0, item.nikename.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// The second span covers the last replynikename.length() characters: a 3-character
			// nikename, the 2-character joiner and a 2-character reply name give length 7, with
			// spans [0,3) and [5,7).
			spannableString.setSpan(new ForegroundColorSpan(color), totalName.length() - item.replynikename.length(), totalName.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			viewHolder.messageName.setText(spannableString);
		}else {
			// Without a reply the header is the nickname plus one fixed character, with only the
			// nickname tinted.
			SpannableString spannableString = new SpannableString(item.nikename + "说");
			spannableString.setSpan(new ForegroundColorSpan(color), 0, item.nikename.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			viewHolder.messageName.setText(spannableString);
		}
		
	}
	
	class ViewHolder{
		  TextView messageName;
		  TextView messageTime;
		  TextView messageContent;
	}
}

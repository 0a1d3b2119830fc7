/*
 * Labels day strings by position: the first three rows read as today, tomorrow and the day after,
 * with the day in parentheses, and later rows show the string alone. Items are shown through
 * toString(), so any type works.
 */
package com.lanvavik.android.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lanvavik.android.R;

import java.util.List;

public class SimpleDayAdapter<T> extends BaseCommonAdapter<T> {

	public SimpleDayAdapter(Context context, int layoutId, List<T> array) {
		super(context, layoutId, array);
	}

	class ViewHolder {
		TextView dayName;
	}

	@Override
	protected Object createViewHolder(View view, Object data) {
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.dayName = (TextView) view.findViewById(R.id.item_day);
		return viewHolder;
	}

	@Override
	protected void bindView(Object holder, int position, View view) {
		ViewHolder viewHolder = (ViewHolder) holder;
		// The label follows position only, not the value: if item 0 is "5-1", the row reads
		// 今天(5-1) whatever date it holds.
		String day = mListDatas.get(position).toString();
		if (position == 0) {
			viewHolder.dayName.setText(String.format("今天(%s)", day));
		} else if (position == 1) {
			viewHolder.dayName.setText(String.format("明天(%s)", day));
		} else if (position == 2) {
			viewHolder.dayName.setText(String.format("后天(%s)", day));
		} else {
			viewHolder.dayName.setText(day);
		}
	}
}

/*
 * Adapts a list of calendar entries into rows showing subject, info, date, time and an avatar.
 * createViewHolder looks up the row's five child views once and returns them in a ViewHolder.
 * bindView casts that holder back and fills it from the CalendarItemEntity at the given position.
 * It loads the avatar through the shared ImageLoader with the female image options from
 * UserProfileCache.
 */
package com.lanvavik.android.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavik.android.R;
import com.lanvavik.android.cache.UserProfileCache;
import com.lanvavik.android.network.Protocol;
import com.lanvavik.android.network.data.CalendarItemEntity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class CalendarActionAdapter<T> extends  BaseCommonAdapter<T>{

	public CalendarActionAdapter(Context context, int resLayout, List<T> array) {
		super(context, resLayout, array);
	}
	
	public CalendarActionAdapter(Context context, List<T> array) {
	    // Fixes the row layout to list_item_calendars, whose view ids are the ones
	    // createViewHolder looks up.
	    super(context, R.layout.list_item_calendars, array);
    }
	@Override
	protected Object createViewHolder(View view, Object data) {
		CalendarActionAdapter<T>.ViewHolder viewHolder = new ViewHolder();
		viewHolder.subject = (TextView) view.findViewById(R.id.calendar_subject);
		viewHolder.imageAvatar = (ImageView) view.findViewById(R.id.user_head);
		viewHolder.info = (TextView) view.findViewById(R.id.calendar_info);
		viewHolder.date = (TextView) view.findViewById(R.id.calendar_date);
		viewHolder.time = (TextView) view.findViewById(R.id.calendar_time);
		return viewHolder;
	}

	
	@Override
	protected void bindView(Object holder, int position, View view) {
		CalendarActionAdapter<T>.ViewHolder viewHolder = (ViewHolder)holder;
		// Items are cast to CalendarItemEntity whatever T is, so the list must hold only that type
		// or binding throws ClassCastException.
		CalendarItemEntity item = (CalendarItemEntity)mListDatas.get(position);
		viewHolder.subject.setText(item.subject);
		viewHolder.info.setText(item.info);
		viewHolder.date.setText(item.act_date);
		viewHolder.time.setText(item.act_time);
		
		// Keys from 2201 on map to bundled avatar drawables
		if (item.key > 2200) {
			int resid = R.drawable.man1;
			// Offsets from man1 by key minus 2201, so key 2201 gives man1 and key 2203 gives man1
			// + 2; this depends on the avatar drawables having consecutive resource ids.
			resid = resid + (item.key - 2200 -1);
			String imageUri = "drawable://" + resid;
			ImageLoader.getInstance().displayImage(imageUri, viewHolder.imageAvatar, UserProfileCache.getInstance().getFemaleImgOptions());
		}else {
			// Other keys treat user_image_url as a path appended to Protocol.DEFAULT_IMAGE_HOST.
			String imageUri = Protocol.DEFAULT_IMAGE_HOST + item.user_image_url;
			ImageLoader.getInstance().displayImage(imageUri, viewHolder.imageAvatar, UserProfileCache.getInstance().getFemaleImgOptions());
		}
		
	}
	
	class ViewHolder{
		  ImageView imageAvatar;
		  TextView subject;
		  TextView info;
		  TextView date;
		  TextView time;
	}
}

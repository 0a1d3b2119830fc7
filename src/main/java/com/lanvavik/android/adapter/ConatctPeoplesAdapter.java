/*
 * Binds contact rows showing a name and mobile number, with call and SMS buttons that act on that
 * number through SystemInfo. createViewHolder collects the row's views into a ViewHolder. bindView
 * casts each list item to ConatctPeoplesFragment.ContactPeopleItem, fills the texts, attaches the
 * two click handlers and sets an avatar.
 */
package com.lanvavik.android.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavik.android.R;
import com.lanvavik.android.fragment.ConatctPeoplesFragment;
import com.lanvavik.android.tools.SystemInfo;

import java.util.List;
import java.util.Random;

public class ConatctPeoplesAdapter<T> extends  BaseCommonAdapter<T>{

	public ConatctPeoplesAdapter(Context context, int resLayout, List<T> array) {
		super(context, resLayout, array);
	}
	public ConatctPeoplesAdapter(Context context, List<T> array) {
	    super(context, R.layout.list_item_people, array);
    }
	@Override
	protected Object createViewHolder(View view, Object data) {
		ConatctPeoplesAdapter<T>.ViewHolder viewHolder = new ViewHolder();
		viewHolder.peopleImg = (ImageView) view.findViewById(R.id.contact_img);
		viewHolder.peopleName = (TextView) view.findViewById(R.id.people_name);
		viewHolder.peopleMobile = (TextView) view.findViewById(R.id.people_mobile);
		viewHolder.btnCall = (TextView) view.findViewById(R.id.add_from_call);
		viewHolder.btnSms = (TextView) view.findViewById(R.id.add_from_sms);
		return viewHolder;
	}

	
	@Override
	protected void bindView(Object holder, int position, View view) {
		ConatctPeoplesAdapter<T>.ViewHolder viewHolder = (ViewHolder)holder;
		// The item is final so the click handlers below can capture it; the new handlers replace
		// any left on a recycled row.
		final ConatctPeoplesFragment.ContactPeopleItem item = (ConatctPeoplesFragment.ContactPeopleItem)this.mListDatas.get(position);
		viewHolder.peopleName.setText(item.contactName);
		viewHolder.peopleMobile.setText(item.contactMobile);
		viewHolder.btnCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SystemInfo.callPhone(mContext, item.contactMobile);
			}
		});
		viewHolder.btnSms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The SMS body is prefilled with the sms_youkong_hint string.
				SystemInfo.sendSMS(mContext, item.contactMobile, mContext.getString(R.string.sms_youkong_hint));
			}
		});
		// Pick one of five consecutive avatar drawables at random
		Random ran = new Random();
		// nextInt(5) yields 0 to 4, and a new choice is made on every bind, so the same contact
		// can show a different avatar each time its row is redrawn; the sum relies on five
		// drawables having consecutive ids starting at contact_peoples.
		int drawableIndex = ran.nextInt(5);
		viewHolder.peopleImg.setImageResource(R.drawable.contact_peoples + drawableIndex);
	}
	
	class ViewHolder{
		ImageView peopleImg;
		TextView peopleName;
		TextView peopleMobile;
		TextView btnCall;
		TextView btnSms;
	}
}

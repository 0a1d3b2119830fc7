/*
 * Binds event rows: poster avatar, nickname and up to three profile tags, the event's subject,
 * details, address, duration, day, time, charge and head count, plus up to two event photos.
 * createViewHolder gathers the row's views into a ViewHolder, and bindView fills it from the
 * EventItemEntity at the position. bindView resets every optional view's visibility so recycled
 * rows carry nothing over. Tapping a photo hands the event's full photo list to the parent
 * fragment set through setParentFragment. getPayType turns the numeric pay type into a label for
 * the charge line.
 */
package com.lanvavik.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvavik.android.R;
import com.lanvavik.android.cache.UserProfileCache;
import com.lanvavik.android.fragment.BaseFragment;
import com.lanvavik.android.fragment.SquareActionsFragment;
import com.lanvavik.android.network.Protocol;
import com.lanvavik.android.network.data.EventItemEntity;
import com.lanvavik.android.tools.DateTimeUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class EventActionsAdapter<T> extends  BaseCommonAdapter<T>{
	private BaseFragment mFragment;
	/**
	 * Captured once when the adapter is created; rows whose act_date equals it, ignoring case,
	 * show the today label instead of the date.
	 */
	private String currentDay = DateTimeUtils.getSimpleDate();
	public EventActionsAdapter(Context context, int resLayout, List<T> array) {
		super(context, resLayout, array);
	}
	public EventActionsAdapter(Context context, List<T> array) {
	    super(context, R.layout.list_item_actions, array);
    }
	
	/**
	 * The fragment must be a SquareActionsFragment, since photo taps cast it to that type; until
	 * one is set, photo taps do nothing.
	 */
	public void setParentFragment(BaseFragment fragment){
		this.mFragment = fragment;
	}
	
	@Override
	protected Object createViewHolder(View view, Object data) {
		EventActionsAdapter<T>.ViewHolder viewHolder = new ViewHolder();
		viewHolder.imageAvatar = (ImageView) view.findViewById(R.id.user_head);
		viewHolder.nickName = (TextView) view.findViewById(R.id.user_name);
		viewHolder.userTag1 = (TextView) view.findViewById(R.id.user_tag1);
		viewHolder.userTag2 = (TextView) view.findViewById(R.id.user_tag2);
		viewHolder.userTag3 = (TextView) view.findViewById(R.id.user_tag3);
		viewHolder.actionSubject = (TextView) view.findViewById(R.id.action_subject);
		viewHolder.actionInfo = (TextView) view.findViewById(R.id.action_detail);
		viewHolder.actionAddr = (TextView) view.findViewById(R.id.action_addr);
		viewHolder.actionTime = (TextView) view.findViewById(R.id.action_time);
		viewHolder.actionDuration = (TextView) view.findViewById(R.id.action_duration);
		viewHolder.actionDay = (TextView) view.findViewById(R.id.action_day);
		viewHolder.actionCharge = (TextView) view.findViewById(R.id.action_charge);
		viewHolder.actionPeoples = (TextView) view.findViewById(R.id.action_peoples);
		viewHolder.bgLayout = (LinearLayout)view.findViewById(R.id.action_bg_layout);
		viewHolder.actionImg1 = (ImageView)view.findViewById(R.id.action_image1);
		viewHolder.actionImg2 = (ImageView)view.findViewById(R.id.action_image2);
		return viewHolder;
	}
	
	@Override
	protected void bindView(Object holder, int position, View view) {
		// List items are cast to EventItemEntity whatever T is.
		EventItemEntity item = (EventItemEntity)mListDatas.get(position);
		EventActionsAdapter<T>.ViewHolder viewHolder = (ViewHolder)holder;
		
		viewHolder.nickName.setText(item.nickname);
		viewHolder.actionSubject.setText(item.subject);
		viewHolder.actionInfo.setText(item.info);
		if (TextUtils.isEmpty(item.info)) {
			viewHolder.actionInfo.setVisibility(View.GONE);
		} else {
			viewHolder.actionInfo.setVisibility(View.VISIBLE);
		}
		// Each tag view is shown only when its field is non-empty; null and empty strings both
		// hide it.
		if (TextUtils.isEmpty(item.specialty_info)) {
			viewHolder.userTag1.setVisibility(View.GONE);
		}else {
			viewHolder.userTag1.setVisibility(View.VISIBLE);
			viewHolder.userTag1.setText(item.specialty_info);
		}
		if (TextUtils.isEmpty(item.profession)) {
			viewHolder.userTag2.setVisibility(View.GONE);
		}else {
			viewHolder.userTag2.setVisibility(View.VISIBLE);
			viewHolder.userTag2.setText(item.profession);
		}
		if (TextUtils.isEmpty(item.person_label)) {
			viewHolder.userTag3.setVisibility(View.GONE);
		}else {
			viewHolder.userTag3.setVisibility(View.VISIBLE);
			viewHolder.userTag3.setText(item.person_label);
		}
		// Address, duration, charge and people count go through format strings from resources,
		// whose placeholders must match the number and types of arguments passed here.
		viewHolder.actionAddr.setText(String.format(mContext.getString(R.string.action_addr_fmt), item.address));
		viewHolder.actionDuration.setText(String.format(mContext.getString(R.string.action_duration_fmt), item.durationHours));
		viewHolder.actionDay.setText(item.act_date);
		// act_date must be non-null here because equalsIgnoreCase is called on it.
		if (item.act_date.equalsIgnoreCase(currentDay)) {
			viewHolder.actionDay.setText(R.string.time_today);
		}
		viewHolder.actionTime.setText(item.act_time);
		viewHolder.actionCharge.setText(String.format(mContext.getString(R.string.action_charge_fmt), item.payamount, getPayType(item.paytype)));
		viewHolder.actionPeoples.setText(String.format(mContext.getString(R.string.action_people_fmt), item.scale));
		// Keys from 2201 on map to bundled avatar drawables
		if (item.key > 2200) {
			int resid = R.drawable.man1;
			// Same offset rule as the other avatar lookups: key 2205 gives man1 + 4, relying on
			// consecutive avatar resource ids.
			resid = resid + item.key - 2200 -1;
			String imageUri = "drawable://" + resid;
			ImageLoader.getInstance().displayImage(imageUri, viewHolder.imageAvatar, UserProfileCache.getInstance().getFemaleImgOptions());
			// Bundled-avatar rows also replace the nickname with the user_name_ning string and
			// hide all three tags, overriding what was set above.
			viewHolder.nickName.setText(R.string.user_name_ning);
			viewHolder.userTag1.setVisibility(View.GONE);
			viewHolder.userTag2.setVisibility(View.GONE);
			viewHolder.userTag3.setVisibility(View.GONE);
		}else {
			// URLs starting with http, which includes https, are used as they are, other non-empty
			// values are prefixed with Protocol.DEFAULT_IMAGE_HOST, and an empty value leaves the
			// URI null.
			String imageUrl = null;
			if (!TextUtils.isEmpty(item.user_image_url)) {
				if (item.user_image_url.startsWith("http")) {
					imageUrl = item.user_image_url;
				}else {
					imageUrl = Protocol.DEFAULT_IMAGE_HOST + item.user_image_url;
				}
			}
			ImageLoader.getInstance().displayImage(imageUrl, viewHolder.imageAvatar, UserProfileCache.getInstance().getFemaleImgOptions());
		}
		
		// Both photo views are hidden first so that a recycled row which showed two photos does
		// not keep the second when this event has one.
		viewHolder.actionImg1.setVisibility(View.GONE);
		viewHolder.actionImg2.setVisibility(View.GONE);
		if (item.imageUrls != null && item.imageUrls.size() > 0) {
			viewHolder.bgLayout.setVisibility(View.VISIBLE);
			viewHolder.bgLayout.setBackgroundResource(R.color.transparent);
			// The preview gets its own copy of the whole list, so every photo can be viewed even
			// though the row shows at most two.
			final ArrayList<String> imageUrls = new ArrayList<String>();
			imageUrls.addAll(item.imageUrls);
			
			if (item.imageUrls.size() == 1) {
				ImageLoader.getInstance().displayImage(item.imageUrls.get(0), viewHolder.actionImg1, UserProfileCache.getInstance().getActionBgImgOptions());
				viewHolder.actionImg1.setVisibility(View.VISIBLE);
				viewHolder.actionImg1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						toImagePreviewActivity(imageUrls);
					}
				});
			}else {
				// With two or more URLs only the first two are displayed, and both views open the
				// same full list.
				ImageLoader.getInstance().displayImage(item.imageUrls.get(0), viewHolder.actionImg1, UserProfileCache.getInstance().getActionBgImgOptions());
				ImageLoader.getInstance().displayImage(item.imageUrls.get(1), viewHolder.actionImg2, UserProfileCache.getInstance().getActionBgImgOptions());
				
				viewHolder.actionImg1.setVisibility(View.VISIBLE);
				viewHolder.actionImg1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						toImagePreviewActivity(imageUrls);
					}
				});
				viewHolder.actionImg2.setVisibility(View.VISIBLE);
				viewHolder.actionImg2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						toImagePreviewActivity(imageUrls);
					}
				});
			}
		}else {
			// With no photos the default background is set and the whole photo area is hidden.
			viewHolder.bgLayout.setBackgroundResource(R.drawable.action_default);
			viewHolder.bgLayout.setVisibility(View.GONE);
		}
		
	}
	
	private void toImagePreviewActivity(ArrayList<String> imageUrls){
		if (mFragment != null) {
			// The cast throws ClassCastException if setParentFragment received another
			// BaseFragment subclass.
			SquareActionsFragment fragment = (SquareActionsFragment)mFragment;
			fragment.toImagePreviewActivity(imageUrls);
		}
	}
	
	/**
	 * Maps 1, 2 and 3 to pay_type1 through pay_type3; any other value, including 0, negatives and
	 * values above 3, falls back to pay_type0.
	 */
	private String getPayType(int type){
		int resid = R.string.pay_type0;
		if (type == 1) {
			resid = R.string.pay_type1;
		}else if (type == 2) {
			resid = R.string.pay_type2;
		} else if (type == 3) {
			resid = R.string.pay_type3;
		}
		return mContext.getString(resid);
	}
	
	class ViewHolder{
		  ImageView imageAvatar;
		  TextView nickName;
		  TextView userTag1;
		  TextView userTag2;
		  TextView userTag3;
		  TextView actionSubject;
		  TextView actionInfo;
		  TextView actionAddr;
		  TextView actionTime;
		  TextView actionDuration;
		  TextView actionDay;
		  TextView actionCharge;
		  TextView actionPeoples;
		  LinearLayout bgLayout;
		  ImageView actionImg1;
		  ImageView actionImg2;
		  
	}
	
}

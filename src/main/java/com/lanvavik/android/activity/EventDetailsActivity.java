package com.lanvavik.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lanvavik.android.R;
import com.lanvavik.android.cache.UserProfileCache;
import com.lanvavik.android.fragment.OrderPeoplesFragment;
import com.lanvavik.android.fragment.ReportActionFragment;
import com.lanvavik.android.network.Protocol;
import com.lanvavik.android.network.Protocol.ProtocolService;
import com.lanvavik.android.network.data.EventItemEntity;
import com.lanvavik.android.network.data.FriendItemEntity;
import com.lanvavik.android.network.response.BaseResponseEntity;
import com.lanvavik.android.network.response.EventDetailsEntity;
import com.lanvavik.android.network.response.OrderPeoplesEntity;
import com.lanvavik.android.tools.DateTimeUtils;
import com.lanvavik.android.tools.UiUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EventDetailsActivity extends BaseHttpActivity {
	public static final String KEY_EVENT_ID = "eventId";
	public static final String KEY_EVENT_USERID = "userId";
	int eventId;
	TextView btnManager;
	boolean userJoined = false;
	String myUid, actUserId;

	private EventItemEntity itemDetail;

	public static final String MENU_SHARE_ACTION = "SHARE_ACTION";
	public static final String MENU_REPORT_ACTION = "report";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event_details);
		setActionBarTitle(getString(R.string.title_action_details));

		eventId = getIntent().getIntExtra(KEY_EVENT_ID, 0);
		myUid = UserProfileCache.getInstance().getUid();
		if (TextUtils.isEmpty(myUid)) {
			// With no cached uid the user is stored as "1", and "1" is what the report menu and
			// the manager button treat as not logged in; keep both in step.
			myUid = "1";
		}

		actUserId = getIntent().getStringExtra(
				EventDetailsActivity.KEY_EVENT_USERID);

		// Kept hidden until the details response arrives; updateViews makes it visible.
		findViewById(R.id.layout_details).setVisibility(View.INVISIBLE);
		requestNetwork();
		getJoinedPeoples();
		// Shows zero counts until the order-list response replaces them.
		updatePeopleCount(0, 0);
		bindClickEvent();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(MENU_REPORT_ACTION)
				.setIcon(R.drawable.navi_report)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final String title = item.getTitle().toString();
		if (title.equalsIgnoreCase(MENU_REPORT_ACTION)) {
			if (myUid.equalsIgnoreCase("1")) {
				Intent intent = new Intent(this, UserLoginActivity.class);
				UiUtils.startActivity(this, intent);
			} else {
				Intent intent = new Intent(mContext, GeneralSubActivity.class);
				intent.putExtra("key_title",
						getString(R.string.title_report));
				intent.putExtra("key_class",
						ReportActionFragment.class.getName());
				// The id travels as a String here, while the messages screen receives it as an
				// int.
				intent.putExtra(KEY_EVENT_ID, String.valueOf(eventId));
				intent.putExtra(KEY_EVENT_USERID, actUserId);
				UiUtils.startActivity(this, intent);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void requestNetwork() {
		Map<String, String> nvps = new HashMap<String, String>();
		nvps.put("act.act_id", String.valueOf(eventId));
		requestHttpPost(ProtocolService.GET_ACTION_DETAILS, nvps, null);
		setProgressShown(true);
	}

	/**
	 * Only 1 to 3 have their own string; 0, negatives and any larger value show pay_type0.
	 */
	private String getPayType(int type) {
		int strId = R.string.pay_type0;
		if (type == 1) {
			strId = R.string.pay_type1;
		} else if (type == 2) {
			strId = R.string.pay_type2;
		} else if (type == 3) {
			strId = R.string.pay_type3;
		}
		return getString(strId);
	}

	private void bindClickEvent() {
		findViewById(R.id.btn_messages).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext,
								EventMessagesActivity.class);
						intent.putExtra(EventMessagesActivity.KEY_EVENT_ID,
								eventId);
						UiUtils.startActivity(EventDetailsActivity.this, intent);
					}
				});
		// btnManager is only assigned here, and updateBtnManagerTitle writes to it.
		btnManager = (TextView) findViewById(R.id.btn_manager);
		updateBtnManagerTitle();
		btnManager.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Order matters: the login check comes first, then the owner goes to order
				// management, and only other users join or leave.
				if (myUid.equalsIgnoreCase("1")) {
					Intent intent = new Intent(EventDetailsActivity.this,
							UserLoginActivity.class);
					UiUtils.startActivity(EventDetailsActivity.this, intent);
					return;
				}

				if (myUid.equalsIgnoreCase(actUserId)) {
					toManagerOrdersFragment();
					return;
				}

				if (userJoined) {
					requestActionApplyLeave();
				} else {
					requestActionApplyJoin();
				}
			}
		});
	}

	private void updateBtnManagerTitle() {
		// The owner check comes first, so the owner never sees join or leave, matching the click
		// handler.
		if (myUid.equalsIgnoreCase(actUserId)) {
			btnManager.setText(R.string.btn_manager_order);
		} else {
			if (userJoined) {
				btnManager.setText(R.string.btn_apply_exit);
			} else {
				btnManager.setText(R.string.btn_apply_join);
			}
		}
	}

	private void updatePeopleCount(int attendNum, int confirmNum) {
		TextView tvSigned = (TextView) findViewById(R.id.action_signed);
		TextView tvAgreed = (TextView) findViewById(R.id.action_agreed);

		String content = String.format(
				getString(R.string.action_signed_fmt), attendNum);
		tvSigned.setText(content);

		content = String.format(getString(R.string.action_agreed_fmt),
				confirmNum);
		tvAgreed.setText(content);
	}

	/**
	 * itemDetail is only set once the details response has arrived.
	 */
	private void toManagerOrdersFragment() {
		Intent intent = new Intent(mContext,
				GeneralSubActivity.class);
		intent.putExtra("key_title",
				itemDetail.subject);

		intent.putExtra("key_class",
				OrderPeoplesFragment.class.getName());
		intent.putExtra("actionId",
				itemDetail.act_id);
		UiUtils.startActivity(EventDetailsActivity.this, intent);
	}

	private void requestActionApplyJoin() {
		Map<String, String> nvps = new HashMap<String, String>();
		// The event id is sent twice and myUid fills both user fields.
		nvps.put("id", String.valueOf(eventId));
		nvps.put("orderform.act_id", String.valueOf(eventId));
		nvps.put("orderform.act_user_id", myUid);
		nvps.put("orderform.fq_user_id", myUid);
		nvps.put("orderform.orderform_status", "2");
		requestHttpPost(ProtocolService.ACTION_APPLY_JOIN, nvps, null);
		setProgressShown(true);
	}

	private void requestActionApplyLeave() {
		Map<String, String> nvps = new HashMap<String, String>();
		nvps.put("orderform.act_id", String.valueOf(eventId));
		nvps.put("orderform.act_user_id", myUid);
		requestHttpPost(ProtocolService.ACTION_APPLY_LEAVE, nvps, null);
		setProgressShown(true);
	}

	private void getJoinedPeoples() {
		Map<String, String> nvps = new HashMap<String, String>();
		nvps.put("orderform.act_id", String.valueOf(eventId));
		requestHttpPost(ProtocolService.ACTION_ORDER_PEOPLES, nvps, null);
		setProgressShown(false);
	}

	@Override
	protected void onHttpSuccess(ProtocolService urlType, String responseObj) {
		super.onHttpSuccess(urlType, responseObj);
		if (urlType == ProtocolService.GET_ACTION_DETAILS) {
			EventDetailsEntity eventDetail = new EventDetailsEntity();
			eventDetail.parseFromJson(responseObj);
			// A response without an action entity keeps the previous itemDetail, and the views are
			// redrawn from it; with none yet, a failure is shown.
			if (eventDetail.actionEntity != null) {
				itemDetail = eventDetail.actionEntity;
			}
			if (itemDetail != null) {
				updateViews();
			} else {
				UiUtils.showCrouton(this, R.string.failed_load_event, Style.ALERT);
			}
		} else if (urlType == ProtocolService.ACTION_APPLY_JOIN) {
			BaseResponseEntity entity = new BaseResponseEntity();
			entity.parseFromJson(responseObj,
					BaseResponseEntity.ACTION_APPLYJOIN);
			// Only result 1 counts as success; userJoined and the button title change only then.
			if (entity.result == 1) {
				userJoined = true;
				UiUtils.showCrouton(this, "申请成功!", Style.CONFIRM);
				updateBtnManagerTitle();
			} else {
				UiUtils.showCrouton(this, "申请参加失败!", Style.ALERT);
			}
		} else if (urlType == ProtocolService.ACTION_APPLY_LEAVE) {
			BaseResponseEntity entity = new BaseResponseEntity();
			entity.parseFromJson(responseObj,
					BaseResponseEntity.ACTION_APPLYLEAVE);
			// As with joining, userJoined is cleared only on result 1.
			if (entity.result == 1) {
				userJoined = false;
				UiUtils.showCrouton(this, "退出成功!", Style.CONFIRM);
				updateBtnManagerTitle();
			} else {
				UiUtils.showCrouton(this, "退出活动失败!", Style.ALERT);
			}
		} else if (urlType == ProtocolService.ACTION_ORDER_PEOPLES) {
			// myUid must parse as an int; the "1" fallback does. The event owner's own id is
			// passed to the parser, while other users get the plain parse.
			int myId = Integer.parseInt(myUid);
			OrderPeoplesEntity entity = new OrderPeoplesEntity();
			if (myUid.equalsIgnoreCase(actUserId)) {
				entity.parseFromJson(responseObj, myId);
			} else {
				entity.parseFromJson(responseObj);
			}
			// Signed counts every returned order; agreed counts only act_status 1. Finding my id
			// sets userJoined but never clears it, so a join already confirmed stays in place.
			int signedCount = 0;
			int agreedCount = 0;
			signedCount = entity.orderPeoples.size();
			if (signedCount > 0) {
				for (FriendItemEntity item : entity.orderPeoples) {
					if (item.act_status == 1) {
						agreedCount++;
					}
					if (myId == item.user_id) {
						userJoined = true;
					}
				}
			}
			updateBtnManagerTitle();
			updatePeopleCount(signedCount, agreedCount);
		}
	}

	private void updateViews() {
		findViewById(R.id.layout_details).setVisibility(View.VISIBLE);
		String currentDay = DateTimeUtils.getSimpleDate();
		ImageView imageAvatar = (ImageView) findViewById(R.id.user_head);
		TextView nickName = (TextView) findViewById(R.id.user_name);
		TextView userTag1 = (TextView) findViewById(R.id.user_tag1);
		TextView userTag2 = (TextView) findViewById(R.id.user_tag2);
		TextView userTag3 = (TextView) findViewById(R.id.user_tag3);
		TextView actionSubject = (TextView) findViewById(R.id.action_subject);
		TextView actionInfo = (TextView) findViewById(R.id.action_detail);
		TextView actionAddr = (TextView) findViewById(R.id.action_addr);
		TextView actionTime = (TextView) findViewById(R.id.action_time);
		TextView actionDuration = (TextView) findViewById(R.id.action_duration);
		TextView actionDay = (TextView) findViewById(R.id.action_day);
		TextView actionCharge = (TextView) findViewById(R.id.action_charge);
		TextView actionPeoples = (TextView) findViewById(R.id.action_peoples);

		nickName.setText(itemDetail.nickname);

		actionSubject.setText(itemDetail.subject);
		actionInfo.setText(itemDetail.info);

		if (TextUtils.isEmpty(itemDetail.specialty_info)) {
			userTag1.setVisibility(View.GONE);
		} else {
			userTag1.setVisibility(View.VISIBLE);
			userTag1.setText(itemDetail.specialty_info);
		}

		if (TextUtils.isEmpty(itemDetail.profession)) {
			userTag2.setVisibility(View.GONE);
		} else {
			userTag2.setVisibility(View.VISIBLE);
			userTag2.setText(itemDetail.profession);
		}

		if (TextUtils.isEmpty(itemDetail.person_label)) {
			userTag3.setVisibility(View.GONE);
		} else {
			userTag3.setVisibility(View.VISIBLE);
			userTag3.setText(itemDetail.person_label);
		}

		// The address line is filled even when the address is empty, but tapping opens the map
		// only when there is one.
		String content = String.format(getString(R.string.action_addr_fmt),
				itemDetail.address);
		actionAddr.setText(content);
		if (!TextUtils.isEmpty(itemDetail.address)) {
			actionAddr.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, ActionMapActivity.class);
					intent.putExtra("addr",
							itemDetail.address);
					intent.putExtra("lat", itemDetail.lat);
					// The map screen reads longitude under "lng".
					intent.putExtra("lng", itemDetail.lon);
					UiUtils.startActivity(EventDetailsActivity.this, intent);
				}
			});
		}

		actionTime.setText(itemDetail.act_time);
		content = String.format(getString(R.string.action_duration_fmt),
				itemDetail.durationHours);
		actionDuration.setText(content);
		actionDay.setText(itemDetail.act_date);
		// When act_date matches today's date string exactly, ignoring case, the "today" label
		// replaces it.
		if (itemDetail.act_date.equalsIgnoreCase(currentDay)) {
			actionDay.setText(R.string.time_today);
		}

		content = String.format(getString(R.string.action_charge_fmt),
				itemDetail.payamount, getPayType(itemDetail.paytype));
		actionCharge.setText(content);

		content = String.format(getString(R.string.action_people_fmt),
				itemDetail.scale);
		actionPeoples.setText(content);

		String avatarUrl = null;
        // Keys from 2201 up use a bundled avatar, and the nickname is replaced by a fixed string
        // instead of the server's one.
        if (itemDetail.key > 2200) {
            // built-in avatar: key selects a bundled drawable by its resource id
            final int resourceId =  R.drawable.man1 + (itemDetail.key - 2201);
            avatarUrl = "drawable://" + resourceId;
            ImageLoader.getInstance().displayImage(avatarUrl, imageAvatar,
                    UserProfileCache.getInstance().getFemaleImgOptions());
        	nickName.setText(R.string.user_name_ning);
        }else{
			if (!TextUtils.isEmpty(itemDetail.user_image_url)) {
				// Full URLs are used as they are; relative paths get the default image host. An
				// empty path leaves avatarUrl null.
				if (itemDetail.user_image_url.startsWith("http")) {
					avatarUrl = itemDetail.user_image_url;
				} else {
					avatarUrl = Protocol.DEFAULT_IMAGE_HOST
							+ itemDetail.user_image_url;
				}
			}
		
			ImageLoader.getInstance().displayImage(avatarUrl, imageAvatar,
					UserProfileCache.getInstance().getFemaleImgOptions());
        }

		// Both thumbnails start hidden and are shown only for the images that exist.
		ImageView leftImageView = (ImageView) findViewById(R.id.action_image1);
		leftImageView.setVisibility(View.GONE);
		ImageView rightImageView = (ImageView) findViewById(R.id.action_image2);
		rightImageView.setVisibility(View.GONE);

		// A null or empty list hides the whole image area.
		if (itemDetail.imageUrls == null || itemDetail.imageUrls.size() <= 0) {
			View actionBgView = findViewById(R.id.action_bg_layout);
			actionBgView.setBackgroundResource(R.drawable.action_default);
			actionBgView.setVisibility(View.GONE);
		} else {
			// Only two thumbnails are shown, but every image URL goes to the preview.
			final ArrayList<String> imageUrls = new ArrayList<String>();
			imageUrls.addAll(itemDetail.imageUrls);

			if (itemDetail.imageUrls.size() == 1) {
				ImageLoader.getInstance().displayImage(
						itemDetail.imageUrls.get(0), leftImageView,
						UserProfileCache.getInstance()
								.getActionBgImgOptions());
				leftImageView.setVisibility(View.VISIBLE);
				leftImageView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						toImagePreviewActivity(imageUrls);
					}
				});
			} else {
				ImageLoader.getInstance().displayImage(
						itemDetail.imageUrls.get(0), leftImageView,
						UserProfileCache.getInstance()
								.getActionBgImgOptions());
				ImageLoader.getInstance().displayImage(
						itemDetail.imageUrls.get(1), rightImageView,
						UserProfileCache.getInstance()
								.getActionBgImgOptions());
				leftImageView.setVisibility(View.VISIBLE);
				leftImageView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						toImagePreviewActivity(imageUrls);
					}
				});
				rightImageView.setVisibility(View.VISIBLE);
				rightImageView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						toImagePreviewActivity(imageUrls);
					}
				});
			}
		}
	}

	private void toImagePreviewActivity(final ArrayList<String> imageUrls) {
		Intent intent = new Intent(mContext,
				ImgPreviewActivity.class);
		intent.putStringArrayListExtra(
				"image_urls", imageUrls);
		UiUtils.startActivity(EventDetailsActivity.this,
				intent);
	}
}

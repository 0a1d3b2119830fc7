/*
 * Shows another user's profile and lets the current user add, delete, accept or reject that user
 * as a friend. onViewCreated reads the friend id, friend status, request type and mutual-friend
 * count from the arguments, then resolves the local uid, wires the buttons and posts
 * GET_FRIEND_INFO. Each action posts its own service request with a null third argument, and
 * onHttpSuccess routes the raw response body by service type. The uid, friend id and accept/reject
 * choice stored in fields are what the later requests and the success handler read. An accept or
 * reject that succeeds is followed by a push message to the other user.
 */
package com.lanvavik.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavik.android.R;
import com.lanvavik.android.activity.GeneralSubActivity;
import com.lanvavik.android.cache.UserProfileCache;
import com.lanvavik.android.network.Protocol;
import com.lanvavik.android.network.response.BaseResponseEntity;
import com.lanvavik.android.network.response.UserProfileEntity;
import com.lanvavik.android.tools.D;
import com.lanvavik.android.tools.UiUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.HashMap;
import java.util.Map;

/**
 * 个人信息
 */
public class UserProfileFragment extends BaseHttpFragment {

	/**
	 * Argument keys that the caller must put in the fragment's Bundle; onViewCreated reads all
	 * four with getInt, so a missing key yields 0.
	 */
	public static final String KEY_JOIN_TYPE = "request_type";
	public static final String KEY_FRIEND_NUM = "frined_num";
	public static final String KEY_FRIEND_ID = "frined_id";
	public static final String KEY_FRIEND_STATUS = "friend_status";

	private int friendStatus;
	private int friendId;
	private int selfUid;
	private int requestType;
	private int friendNum;
	/**
	 * Holds the last accept/reject choice (1 accept, 2 reject) so the FRIEND_AGREE_ADD success
	 * handler knows which push text to send.
	 */
	private int acceptRequest;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_user_profile, null);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Arguments are read before bindClickEvent, because the button setup depends on
		// friendStatus and requestType.
		friendId = getArguments().getInt(KEY_FRIEND_ID);
		friendStatus = getArguments().getInt(KEY_FRIEND_STATUS);
		requestType = getArguments().getInt(KEY_JOIN_TYPE);
		friendNum = getArguments().getInt(KEY_FRIEND_NUM);

		String userId = UserProfileCache.getInstance().getUid();
		// No cached uid gives 0, so requests still go out with user id 0; a non-numeric uid makes
		// parseInt throw NumberFormatException.
		if (TextUtils.isEmpty(userId)) {
			selfUid = 0;
		} else {
			selfUid = Integer.parseInt(userId);
		}

		bindClickEvent();
		requestNetwork(friendId);
	}

	private void bindClickEvent() {
		View view = getView();

		TextView btnAddDel = (TextView) view.findViewById(R.id.btn_add_delete);
		// friendStatus 1 shows the delete label; otherwise requestType 1 also shows the delete
		// label and reveals the accept/reject row; anything else shows the blue add label.
		if (friendStatus == 1) {
			btnAddDel.setText(R.string.str_delete_friend);
			btnAddDel.setBackgroundResource(R.drawable.common_button_orange_s);
		} else if (requestType == 1) {
			btnAddDel.setText(R.string.str_delete_friend);
			btnAddDel.setBackgroundResource(R.drawable.common_button_orange_s);
			view.findViewById(R.id.accept_request_layout).setVisibility(View.VISIBLE);
		} else {
			btnAddDel.setText(R.string.str_add_friend);
			btnAddDel.setBackgroundResource(R.drawable.common_button_blue_s);
		}
		btnAddDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only friendStatus picks the action here, so a pending request (requestType 1,
				// friendStatus not 1) still sends an add request.
				if (friendStatus == 1) {
					requestDeleteFriend();
				} else {
					requestAddFriend();
				}
			}
		});

		TextView btnAccept = (TextView) view.findViewById(R.id.btn_add_accept);
		btnAccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				D.loge("set status:1");
				requestAgreeFriend(1);
			}
		});

		TextView btnReject = (TextView) view.findViewById(R.id.btn_add_reject);
		btnReject.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				D.loge("set status:2");
				requestAgreeFriend(2);
			}
		});
	}

	private void requestDeleteFriend() {
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("friend.friend_id", String.valueOf(friendId));
		requestParams.put("friend.user_id", String.valueOf(selfUid));
		requestHttpPost(Protocol.ProtocolService.USER_DELETE_FRIEND, requestParams, null);
		setProgressShown(true);
	}

	private void requestAddFriend() {
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("myself.user_id", String.valueOf(selfUid));
		requestParams.put("friendMember.user_id", String.valueOf(friendId));
		requestHttpPost(Protocol.ProtocolService.USER_ADD_FRIEND, requestParams, null);
		setProgressShown(true);
	}

	/**
	 * The status value is sent as friend.friend_status and also saved in acceptRequest before
	 * posting, so the response handler can read it.
	 */
	private void requestAgreeFriend(int status) {
		acceptRequest = status;
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("myself.user_id", String.valueOf(selfUid));
		requestParams.put("friendMember.user_id", String.valueOf(friendId));
		requestParams.put("friend.friend_status", String.valueOf(status));
		requestHttpPost(Protocol.ProtocolService.FRIEND_AGREE_ADD, requestParams, null);
		setProgressShown(true);
	}

	private void requestNetwork(int uid) {
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("member.mobile", "10000000000");
		requestParams.put("member.nikename", "友约");
		requestParams.put("member.user_id", String.valueOf(uid));
		requestHttpPost(Protocol.ProtocolService.GET_FRIEND_INFO, requestParams, null);
		setProgressShown(true);
	}
	
	/**
	 * Sent only after a successful FRIEND_AGREE_ADD; the text is formatted with the current user's
	 * cached nickname and depends on isAgree. Unlike the other requests, it does not show the
	 * progress indicator.
	 */
	private void requestPushAgree(boolean isAgree) {
		String myNickName = UserProfileCache.getInstance().getNikename();
		String pushMessage = String.format("%s同意了您的好友添加请求", myNickName);
		if(!isAgree) {
			pushMessage = String.format("%s拒绝了您的好友添加请求", myNickName);
		}
		
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("message", pushMessage);
		requestParams.put("badge", "1");
		requestParams.put("msgType", "201");
		requestParams.put("sendUserId", String.valueOf(selfUid));
		requestParams.put("recUserIds", String.valueOf(friendId));
		requestHttpPost(Protocol.ProtocolService.FRIEND_PUSH_MESSAGE, requestParams, null);
	}

	private void updateProfile(UserProfileEntity entity) {
		final View view = getView();
		// The view can be gone if the response arrives after the fragment's view is destroyed, so
		// nothing is updated then.
		if (view != null) {
			TextView nameView = (TextView) view.findViewById(R.id.user_name);
			nameView.setText(entity.nikename);

			TextView infoView = (TextView) view.findViewById(R.id.user_signature);
			// An empty signature clears the field; otherwise a label prefix is added in front of
			// it.
			if (TextUtils.isEmpty(entity.personallable)) {
				infoView.setText("");
			} else {
				infoView.setText("签名: " + entity.personallable);
			}

			infoView = (TextView) view.findViewById(R.id.mutual_friend);
			// The count comes from the launch arguments, not from the response. For example,
			// friendNum 3 is formatted, wrapped in <u> tags, rendered underlined and blue, and
			// made clickable; friendNum 0 stays grey with no click listener.
			String mutualFriends = String.format(getString(R.string.friend_nums_fmt), friendNum);
			infoView.setText(mutualFriends);
			if (friendNum > 0) {
				mutualFriends = String.format("<u>%s</u>", mutualFriends);
				infoView.setTextColor(getResources().getColor(R.color.common_blue));
				infoView.setText(Html.fromHtml(mutualFriends));
				infoView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), GeneralSubActivity.class);
						intent.putExtra("key_title", getString(R.string.title_mutual_friends));
						intent.putExtra("key_class", MutualFriendsFragment.class.getName());
						// Passes the friend id under the same key string as KEY_FRIEND_ID.
						intent.putExtra("frined_id", friendId);
						UiUtils.startActivity(getActivity(), intent);
					}
				});
			} else {
				infoView.setTextColor(getResources().getColor(R.color.common_grey));
			}

			String skills = entity.specialty_info;
			// Only one leading comma is removed, so ",a,b" becomes "a,b" and ",,a" becomes ",a".
			if (skills.startsWith(",")) {
				skills = skills.substring(1);
			}
			TextView skillView = (TextView) view.findViewById(R.id.user_skill);
			skillView.setText(skills);

			String job = entity.profession;
			if (job.startsWith(",")) {
				job = job.substring(1);
			}
			TextView jobView = (TextView) view.findViewById(R.id.user_job);
			jobView.setText(job);

			String hobby = entity.person_label;
			if (hobby.startsWith(",")) {
				hobby = hobby.substring(1);
			}
			TextView hobbyView = (TextView) view.findViewById(R.id.user_hobby);
			hobbyView.setText(hobby);

			infoView = (TextView) view.findViewById(R.id.user_sex);
			// Gender 1 shows one label, and any other value, including 0, shows the other.
			if (entity.gender == 1) {
				infoView.setText("男");
			} else {
				infoView.setText("女");
			}

			TextView ageView = (TextView) view.findViewById(R.id.user_age);
			ageView.setText(entity.age);

			TextView addrView = (TextView) view.findViewById(R.id.user_addr);
			addrView.setText(entity.city);

			ImageView headView = (ImageView) view.findViewById(R.id.user_head);
			String imgUrl = null;
			// A value starting with "http" is used as is; any other non-empty path is appended to
			// Protocol.DEFAULT_IMAGE_HOST, and an empty one leaves imgUrl null for the loader.
			if (!TextUtils.isEmpty(entity.image_url)) {
				if (entity.image_url.startsWith("http")) {
					imgUrl = entity.image_url;
				} else {
					imgUrl = Protocol.DEFAULT_IMAGE_HOST + entity.image_url;
				}
			}
			ImageLoader.getInstance().displayImage(imgUrl, headView, UserProfileCache.getInstance().getFemaleImgOptions());
		}
	}

	@Override
	protected void onHttpSuccess(Protocol.ProtocolService protocolType, String responseBody) {
		super.onHttpSuccess(protocolType, responseBody);

		// Each block tests a different service type, so at most one block runs per response.
		if (protocolType == Protocol.ProtocolService.GET_FRIEND_INFO) {
			UserProfileEntity entity = new UserProfileEntity();
			entity.parseFromJson(responseBody);
			updateProfile(entity);
		}

		if (protocolType == Protocol.ProtocolService.USER_ADD_FRIEND) {
			BaseResponseEntity entity = new BaseResponseEntity();
			entity.parseFromJson(responseBody, BaseResponseEntity.FRIEND_REQ_ADD);

			// Add result 3 shows an info message and closes the screen; 1 confirms, broadcasts
			// "update_friends" and keeps the screen open; 0 shows an alert; any other value shows
			// nothing.
			if (entity.result == 3) {
				UiUtils.showCrouton(getActivity(), R.string.add_friend_sent3, Style.INFO);
				finishAfterCrouton();
			}

			if (entity.result == 1) {
				UiUtils.showCrouton(getActivity(), R.string.add_friend_sent1, Style.CONFIRM);
				EventBus.getDefault().post("update_friends");

			}

			if (entity.result == 0) {
				UiUtils.showCrouton(getActivity(), R.string.add_friend_sent0, Style.ALERT);
			}
		}

		if (protocolType == Protocol.ProtocolService.USER_DELETE_FRIEND) {
			BaseResponseEntity entity = new BaseResponseEntity();
			entity.parseFromJson(responseBody, BaseResponseEntity.FRIEND_REQ_DELETE);
			// Only result 1 counts as a deletion; it closes the screen and tells subscribers to
			// refresh the friend list.
			if (entity.result == 1) {
				UiUtils.showCrouton(getActivity(), R.string.delete_success, Style.CONFIRM);
				finishAfterCrouton();
				EventBus.getDefault().post("update_friends");
			} else {
				UiUtils.showCrouton(getActivity(), R.string.delete_failed, Style.ALERT);
			}
		}

		if (protocolType == Protocol.ProtocolService.FRIEND_AGREE_ADD) {
			BaseResponseEntity entity = new BaseResponseEntity();
			entity.parseFromJson(responseBody, BaseResponseEntity.FRIEND_AGREE_REQUEST);
			if (entity.result == 1) {
				UiUtils.showCrouton(getActivity(), R.string.friend_request_finished, Style.CONFIRM);
				finishAfterCrouton();
				EventBus.getDefault().post("update_friends");
				
				// acceptRequest 1 sends the agree push; any other stored value, including the
				// reject value 2, sends the reject push.
				if(acceptRequest == 1) {
					requestPushAgree(true);
				}else {
					requestPushAgree(false);
				}
			} else {
				UiUtils.showCrouton(getActivity(), R.string.friend_request_failed, Style.ALERT);
			}
		}
	}
}

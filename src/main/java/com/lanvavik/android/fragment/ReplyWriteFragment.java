/*
 * Collects a message typed by the user and posts it with the ACTION_WRITE_MESSAGE service. It is
 * sent either as a new message on an event or as a reply to an earlier message, depending on the
 * arguments the fragment was created with. onCreateView keeps the text field and onViewCreated
 * wires the submit button. The click builds the request parameters from the arguments plus the
 * cached user id. The raw JSON reply comes back through onHttpSuccess, which shows a crouton and
 * closes the screen only on success.
 */
package com.lanvavik.android.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvavik.android.R;
import com.lanvavik.android.cache.UserProfileCache;
import com.lanvavik.android.network.Protocol;
import com.lanvavik.android.network.response.ReplyWriteEntity;
import com.lanvavik.android.tools.UiUtils;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.HashMap;
import java.util.Map;

public class ReplyWriteFragment extends BaseHttpFragment {

	public static final String KEY_EVENT_ID = "eventId";
	public static final String KEY_REPLY_USER_ID = "reply_user_id";
	public static final String KEY_REPLY_ID = "reply_id";

	private EditText contentEdit;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_write_reply, null);
		// Kept in a field because the submit click reads it long after inflation.
		contentEdit = (EditText) view.findViewById(R.id.edit_content);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		bindClickEvent();
	}

	@SuppressWarnings("deprecation")
	private void bindClickEvent() {
		// By the time onViewCreated runs, getView() returns the view built in onCreateView, so
		// this lookup finds the inflated button.
		TextView btnSubmit = (TextView) getView()
				.findViewById(R.id.btn_submit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submitReplyContent();
			}
		});
	}

	private void submitReplyContent() {

		String message = contentEdit.getEditableText().toString();
		// TextUtils.isEmpty only rejects null or zero-length text, so a message made only of
		// spaces is still posted.
		if (TextUtils.isEmpty(message)) {
			UiUtils.showCrouton(getActivity(), R.string.reply_empty_hint,
					Style.ALERT);
			return;
		}

		// http params

		String actionId = getArguments().getString(KEY_EVENT_ID);
		String replyId = getArguments().getString(KEY_REPLY_ID);
		String replyUserId = getArguments().getString(KEY_REPLY_USER_ID);
		String userId = UserProfileCache.getInstance().getUid();

		Map<String, String> requestParams = new HashMap<String, String>();
		// An absent or empty reply id means a new message. Otherwise the same five fields are sent
		// plus the ids of the message and the user being answered.
		if (TextUtils.isEmpty(replyId)) {
			requestParams.put("guestbook.actid", actionId);
			requestParams.put("guestbook.content", message);
			requestParams.put("guestbook.userid", userId);
			requestParams.put("guestbook.msgtype",
					"1");
			requestParams.put("guestbook.status",
					"1");
		} else {
			// reply user
			requestParams.put("guestbook.actid", actionId);
			requestParams.put("guestbook.content", message);
			requestParams.put("guestbook.userid", userId);
			requestParams.put("guestbook.msgtype",
					"1");
			requestParams.put("guestbook.status",
					"1");
			requestParams.put("guestbook.replyuserid", replyUserId);
			requestParams.put("guestbook.replyid", replyId);
		}

		// Passing null rather than a response class pairs with the String overload of
		// onHttpSuccess below, which parses the JSON itself.
		requestHttpPost(Protocol.ProtocolService.ACTION_WRITE_MESSAGE, requestParams,
				null);
	}

	@Override
	protected void onHttpSuccess(Protocol.ProtocolService protocolType,
			String responseObj) {
		super.onHttpSuccess(protocolType, responseObj);
		ReplyWriteEntity entity = new ReplyWriteEntity();
		entity.parseFromJson(responseObj);
		if (entity.success) {
			UiUtils.showCrouton(getActivity(), R.string.message_submit_success,
					Style.CONFIRM);
			// Only a successful post leaves the screen; on failure the typed text stays for
			// another try.
			finishAfterCrouton();
		} else {
			UiUtils.showCrouton(getActivity(), R.string.message_submit_failed,
					Style.ALERT);
		}

	}

}

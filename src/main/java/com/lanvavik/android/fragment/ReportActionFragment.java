/*
 * Lets the user write a report about an event and posts it with the REPORT_ACTION service. The
 * report carries the event id and the event's user id from the arguments, plus the cached id of
 * the reporter. The submit button, wired once the view exists, reads the text, sends the report
 * and hides the keyboard. The typed FeedBackEntity reply is checked in onHttpSuccess, which
 * confirms and closes the screen when the result reads as success.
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
import com.lanvavik.android.network.response.FeedBackEntity;
import com.lanvavik.android.tools.SystemInfo;
import com.lanvavik.android.tools.UiUtils;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.HashMap;
import java.util.Map;

public class ReportActionFragment extends BaseHttpFragment {
	public static final String KEY_EVENT_ID = "eventId";
	public static final String KEY_EVENT_USERID = "userId";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_report_action, null);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		bindClickEvent();
	}

	private void bindClickEvent() {
		View mView = getView();
		// getView() is checked for null before the listener is set; without a view the button is
		// never wired.
		if (mView != null) {
			final EditText edit = (EditText) mView
					.findViewById(R.id.edit_content);
			TextView btnSubmit = (TextView) mView.findViewById(R.id.btn_submit);
			btnSubmit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String content = edit.getEditableText().toString();
					submitActionReport(content);
					// The keyboard is hidden on every tap, including when empty text is rejected.
					SystemInfo.hideIME(v);
				}
			});

		}

	}

	private void submitActionReport(String content) {
		if (!TextUtils.isEmpty(content)) {
			// http request

			String reportUser = getArguments().getString(KEY_EVENT_USERID);
			String actionId = getArguments().getString(KEY_EVENT_ID);
			String userId = UserProfileCache.getInstance().getUid();

			Map<String, String> requestParams = new HashMap<String, String>();
			requestParams.put("modul",
					"insertReport");
			requestParams.put("returnType", "UPDATE");
			requestParams.put("describe", content);
			requestParams.put("user_id", userId);
			requestParams.put("act_id", actionId); // act id
			requestParams.put("report_user", reportUser);

			// Giving FeedBackEntity.class makes the response arrive already parsed through the
			// Object overload of onHttpSuccess, which casts it back.
			requestHttpPost(Protocol.ProtocolService.REPORT_ACTION, requestParams,
					FeedBackEntity.class);

			setProgressShown(true);
		} else {
			UiUtils.showCrouton(getActivity(), R.string.tags_empty_hint,
					Style.ALERT);
		}
	}

	@Override
	protected void onHttpSuccess(Protocol.ProtocolService protocolType, Object response) {
		super.onHttpSuccess(protocolType, response);
		FeedBackEntity entity = (FeedBackEntity) response;
		// The comparison ignores case, so any casing of the expected word counts as success.
		if (entity.Result.equalsIgnoreCase("sucess")) {
			UiUtils.showCrouton(getActivity(), R.string.report_submited,
					Style.CONFIRM);
			finishAfterCrouton();
		} else {
			UiUtils.showCrouton(getActivity(), "", Style.ALERT);
		}
	}
}

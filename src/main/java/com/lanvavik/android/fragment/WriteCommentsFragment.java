/*
 * Lets the user write a comment on the opinion held in UserProfileCache and submit it.
 * bindClickEvent wires the submit button to submitComment, which checks the text and posts
 * WRITE_OPINION_COMMENT with FeedBackEntity as the response class. onHttpSuccess receives the
 * parsed object and shows a success or failure message.
 */
package com.lanvavik.android.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;

import com.lanvavik.android.R;
import com.lanvavik.android.cache.UserProfileCache;
import com.lanvavik.android.network.Protocol;
import com.lanvavik.android.network.response.FeedBackEntity;
import com.lanvavik.android.tools.UiUtils;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.HashMap;
import java.util.Map;

public class WriteCommentsFragment extends BaseHttpFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_write_comment, null);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		bindClickEvent();
	}

	private void bindClickEvent() {
		getView().findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitComment();
			}
		});
	}

	private void submitComment() {
		View view = getView();
		EditText editor = (EditText) view.findViewById(R.id.edit_content);
		// The text is trimmed first, so input of only spaces counts as empty and no request is
		// sent.
		String content = editor.getEditableText().toString().trim();
		if (TextUtils.isEmpty(content)) {
			UiUtils.showCrouton(getActivity(), "请输入评论内容", Style.ALERT);
		} else {
			// The anonymous flag is 1 when the anonymous radio button is checked, otherwise 0;
			// visibility is always sent as 1.
			int anonymous = 0;
			RadioButton btnNiming = (RadioButton) view.findViewById(R.id.btn_niming);
			if (btnNiming.isChecked()) {
				anonymous = 1;
			}
			int visible = 1;
			Map<String, String> requestParams = new HashMap<String, String>();
			requestParams.put("userid", UserProfileCache.getInstance().getUid());
			// The comment target id comes from the opinion currently cached in UserProfileCache,
			// not from the fragment arguments.
			requestParams.put("coffeeid", String.valueOf(UserProfileCache.getInstance().getCurrentOpinion().id));
			requestParams.put("pincontent", content);
			requestParams.put("anonymous", String.valueOf(anonymous));
			requestParams.put("visible", String.valueOf(visible));
			requestParams.put("returnType", "UPDATE");
			requestHttpPost(Protocol.ProtocolService.WRITE_OPINION_COMMENT, requestParams, FeedBackEntity.class);
			setProgressShown(true);
		}
	}

	@Override
	protected void onHttpSuccess(Protocol.ProtocolService protocolType, Object responseObj) {
		super.onHttpSuccess(protocolType, responseObj);

		// The cast depends on the FeedBackEntity.class passed in submitComment; only a Result
		// equal to the literal "sucess", ignoring case, counts as success and closes the screen.
		FeedBackEntity entity = (FeedBackEntity) responseObj;
		if (entity.Result.equalsIgnoreCase("sucess")) {
			UiUtils.showCrouton(getActivity(), R.string.comment_submited, Style.CONFIRM);
			finishAfterCrouton();
		} else {
			UiUtils.showCrouton(getActivity(), R.string.comment_submit_failed, Style.ALERT);
		}
	}
}

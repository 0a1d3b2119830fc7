/*
 * Sends feedback text typed by the user to the server. The submit button passes the text to
 * submitFeedBack, which rejects empty input and otherwise posts SUBMIT_FEEDBACK with fixed routing
 * values plus the user id and token, showing progress. The reply arrives parsed as a
 * FeedBackEntity, and a Result of "sucess", ignoring case, confirms and closes the screen.
 */
package com.lanvavik.android.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvavik.android.R;
import com.lanvavik.android.cache.UserProfileCache;
import com.lanvavik.android.network.Protocol.ProtocolService;
import com.lanvavik.android.network.response.FeedBackEntity;
import com.lanvavik.android.tools.SystemInfo;
import com.lanvavik.android.tools.UiUtils;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.HashMap;
import java.util.Map;

public class FeedBackFragment extends BaseHttpFragment{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View ret = inflater.inflate(R.layout.fragment_feed_back, null);
		return ret;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		bindClickEvent();
	}
	
	private void bindClickEvent(){
		View view = getView();
		if(view!=null){
			final EditText edit = (EditText)view.findViewById(R.id.edit_content);
			TextView btnSubmit = (TextView)view.findViewById(R.id.btn_submit);
			btnSubmit.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The text is not trimmed, so input made only of whitespace passes the empty
					// check.
					Editable editable = edit.getEditableText();
					String content = editable.toString();
					submitFeedBack(content);
					// The keyboard is hidden whether or not the request was sent.
					SystemInfo.hideIME(v);
				}});
		}
		
	}
	
	private void submitFeedBack(String content){
		if(!TextUtils.isEmpty(content)){
			
			// Fixed values that tell the server this is a question of type 402.
			final String project = "QUESTION";
			final String modul = "insertQues";
			final String returnType = "UPDATE";
			final String quesType = "402";
			final String userId = UserProfileCache.getInstance().getUid();
			final String userToken = UserProfileCache.getInstance().getToken();
			
			Map<String,String> params = new HashMap<String,String>();
			params.put("project", project);
			params.put("modul", modul);
			params.put("returnType", returnType);
			params.put("questype", quesType);
			params.put("user_id", userId);
			params.put("token", userToken);
			params.put("quesdescribe", content);
			// Passing FeedBackEntity.class makes the reply reach the Object overload below already
			// parsed.
			requestHttpPost(ProtocolService.SUBMIT_FEEDBACK, params, FeedBackEntity.class);
			setProgressShown(true);
		}else{
			UiUtils.showCrouton(getActivity(), R.string.empty_feeddback_hint, Style.ALERT);
		}
	}
	
	@Override
	protected void onHttpSuccess(ProtocolService protocolType, Object resultObject) {
		super.onHttpSuccess(protocolType, resultObject);
		// Every success is cast to FeedBackEntity, since SUBMIT_FEEDBACK is the only request this
		// fragment makes.
		FeedBackEntity feedObject = (FeedBackEntity)resultObject;
		if(feedObject.Result.equalsIgnoreCase("sucess")){
			UiUtils.showCrouton(getActivity(), R.string.feeddback_sumited, Style.CONFIRM);
			finishAfterCrouton();
		}else{
			UiUtils.showCrouton(getActivity(), "", Style.ALERT);
		}
		
	}
	
	
}

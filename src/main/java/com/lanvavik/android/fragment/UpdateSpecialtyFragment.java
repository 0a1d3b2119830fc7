/*
 * Collects a user's specialty tags and, when opened from login, a career, then posts them with the
 * token, user id and current location as USER_UPDATE_PROFILE. Typed tags are added when not blank
 * and not already listed, and the tag list is rebuilt with a delete button per tag after every
 * change. The submit button is visible only while at least one tag exists. The career is picked in
 * GeneralSubActivity and returned as "selected_career". Arguments must be set, with KEY_USER_ID
 * and an optional KEY_FROM_LOGIN flag.
 */
package com.lanvavik.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvavik.android.R;
import com.lanvavik.android.activity.GeneralSubActivity;
import com.lanvavik.android.cache.UserProfileCache;
import com.lanvavik.android.network.Protocol;
import com.lanvavik.android.network.response.BaseResponseEntity;
import com.lanvavik.android.tools.D;
import com.lanvavik.android.tools.MapLocationProxy;
import com.lanvavik.android.tools.UiUtils;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpdateSpecialtyFragment extends BaseHttpFragment {
	public static final String KEY_FROM_LOGIN = "from_login";
	public static final String KEY_USER_ID = "key_userid";
	private static int REQ_CAREER = 104;
	private EditText tagEditText;
	/**
	 * Ordered tag list with no duplicates; its order is the order of the comma-joined request
	 * value.
	 */
	private List<String> tagValues = new ArrayList<String>();
	private TextView btnSubmit;
	private View careerLayout;
	private TextView btnCareer;
	private String career;
	private String userId;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_add_specialty, null);
		// These views are kept as fields because the click and result handlers use them later.
		tagEditText = (EditText)view.findViewById(R.id.new_tag_edit);
		careerLayout = view.findViewById(R.id.career_layout);
		
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// getArguments() is read without a null check, so the fragment must always be created with
		// arguments.
		userId = getArguments().getString(KEY_USER_ID);
		// The career row is shown only when the login flag is true; it defaults to false.
		if(getArguments().getBoolean(KEY_FROM_LOGIN, false)){
			careerLayout.setVisibility(View.VISIBLE);
		}else{
			careerLayout.setVisibility(View.GONE);
		}
		bindClickEvent();
	}
	
	private void bindClickEvent(){
		View rootView = getView();
		TextView btnAdd = (TextView)rootView.findViewById(R.id.btn_add);
		btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String value = tagEditText.getText().toString().trim();
				if(!TextUtils.isEmpty(value)){
					// A duplicate tag is not added again, but the input is still cleared and the
					// list redrawn.
					if(!tagValues.contains(value))
					tagValues.add(value);
					tagEditText.setText("");
				}else{
					UiUtils.showCrouton(getActivity(), R.string.tags_empty_hint, Style.ALERT);
					return;
				}
				refreshAddItems();
			}});
		
		btnCareer = (TextView)rootView.findViewById(R.id.user_career);
		btnCareer.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), GeneralSubActivity.class);
				// The title and the ProfessionsFragment class name travel to GeneralSubActivity as
				// extras; the choice comes back in onActivityResult.
				intent.putExtra("key_title", getString(R.string.title_select_career));
				intent.putExtra("key_class", ProfessionsFragment.class.getName());
				startActivityForResult(intent, REQ_CAREER);
			}
		
		});
		btnSubmit = (TextView)rootView.findViewById(R.id.btn_submit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestUpdateProfile();
			}});
		// Submit stays hidden until refreshAddItems finds at least one tag.
		btnSubmit.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == REQ_CAREER && resultCode == Activity.RESULT_OK ){
			career = data.getStringExtra("selected_career");
			D.loge(career);
			btnCareer.setText(career);
		}
	}
	private void refreshAddItems(){
		LinearLayout rootLayout = (LinearLayout)getView().findViewById(R.id.layout_add_results);
		// Every call clears and re-inflates all rows, so the view always mirrors tagValues.
		rootLayout.removeAllViews();
		for(int i = 0; i < tagValues.size(); i++){
			// Each delete listener holds its own tag value; because tags are unique, removing by
			// value deletes exactly that row.
			final String tagItem = tagValues.get(i);
			View childItem = LayoutInflater.from(getActivity()).inflate(R.layout.layout_usertag_item, null);
			TextView textView = (TextView)childItem.findViewById(R.id.tag_name);
			textView.setText(tagItem);
			
			TextView btnDelete = (TextView)childItem.findViewById(R.id.btn_delete_tag);
			btnDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tagValues.remove(tagItem);
					refreshAddItems();
				}
			});
			rootLayout.addView(childItem);
		}
		if(tagValues.size() > 0){
			btnSubmit.setVisibility(View.VISIBLE);
		}else{
			btnSubmit.setVisibility(View.INVISIBLE);
		}
	}
	
	private void requestUpdateProfile(){
		if(tagValues.size() == 0){
			UiUtils.showCrouton(getActivity(), R.string.tags_empty_hint, Style.ALERT);
			return;
		}
		// A career is required only on the login path; otherwise it is optional.
		if(TextUtils.isEmpty(career) && getArguments().getBoolean(KEY_FROM_LOGIN, false)){
			UiUtils.showCrouton(getActivity(), R.string.select_your_career, Style.ALERT);
			return;
		}
		// Joins the tags with commas and then drops the trailing one, e.g. ["a","b"] becomes
		// "a,b," and then "a,b".
		String specialtyInfos = "";
		for(int i = 0; i < tagValues.size(); i++){
			specialtyInfos += tagValues.get(i);
			specialtyInfos += ",";
		}
		if(specialtyInfos.endsWith(",")){
			specialtyInfos = specialtyInfos.substring(0, specialtyInfos.length() - 1);
		}
		
		Map<String,String> requestParams=new HashMap<String, String>();
		requestParams.put("member.token", UserProfileCache.getInstance().getToken());
		requestParams.put("member.user_id", userId);
		requestParams.put("member.specialty_info", specialtyInfos);
		// member.profession is left out when no career was chosen.
		if(!TextUtils.isEmpty(career))
			requestParams.put("member.profession", career);
		// Latitude and longitude are taken from MapLocationProxy at submit time and sent as
		// strings.
		requestParams.put("member.lat", String.valueOf(MapLocationProxy.getInstance().getGeoLat()));
		requestParams.put("member.lon", String.valueOf(MapLocationProxy.getInstance().getGeoLng()));
		
		requestHttpPost(Protocol.ProtocolService.USER_UPDATE_PROFILE, requestParams, null);
		// The progress indicator appears once the request has been issued.
		setProgressShown(true);
	}
	
	@Override
	protected void onHttpSuccess(Protocol.ProtocolService protocolType, String responseBody){
		super.onHttpSuccess(protocolType, responseBody);
		if(protocolType == Protocol.ProtocolService.USER_UPDATE_PROFILE){
			BaseResponseEntity response = new BaseResponseEntity();
			response.parseFromJson(responseBody, BaseResponseEntity.MEMBER_UPDATE);
			// Result 1 shows the success message and closes after it; any other result only shows
			// an error.
			if(response.result == 1){
				UiUtils.showCrouton(getActivity(), R.string.tags_add_success, Style.CONFIRM);
				finishAfterCrouton();
			}else{
				UiUtils.showCrouton(getActivity(), R.string.error_update_profile, Style.ALERT);
			}
		}
	}
}

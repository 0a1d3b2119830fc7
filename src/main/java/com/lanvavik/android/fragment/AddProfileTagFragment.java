/*
 * Collects tags of one kind, then appends them to the cached profile and posts a profile update.
 * The kind comes from the KEY_TAGS_TYPE argument. Adding trims the input, skips duplicates and
 * rebuilds the row list, and each row's delete button removes its tag and rebuilds again. Submit
 * stays visible only while tags exist. It joins them with commas, appends them to the matching
 * profile field, and sends credentials plus all three tag fields to USER_UPDATE_PROFILE; a result
 * of 1 shows success and closes.
 */
package com.lanvavik.android.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvavik.android.R;
import com.lanvavik.android.cache.UserProfileCache;
import com.lanvavik.android.network.Protocol;
import com.lanvavik.android.network.response.BaseResponseEntity;
import com.lanvavik.android.network.response.UserProfileEntity;
import com.lanvavik.android.tools.UiUtils;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * add profile tags. 1.special skill 2.hobby 3.career
 *
 */
public class AddProfileTagFragment extends BaseHttpFragment {

	// one of VAL_TYPE_JINENG (skill), VAL_TYPE_ZHIYE (career), VAL_TYPE_AIHAO (hobby)
	private int tagType;
	/**
	 * Keeps insertion order; the add handler rejects duplicates, so remove(tagItem) deletes that
	 * tag's only entry.
	 */
	private List<String> tagValues = new ArrayList<String>();
	private EditText tagEditText;
	private TextView btnSubmit;
	
	public final static String KEY_TAGS_TYPE="key_type";
	public final static int VAL_TYPE_JINENG=100;
	public final static int VAL_TYPE_ZHIYE=101;
	public final static int VAL_TYPE_AIHAO=102;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_add_profile_tag, null);
		// Kept in a field because the add button's handler reads and clears it.
		tagEditText=(EditText)view.findViewById(R.id.new_tag_edit);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Arguments must be set; a missing key reads as 0, which matches no type, so a submit
		// would change no field yet still post.
		tagType=getArguments().getInt(KEY_TAGS_TYPE);
		bindClickEvent();
	}

	private void bindClickEvent() {
		View view = getView();
		TextView btnAdd=(TextView)view.findViewById(R.id.btn_add);
		btnAdd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String value=tagEditText.getText().toString().trim();
				if(!TextUtils.isEmpty(value)){
					// A duplicate is silently dropped, but the input is still cleared and the list
					// redrawn.
					if(!tagValues.contains(value)){
						tagValues.add(value);
					}
					tagEditText.setText("");
					refreshAddItems();
				}else{
					UiUtils.showCrouton(getActivity(), R.string.tags_empty_hint, Style.ALERT);
				}
			}
		});
		btnSubmit=(TextView)view.findViewById(R.id.btn_submit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				requestUpdateProfile();
			}
		});
		// Hidden until the first tag is added; INVISIBLE keeps its space in the layout.
		btnSubmit.setVisibility(View.INVISIBLE);
	}
	
	private void refreshAddItems(){
		LinearLayout rootLayout=(LinearLayout)getView().findViewById(R.id.layout_add_results);
		// Every change rebuilds all rows from tagValues rather than patching one.
		rootLayout.removeAllViews();
		for(int i=0;i<tagValues.size();i++){
			// Captured by the delete listener, which removes by value and then rebuilds.
			final String tagItem=tagValues.get(i);
			View childItem=LayoutInflater.from(getActivity()).inflate(R.layout.layout_usertag_item, null);
			TextView textView=(TextView)childItem.findViewById(R.id.tag_name);
			textView.setText(tagItem);
			TextView btnDelete=(TextView)childItem.findViewById(R.id.btn_delete_tag);
			btnDelete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					tagValues.remove(tagItem);
					refreshAddItems();
				}
			});
			rootLayout.addView(childItem);
		}
		if(tagValues.size()>0){
			btnSubmit.setVisibility(View.VISIBLE);
		}else{
			btnSubmit.setVisibility(View.INVISIBLE);
		}
	}
	
	private void requestUpdateProfile(){
		// Submit is hidden while empty, so this guard only matters if it is triggered some other
		// way.
		if(tagValues.size()==0){
			UiUtils.showCrouton(getActivity(), R.string.tags_empty_hint, Style.ALERT);
			return;
		}
		// Join example: ["a","b"] builds "a,b," and the trailing comma is cut, giving "a,b".
		String addedTag="";
		for(int i=0;i<tagValues.size();i++){
			addedTag+=tagValues.get(i);
			addedTag+=",";
		}
		if(addedTag.endsWith(",")){
			addedTag=addedTag.substring(0,addedTag.length()-1);
		}
		
		// The profile must already be in the cache. Its fields are changed in place before the
		// request, so the cache holds the new tags even if the update fails.
		UserProfileEntity entity=UserProfileCache.getInstance().getUserProfile();
		if(tagType==VAL_TYPE_JINENG){
			// An existing "x" becomes "x,a,b"; a null or empty field becomes just "a,b".
			if(TextUtils.isEmpty(entity.specialty_info)){
				entity.specialty_info=addedTag;
			}else{
				entity.specialty_info+=",";
				entity.specialty_info+=addedTag;
			}
		}
		if(tagType==VAL_TYPE_AIHAO){
			if(TextUtils.isEmpty(entity.person_label)){
				entity.person_label=addedTag;
			}else{
				entity.person_label+=",";
				entity.person_label+=addedTag;
			}
		}
		if(tagType==VAL_TYPE_ZHIYE){
			if(TextUtils.isEmpty(entity.profession)){
				entity.profession=addedTag;
			}else{
				entity.profession+=",";
				entity.profession+=addedTag;
			}
		}
		
		String mobile=UserProfileCache.getInstance().getMobile();
		String pwd=UserProfileCache.getInstance().getPwd();
		String userId=UserProfileCache.getInstance().getUid();
		
		// All three tag fields go out on every update, not only the one edited.
		Map<String, String> requestParams = new HashMap<String, String>();

		requestParams.put("member.mobile",mobile );
		requestParams.put("member.password",pwd);				
		requestParams.put("member.token", UserProfileCache.getInstance().getToken());
		requestParams.put("member.user_id", userId);	
		requestParams.put("member.person_label", entity.person_label);
		requestParams.put("member.specialty_info", entity.specialty_info);
		requestParams.put("member.profession", entity.profession);
		
		requestHttpPost(Protocol.ProtocolService.USER_UPDATE_PROFILE, requestParams, null);
		setProgressShown(true);
	}

	@Override
	protected void onHttpSuccess(Protocol.ProtocolService protocolType, String responseBody) {
		super.onHttpSuccess(protocolType, responseBody);
		
		if(protocolType==Protocol.ProtocolService.USER_UPDATE_PROFILE){
			BaseResponseEntity entity=new BaseResponseEntity();
			entity.parseFromJson(responseBody,BaseResponseEntity.MEMBER_UPDATE);
			
			// Any result other than 1 is shown as an update error and the screen stays open.
			if(entity.result==1){
				UiUtils.showCrouton(getActivity(), R.string.tags_add_success, Style.CONFIRM);
				finishAfterCrouton();
			}else{
				UiUtils.showCrouton(getActivity(), R.string.error_update_profile, Style.ALERT);
			}
		}
	}
}

/*
 * Shows the signed-in user's own profile and lets them remove tags from it or open sub-screens to
 * edit it. requestNetwork fetches the profile by uid, onHttpSuccess parses it into
 * UserProfileCache, and updateProfile fills the views from that cache. The cache is the state
 * everything shares: tag deletions edit a cached comma-separated field, then requestUpdateProfile
 * posts the cached fields. The tag groups are redrawn from the cache only after the server answers
 * with result 1. Sub-screens run in GeneralSubActivity; on RESULT_OK the base-info screen triggers
 * a full reload and each tag screen triggers a redraw of its own group.
 */
package com.lanvavik.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvavik.android.R;
import com.lanvavik.android.cache.UserProfileCache;
import com.lanvavik.android.fragment.AddProfileTagFragment;
import com.lanvavik.android.fragment.EditBaseInfoFragment;
import com.lanvavik.android.network.Protocol;
import com.lanvavik.android.network.response.BaseResponseEntity;
import com.lanvavik.android.network.response.UserProfileEntity;
import com.lanvavik.android.tools.UiUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.HashMap;
import java.util.Map;

public class SelfProfileActivity extends BaseHttpActivity {
	
	/**
	 * Request codes for startActivityForResult; onActivityResult maps REQ_UPDATE to a server
	 * reload and each of the other three to a redraw of a single tag group.
	 */
	private static final int REQ_UPDATE = 10;  
	private static final int REQ_UPDATE_SKILL = 11;  //上传技能的Intent请求
	private static final int REQ_UPDATE_JOB = 12;
	private static final int REQ_UPDATE_HOBBY = 13;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_profile);
		setActionBarTitle(getString(R.string.title_self_profile));
		// Kept invisible so empty fields are not shown; updateProfile makes it visible only once a
		// GET_FRIEND_INFO response has parsed.
		findViewById(R.id.root_layout).setVisibility(View.INVISIBLE);
		requestNetwork();
		bindClickEvent();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result, such as backing out of the sub-screen, leaves both the screen and the
		// cache as they were.
		if(resultCode == Activity.RESULT_OK){
			if(requestCode == REQ_UPDATE) {
				// Base info is refetched from the server rather than read from the cache.
				requestNetwork();
			}
			if(requestCode == REQ_UPDATE_SKILL) {
				// Tag screens cause a redraw from the cached profile with no network request.
				updateSpecialtyInfo();
			}
			if(requestCode == REQ_UPDATE_JOB) {
				updateJobInfo();
			}
			if(requestCode == REQ_UPDATE_HOBBY) {
				updateHobbyInfo();
			}
		}
	}
	
	/**
	 * Each button opens GeneralSubActivity, which is told by class name which fragment to host;
	 * the request code picks what onActivityResult refreshes.
	 */
	private void bindClickEvent(){

		TextView btnEditBase = (TextView)findViewById(R.id.btn_edit_baseinfo);
		btnEditBase.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(mContext, GeneralSubActivity.class);
				intent.putExtra("key_class", EditBaseInfoFragment.class.getName());
				intent.putExtra("key_title", getString(R.string.title_update_profile));
				startActivityForResult(intent, REQ_UPDATE);
			}
		});
		
		TextView btnAddSkill = (TextView)findViewById(R.id.btn_add_skill);
		btnAddSkill.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toProfileAddTagsFragment(getString(R.string.prex_skill), AddProfileTagFragment.VAL_TYPE_JINENG, REQ_UPDATE_SKILL);
			}
		});
		
		TextView btnAddJob = (TextView)findViewById(R.id.btn_add_job);
		btnAddJob.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toProfileAddTagsFragment(getString(R.string.prex_job), AddProfileTagFragment.VAL_TYPE_ZHIYE, REQ_UPDATE_JOB);
			}
		});
		
		TextView btnAddHobby = (TextView)findViewById(R.id.btn_add_hobby);
		btnAddHobby.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toProfileAddTagsFragment(getString(R.string.prex_hobby), AddProfileTagFragment.VAL_TYPE_AIHAO, REQ_UPDATE_HOBBY);
			}
		});
	}
	
	/**
	 * Passes title, fragment class and tag type as extras; reqCode must be one of the tag codes so
	 * the matching group is redrawn when the screen returns RESULT_OK.
	 */
	private void toProfileAddTagsFragment(String title, int tagType, int reqCode){
		Intent intent = new Intent(mContext, GeneralSubActivity.class);
		intent.putExtra("key_title", title);
		intent.putExtra("key_class", AddProfileTagFragment.class.getName());
		intent.putExtra("key_type", tagType);
		startActivityForResult(intent, reqCode);
	}
	
	/**HTTP请求部分*/
	private void requestNetwork(){
		// The uid comes from the cache; the reply arrives in onHttpSuccess as GET_FRIEND_INFO.
		String userId = UserProfileCache.getInstance().getUid();
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("member.mobile", "10000000000");
		requestParams.put("member.nikename", "友约");
		requestParams.put("member.user_id", userId);
		requestHttpPost(Protocol.ProtocolService.GET_FRIEND_INFO, requestParams, null);
		setProgressShown(true);
	}
	
	/**
	 * Precondition: the cache holds a parsed profile, which onHttpSuccess sets just before calling
	 * this.
	 */
	private void updateProfile(){
		
		UserProfileEntity entity = UserProfileCache.getInstance().getUserProfile();
		
		findViewById(R.id.root_layout).setVisibility(View.VISIBLE);
		
		TextView textView = (TextView)findViewById(R.id.user_name);
		textView.setText(entity.nikename);
		
		textView = (TextView)findViewById(R.id.user_signature);
		// Clearing on empty stops text from an earlier load staying visible after a reload.
		if(TextUtils.isEmpty(entity.personallable)){
			textView.setText("");
		}else{
			textView.setText("签名: " + entity.personallable);
		}
		
		textView = (TextView)findViewById(R.id.user_sex);
		// Only 1 gives the first label; 0 or any other value gives the second.
		if(entity.gender == 1){
			textView.setText("男");
		}else{
			textView.setText("女");
		}
		
		textView = (TextView)findViewById(R.id.user_age);
		textView.setText(entity.age);
		
		textView = (TextView)findViewById(R.id.user_addr);
		textView.setText(entity.city);
		
		ImageView imageView = (ImageView)findViewById(R.id.user_head);
		String imgUrl = null;
		// imgUrl stays null when image_url is empty. A value starting with "http" (https included)
		// is used as is, and anything else is treated as a path on the default host, e.g.
		// "/u/1.jpg" becomes DEFAULT_IMAGE_HOST + "/u/1.jpg".
		if(!TextUtils.isEmpty(entity.image_url)){
			if(entity.image_url.startsWith("http")){
				imgUrl = entity.image_url;
			}else{
				imgUrl = Protocol.DEFAULT_IMAGE_HOST + entity.image_url;
			}
		}
		ImageLoader.getInstance()
		.displayImage(imgUrl, imageView, UserProfileCache.getInstance().getFemaleImgOptions());
		
		// The three tag groups are redrawn by the same methods used after edits and deletions.
		updateSpecialtyInfo();
		updateJobInfo();
		updateHobbyInfo();
	}
	
	/**
	 * Draws one row per comma-separated skill, each with a delete button; an empty field hides the
	 * skill section and returns early.
	 */
	private void updateSpecialtyInfo(){
		UserProfileEntity entity = UserProfileCache.getInstance().getUserProfile();
		if(TextUtils.isEmpty(entity.specialty_info)){
			findViewById(R.id.layout_skill_hint).setVisibility(View.GONE);
			return;
		}
		findViewById(R.id.layout_skill_hint).setVisibility(View.VISIBLE);
		String[] skills = entity.specialty_info.split(",");
		
		LinearLayout skillRootLayout = (LinearLayout) findViewById(R.id.layout_skill_groups);
		// Clearing first makes a redraw replace the rows rather than append to them.
		skillRootLayout.removeAllViews();
		for(int i=0;i<skills.length;i++){
			// Each listener captures its own row's text, so delete removes exactly the tag shown
			// on that row.
			final String itemSkill = skills[i];
			View view = LayoutInflater.from(this).inflate(
					R.layout.layout_usertag_item, null);
			TextView textView = (TextView) view.findViewById(R.id.tag_name);
			textView.setText(itemSkill);
			
			TextView btnDelete = (TextView) view.findViewById(R.id.btn_delete_tag);
			btnDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					requestDeleteSpecialtyInfo(itemSkill);
				}
			});
			skillRootLayout.addView(view);
		}
	}
	
	/**
	 * Same row-building pattern as the skill group, applied to the profession field.
	 */
	private void updateJobInfo(){
		UserProfileEntity entity = UserProfileCache.getInstance().getUserProfile();
		if(TextUtils.isEmpty(entity.profession)){
			findViewById(R.id.layout_job_hint).setVisibility(View.GONE);
			return;
		}
		findViewById(R.id.layout_job_hint).setVisibility(View.VISIBLE);
		String[] professions = entity.profession.split(",");
		
		LinearLayout jobRootLayout = (LinearLayout) findViewById(R.id.layout_job_groups);
		jobRootLayout.removeAllViews();
		for(int i=0;i<professions.length;i++){
			final String itemProfession = professions[i];
			View view = LayoutInflater.from(this).inflate(
					R.layout.layout_usertag_item, null);
			TextView textView = (TextView) view.findViewById(R.id.tag_name);
			textView.setText(itemProfession);
			
			TextView btnDelete = (TextView) view.findViewById(R.id.btn_delete_tag);
			btnDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					requestDeleteJobInfo(itemProfession);
				}
			});
			jobRootLayout.addView(view);
		}
	}
	
	/**
	 * Same row-building pattern, applied to person_label as the hobby group.
	 */
	private void updateHobbyInfo(){
		UserProfileEntity entity = UserProfileCache.getInstance().getUserProfile();
		if(TextUtils.isEmpty(entity.person_label)){
			findViewById(R.id.layout_hobby_hint).setVisibility(View.GONE);
			return;
		}
		findViewById(R.id.layout_hobby_hint).setVisibility(View.VISIBLE);
		String[] personLabels = entity.person_label.split(",");
		
		LinearLayout rootLayout = (LinearLayout) findViewById(R.id.layout_hobby_groups);
		rootLayout.removeAllViews();
		for(int i=0;i<personLabels.length;i++){
			final String item = personLabels[i];
			View view = LayoutInflater.from(this).inflate(
					R.layout.layout_usertag_item, null);
			TextView textView = (TextView) view.findViewById(R.id.tag_name);
			textView.setText(item);
			
			TextView btnDelete = (TextView) view.findViewById(R.id.btn_delete_tag);
			btnDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					requestDeleteHobbyInfo(item);
				}
			});
			rootLayout.addView(view);
		}
	}
	
	/**
	 * Rebuilds person_label without every entry equal to hobby, ignoring case, then posts the
	 * result. Example: "a,B,c" with "b" gives "a,c," and is trimmed to "a,c"; removing the last
	 * tag leaves "".
	 */
	private void requestDeleteHobbyInfo(String hobby){
		UserProfileEntity entity = UserProfileCache.getInstance().getUserProfile();
		String[] personLabels = entity.person_label.split(",");
		String updated = "";
		for(int i=0;i<personLabels.length;i++){
			if(personLabels[i].equalsIgnoreCase(hobby)){
				continue;
			}
			
			updated += personLabels[i];
			updated += ",";
		}
		// Each kept entry appends a comma, so exactly one trailing comma is cut; if nothing was
		// kept the string is empty and stays as it is.
		if(updated.endsWith(",")){
			updated = updated.substring(0, updated.length() - 1);
		}
		
		// The cache must be written before the request, because requestUpdateProfile reads all tag
		// fields from the cache.
		UserProfileCache.getInstance().getUserProfile().person_label = updated;
		requestUpdateProfile();
	}
	
	/**
	 * Same removal as for hobbies, applied to profession; matches are case-insensitive and every
	 * match is dropped.
	 */
	private void requestDeleteJobInfo(String job){
		UserProfileEntity entity = UserProfileCache.getInstance().getUserProfile();
		String[] jobs = entity.profession.split(",");
		String updated = "";
		for(int i=0;i<jobs.length;i++){
			if(jobs[i].equalsIgnoreCase(job)){
				continue;
			}
			
			updated += jobs[i];
			updated += ",";
		}
		if(updated.endsWith(",")){
			updated = updated.substring(0, updated.length() - 1);
		}
		
		UserProfileCache.getInstance().getUserProfile().profession = updated;
		requestUpdateProfile();
	}
	
	/**
	 * Same removal, applied to specialty_info.
	 */
	private void requestDeleteSpecialtyInfo(String specialty){
		UserProfileEntity entity = UserProfileCache.getInstance().getUserProfile();
		String[] specialtyInfos = entity.specialty_info.split(",");
		String updated = "";
		for(int i=0;i<specialtyInfos.length;i++){
			if(specialtyInfos[i].equalsIgnoreCase(specialty)){
				continue;
			}
			
			updated += specialtyInfos[i];
			updated += ",";
		}
		if(updated.endsWith(",")){
			updated = updated.substring(0, updated.length() - 1);
		}
		
		UserProfileCache.getInstance().getUserProfile().specialty_info = updated;
		requestUpdateProfile();
	}
	
	/**
	 * All three tag fields are sent together with the account fields, so one deletion also posts
	 * the current values of the other two groups. The outcome is handled in onHttpSuccess under
	 * USER_UPDATE_PROFILE.
	 */
	private void requestUpdateProfile(){
		String mobile = UserProfileCache.getInstance().getMobile();
		String pwd = UserProfileCache.getInstance().getPwd();
		String userId = UserProfileCache.getInstance().getUid();
		UserProfileEntity entity = UserProfileCache.getInstance().getUserProfile();
		
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("member.mobile", mobile);
		requestParams.put("member.password", pwd);
		requestParams.put("member.token", UserProfileCache.getInstance().getToken());
		requestParams.put("member.user_id", userId);
		requestParams.put("member.person_label", entity.person_label);
		requestParams.put("member.specialty_info", entity.specialty_info);
		requestParams.put("member.profession", entity.profession);
		requestHttpPost(Protocol.ProtocolService.USER_UPDATE_PROFILE, requestParams, null);
	}
	
	@Override
	protected void onHttpSuccess(Protocol.ProtocolService protocolType, String responseBody) {
		super.onHttpSuccess(protocolType, responseBody);
		// A result of 1 redraws all three groups from the already-edited cache. Any other result
		// only shows an alert, and the cache keeps the edited value.
		if(protocolType == Protocol.ProtocolService.USER_UPDATE_PROFILE){
			BaseResponseEntity entity = new BaseResponseEntity();
			entity.parseFromJson(responseBody, BaseResponseEntity.MEMBER_UPDATE);
			if(entity.result == 1){
				updateHobbyInfo();
				updateJobInfo();
				updateSpecialtyInfo();
			}else{
				UiUtils.showCrouton(this, R.string.error_update_profile, Style.ALERT);
			}
		}else if(protocolType == Protocol.ProtocolService.GET_FRIEND_INFO){
			// A fresh entity is parsed, so a failed parse leaves the cached profile and the screen
			// untouched.
			UserProfileEntity entity = new UserProfileEntity();
			if(entity.parseFromJson(responseBody)){
				UserProfileCache.getInstance().setUserProfile(entity);
				updateProfile();
			}else{
				UiUtils.showCrouton(this, R.string.failed_load_profile, Style.ALERT);
			}
		}
	}
}

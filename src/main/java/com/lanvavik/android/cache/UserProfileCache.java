/*
 * Holds the signed-in user's data for the process in one lazily created instance. The constructor
 * loads uid, nickname, image URL and chat token from PreferenceSettings with "" as default.
 * Password, mobile and the full profile stay null until their setters run, and no setter writes
 * back to preferences. Image-loader display options are built on first request and reused. A
 * friend list is kept converted to RongIMClient.UserInfo entries.
 */
package com.lanvavik.android.cache;

import android.content.Context;

import com.lanvavik.android.CCTXPriApplication;
import com.lanvavik.android.R;
import com.lanvavik.android.network.Protocol;
import com.lanvavik.android.network.data.MyFriendsItem;
import com.lanvavik.android.network.response.OpinionsEntity;
import com.lanvavik.android.network.response.UserProfileEntity;
import com.lanvavik.android.tools.D;
import com.lanvavik.android.tools.PreferenceSettings;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import io.rong.imlib.RongIMClient;

import java.util.ArrayList;
import java.util.List;

public class UserProfileCache {

	private static UserProfileCache instance=null;
	
	private String uid;
	private String nikename;
	private String imageUrl;
	private String pwd;
	private String mobile;
	private String token;
	
	/**
	 * Null until setUserProfile runs; AddProfileTagFragment edits this object's fields in place.
	 */
	private UserProfileEntity userProfile;
	
	/**
	 * Each of the three option sets is built on the first call to its getter and reused
	 * afterwards.
	 */
	private DisplayImageOptions maleImgOptions;
	private DisplayImageOptions femaleImgOptions;
	private DisplayImageOptions actionBgImgOptions;
	
	private OpinionsEntity.UserOpinionItem currentOpinion;
	
	/**
	 * Created on first use by getRongCloudFriends or updateMyFriends and never reset to null
	 * afterwards.
	 */
	private List<RongIMClient.UserInfo>  rongCloudFriends;

	public static UserProfileCache getInstance(){
		if(instance==null){
			instance=new UserProfileCache();
		}
		
		return instance;
	}
	
	private UserProfileCache(){
		Context context=CCTXPriApplication.getContext();
		// Each field falls back to "" when the preference is absent, so these four start non-null.
		uid=PreferenceSettings.getSettingString(context,  PreferenceSettings.SettingsField.USER_ID, "");
		nikename=PreferenceSettings.getSettingString(context, PreferenceSettings.SettingsField.USER_NAME, "");
		imageUrl=PreferenceSettings.getSettingString(context, PreferenceSettings.SettingsField.IMAGE_URL,"");
		token = PreferenceSettings.getSettingString(context, PreferenceSettings.SettingsField.CHAT_TOKEN,"");
	}
	
	public DisplayImageOptions getMaleImgOptions(){
		if(maleImgOptions==null){
			// One avatar drawable covers loading, empty URI and failure; corners are rounded with
			// radius 5, and results are cached on disk and in memory.
			maleImgOptions=new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default_male)
		        	
		        	.showImageForEmptyUri(R.drawable.default_male)
		        	.showImageOnFail(R.drawable.default_male)
		        	.displayer(new RoundedBitmapDisplayer(5)) 
		        	.cacheOnDisk(true).cacheInMemory(true)
		        	.build();
		}
		
		return maleImgOptions;
	}
	
	public DisplayImageOptions getFemaleImgOptions(){
		if(femaleImgOptions==null){
			femaleImgOptions=new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.default_female)
		        	
		        	.showImageForEmptyUri(R.drawable.default_female)
		        	.showImageOnFail(R.drawable.default_female)
		        	.displayer(new RoundedBitmapDisplayer(5)) 
		        	.cacheOnDisk(true).cacheInMemory(true)
		        	.build();
		}
		return femaleImgOptions;
	}
	
	public DisplayImageOptions getActionBgImgOptions(){
		if(actionBgImgOptions==null){
			// Unlike the avatar options, an empty URI shows default_action_bg while loading and
			// failure show action_default, and no rounded displayer is set.
			actionBgImgOptions=new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.action_default)
		        	.showImageForEmptyUri(R.drawable.default_action_bg)
		        	.showImageOnFail(R.drawable.action_default)
		        	.cacheOnDisk(true).cacheInMemory(true)
		        	.build();
		}
		return actionBgImgOptions;
	}
	
	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getNikename() {
		return nikename;
	}

	public void setNikename(String nikename) {
		this.nikename = nikename;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	
	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public UserProfileEntity getUserProfile() {
		return userProfile;
	}

	public void setUserProfile(UserProfileEntity userProfile) {
		this.userProfile = userProfile;
	}
	
	
	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public List<RongIMClient.UserInfo> getRongCloudFriends() {
		// Returns the same list object that updateMyFriends refills, so a caller holding it sees
		// later updates.
		if(rongCloudFriends==null){
			rongCloudFriends=new ArrayList<RongIMClient.UserInfo>();
		}
		return rongCloudFriends;
	}

	public void updateMyFriends(List<MyFriendsItem> friends){
		// A null argument leaves the current list untouched, while an empty list clears it.
		if(friends!=null){
			D.loge("cache my friends,count:"+friends.size());
		
			if(rongCloudFriends==null){
				rongCloudFriends=new ArrayList<RongIMClient.UserInfo>();
			}
			// Cleared first so the list holds only the latest friends, not an accumulation.
			rongCloudFriends.clear();
			
			for(MyFriendsItem friend:friends){
				String imageUrl=friend.image_url;
				// Relative paths get the default host prefixed, e.g. "a.jpg" becomes
				// DEFAULT_IMAGE_HOST + "a.jpg". Anything starting with "http", https included, is
				// kept as is, and so is a null one.
				if(imageUrl!=null && !imageUrl.startsWith("http")){
					imageUrl=Protocol.DEFAULT_IMAGE_HOST+imageUrl;
				}
				// The numeric user id is turned into text, e.g. 42 becomes "42".
				RongIMClient.UserInfo userInfo=new RongIMClient.UserInfo(String.valueOf(friend.user_id),
						friend.nikename, imageUrl);
				rongCloudFriends.add(userInfo);
			}
		}
			
	}
	
	public OpinionsEntity.UserOpinionItem getCurrentOpinion() {
		return currentOpinion;
	}

	public void setCurrentOpinion(OpinionsEntity.UserOpinionItem currentOpinion) {
		this.currentOpinion = currentOpinion;
	}
}

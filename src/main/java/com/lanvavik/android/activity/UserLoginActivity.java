/*
 * Signs a user in against the app server, either with mobile and password or through QQ or Weibo
 * authorization, then caches the session and opens the main screen. The password path posts
 * USER_LOGIN, and onHttpSuccess either finishes the login or first sends the user to a specialty
 * form whose OK result finishes it in onActivityResult. The third-party paths authorize, fetch the
 * profile, post USER_REGIST with the platform user id as mobile and its token as password, then
 * log in with that same pair. The fields loginEntity, reg_type, the id and token pairs and
 * qqProfileEntity carry data between these asynchronous callbacks.
 */
package com.lanvavik.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;

import com.lanvavik.android.CCTXPriApplication;
import com.lanvavik.android.R;
import com.lanvavik.android.cache.UserProfileCache;
import com.lanvavik.android.fragment.UpdateSpecialtyFragment;
import com.lanvavik.android.network.AsyncHttpWraper;
import com.lanvavik.android.network.Protocol.ProtocolService;
import com.lanvavik.android.network.response.BaseResponseEntity;
import com.lanvavik.android.network.response.QQProfileEntity;
import com.lanvavik.android.network.response.UserLoginEntity;
import com.lanvavik.android.network.response.WeiboProfileEntity;
import com.lanvavik.android.tools.D;
import com.lanvavik.android.tools.MapLocationProxy;
import com.lanvavik.android.tools.PreferenceSettings;
import com.lanvavik.android.tools.SystemInfo;
import com.lanvavik.android.tools.UiUtils;
import com.lanvavik.android.weibo.AccessTokenKeeper;
import com.loopj.android.http.TextHttpResponseHandler;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

import de.greenrobot.event.EventBus;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

public class UserLoginActivity extends BaseHttpActivity {
	public static final String EVENT_LOGIN_OK = "login_ok";
	public static final String QQ_APPID = "YOUR_QQ_APP_ID";
	EditText userNameEditor;

	private String userName;
	private String userPwd;
	private String qqId;
	private String qqToken;
	private String weiboId;
	private String weiboToken;
	private UserLoginEntity loginEntity;
	/**
	 * Request code for the specialty form, checked in onActivityResult.
	 */
	private int REQ_UPDATE_SPECIALTY_INFO = 101;
	private static final int REG_TYPE_QQ = 10;
	private static final int REG_TYPE_WEIBO = 11;
	/**
	 * Chooses which credential pair onHttpSuccess uses after registration. Every value except
	 * REG_TYPE_WEIBO, including the unset 0, selects the QQ pair.
	 */
	private int reg_type;
	/**
	 * Set only by the QQ flow. When it is non-null, updateUserGPS also sends the nickname, avatar,
	 * gender and city.
	 */
	private QQProfileEntity qqProfileEntity;
	private static final String KEY_LOGIN_ENTITY = "login_entity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_login);
		// Cancelled is the default result, so leaving the screen any other way than a finished
		// login reports cancellation.
		setResult(Activity.RESULT_CANCELED);
		if (savedInstanceState != null) {
			// Restored so that onActivityResult can still read the login response if the activity
			// was recreated while the specialty form was open.
			loginEntity = (UserLoginEntity) savedInstanceState.getSerializable(KEY_LOGIN_ENTITY);
		}
		userNameEditor = (EditText) findViewById(R.id.user_name);

		// Prefills the mobile number saved by the last manual login attempt.
		String cachedMobile = PreferenceSettings.getSettingString(mContext,
				PreferenceSettings.SettingsField.USER_MOBILE, null);
		if (!TextUtils.isEmpty(cachedMobile)) {
			userNameEditor.setText(cachedMobile);
			userNameEditor.setSelection(cachedMobile.length());
		}

		// Starting location early gives updateUserGPS coordinates to send once the login succeeds.
		MapLocationProxy.getInstance().startLocation(mContext);
		bindClickEvent();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(KEY_LOGIN_ENTITY, loginEntity);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Completes the same caching as a direct login in onHttpSuccess, but only after the
		// specialty form returns OK. The location update is not sent here.
		if (requestCode == REQ_UPDATE_SPECIALTY_INFO
				&& resultCode == Activity.RESULT_OK) {
			UserProfileCache.getInstance().setUid(
					String.valueOf(loginEntity.user_id));
			UserProfileCache.getInstance().setNikename(loginEntity.nikename);
			UserProfileCache.getInstance().setImageUrl(loginEntity.image_url);
			UserProfileCache.getInstance().setToken(loginEntity.token);
			PreferenceSettings.setSettingString(mContext,
					PreferenceSettings.SettingsField.USER_ID,
					String.valueOf(loginEntity.user_id));
			PreferenceSettings.setSettingString(mContext,
					PreferenceSettings.SettingsField.USER_NAME,
					loginEntity.nikename);
			PreferenceSettings.setSettingString(mContext,
					PreferenceSettings.SettingsField.IMAGE_URL,
					loginEntity.image_url);
			CCTXPriApplication.getApplication().requestUserToken();
			EventBus.getDefault().post(EVENT_LOGIN_OK);
			setResult(RESULT_OK);
			UiUtils.startActivity(this, new Intent(mContext, YouKongMainActivity.class));
			finish();
		}
	}

	private void bindClickEvent() {
		TextView btnLogin = (TextView) this.findViewById(R.id.btn_login);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The request reads both inputs before the keyboard is hidden.
				requestUserLogin();
				SystemInfo.hideIME(v);
			}
		});

		TextView btnRegist = (TextView) this.findViewById(R.id.btn_user_regist);
		btnRegist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, UserRegistActivity.class);
				UiUtils.startActivity(UserLoginActivity.this, intent);
				// The registration screen replaces this one, while the forgot-password screen
				// below is opened on top of it.
				finish();
			}
		});

		TextView btnFindPwd = (TextView) this.findViewById(R.id.btn_forgot_pwd);
		btnFindPwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, FindMyPwdActivity.class);
				UiUtils.startActivity(UserLoginActivity.this, intent);
			}
		});
		
		this.findViewById(R.id.btn_qq_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The platform is kept in a field because getQQUserInfo reuses it after
				// authorization completes. Errors are only logged and cancellation does nothing.
				qq = ShareSDK.getPlatform(mContext, QQ.NAME);
				qq.setPlatformActionListener(new PlatformActionListener() {
					@Override
					public void onError(Platform platform, int i, Throwable throwable) {
						D.loge("onError:" + platform.toString() + ",error:" + throwable.getLocalizedMessage());
					}

					@Override
					public void onComplete(Platform platform, int i, HashMap<String, Object> info) {
						getQQUserInfo();
					}

					@Override
					public void onCancel(Platform platform, int i) {

					}
				});
				qq.authorize();
			}
		});
		
		
		this.findViewById(R.id.btn_weibo_login).setOnClickListener(new View.OnClickListener() {
			private AuthInfo mAuthInfo;
			private SsoHandler mSsoHandler; 
			@Override
			public void onClick(View v) {
				// App key, redirect URL and requested permission scopes for Weibo authorization.
				// The result arrives in AuthListener.
				mAuthInfo = new AuthInfo(UserLoginActivity.this, "YOUR_WEIBO_APP_KEY",
						"https://api.weibo.com/oauth2/default.html",
						"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
				mSsoHandler = new SsoHandler(UserLoginActivity.this, mAuthInfo);
				mSsoHandler.authorize(new AuthListener());
			}
		});
				
	}
	
	/**
	 * Assigned when the QQ button is clicked, and getQQUserInfo depends on that click having
	 * happened first.
	 */
	Platform qq;	
	/**
	 * Replaces the authorization listener with a profile listener, then asks QQ for the authorized
	 * user's own profile. The completion reads the token and user id from the platform's stored
	 * data and copies four profile fields.
	 */
	public void getQQUserInfo() {
		qq.setPlatformActionListener(new PlatformActionListener() {
			@Override
			public void onError(Platform platform, int i, Throwable throwable) {

			}

			@Override
			public void onComplete(Platform platform, int i,
					HashMap<String, Object> hashMap) {
				D.loge("onComplete:" + hashMap.toString());
				qqToken = platform.getDb().getToken();
				qqId = platform.getDb().getUserId();
				qqProfileEntity = new QQProfileEntity();
				qqProfileEntity.figureurl_qq_2 = hashMap.get("figureurl_qq_2")
						.toString();
				qqProfileEntity.gender = hashMap.get("gender").toString();
				qqProfileEntity.nickname = hashMap.get("nickname").toString();
				qqProfileEntity.province = hashMap.get("province").toString();
				D.loge("onComplete: qqId" + qqId);
				// The platform callback may run off the main thread, and registration updates the
				// progress UI.
				UserLoginActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						registFromQQEntity(qqProfileEntity);
					}
				});
			}

			@Override
			public void onCancel(Platform platform, int i) {

			}
		});
		qq.showUser(null);
	}

	/**
	 * Empty-name is checked before empty-password, so at most one alert shows. The mobile number
	 * is saved before any response arrives, so even a failed attempt prefills it next time.
	 */
	private void requestUserLogin() {
		EditText passwordEditor = (EditText) findViewById(R.id.user_password);
		userName = userNameEditor.getText().toString().trim();
		userPwd = passwordEditor.getText().toString().trim();
		if (TextUtils.isEmpty(userName)) {
			UiUtils.showCrouton(this, R.string.user_name_empty_hint,
					Style.ALERT);
		} else if (TextUtils.isEmpty(userPwd)) {
			UiUtils.showCrouton(this, R.string.pass_word_empty_hint,
					Style.ALERT);
		} else {
			Map<String, String> requestParams = new HashMap<String, String>();
			requestParams.put("member.mobile", userName);
			requestParams.put("member.password", userPwd);
			requestParams.put("member.token", "member.token=abc123");
			this.requestHttpPost(ProtocolService.USER_LOGIN, requestParams,
					UserLoginEntity.class);
			PreferenceSettings.setSettingString(mContext,
					PreferenceSettings.SettingsField.USER_MOBILE, userName);			
			setProgressShown(true);
		}
	}

	/**
	 * Posts the session token, uid and current coordinates, plus QQ profile fields when present.
	 * Passing null for the response class means no result is parsed, and progress is hidden right
	 * away without waiting for the reply.
	 */
	private void updateUserGPS(String uid) {
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("member.token", loginEntity.token);
		requestParams.put("member.user_id", uid);

		if (qqProfileEntity != null) {
			requestParams.put("member.nikename", qqProfileEntity.nickname);
			requestParams.put("member.image_url", qqProfileEntity.figureurl_qq_2);
			// Gender "男" maps to "1"; anything else, including empty, maps to "2".
			if (!TextUtils.isEmpty(qqProfileEntity.gender) && qqProfileEntity.gender.equalsIgnoreCase("男")){
				requestParams.put("member.gender", "1");
			}else{
				requestParams.put("member.gender", "2");
			}
			if (!TextUtils.isEmpty(qqProfileEntity.province)){
				requestParams.put("member.city", qqProfileEntity.province);
			}
		}
		requestParams.put("member.lat",
				String.valueOf(MapLocationProxy.getInstance().getGeoLat()));
		requestParams.put("member.lon",
				String.valueOf(MapLocationProxy.getInstance().getGeoLng()));
		this.requestHttpPost(ProtocolService.USER_UPDATE_PROFILE,
				requestParams, null);
		setProgressShown(false);
	}

	/**
	 * Only USER_LOGIN and USER_REGIST responses are handled here.
	 */
	@Override
	protected void onHttpSuccess(ProtocolService urlType, String responseBody) {
		super.onHttpSuccess(urlType, responseBody);
		if (urlType == ProtocolService.USER_LOGIN) {
			loginEntity = new UserLoginEntity();
			// A first lightweight parse reads result; only when it is 1 is the full entity parsed
			// through parseObjFromJson.
			loginEntity.parseFromJson(responseBody);
			if (loginEntity.result == 1) {
				loginEntity = (UserLoginEntity) this.parseObjFromJson(responseBody,
						UserLoginEntity.class);
				// A login whose specialty_info is filled in is complete and is cached now.
				// Otherwise the user is sent to the specialty form.
				if (loginEntity != null
						&& !TextUtils.isEmpty(loginEntity.specialty_info)) {
					// 更新一下用户最后一次登录的位置
					updateUserGPS(String.valueOf(loginEntity.user_id));
					UserProfileCache.getInstance().setUid(
							String.valueOf(loginEntity.user_id));
					UserProfileCache.getInstance().setNikename(
							loginEntity.nikename);
					UserProfileCache.getInstance().setImageUrl(
							loginEntity.image_url);
					UserProfileCache.getInstance().setToken(loginEntity.token);
					PreferenceSettings.setSettingString(mContext,
							PreferenceSettings.SettingsField.USER_ID,
							String.valueOf(loginEntity.user_id));
					PreferenceSettings.setSettingString(mContext,
							PreferenceSettings.SettingsField.USER_NAME,
							loginEntity.nikename);
					PreferenceSettings.setSettingString(mContext,
							PreferenceSettings.SettingsField.IMAGE_URL,
							loginEntity.image_url);
					CCTXPriApplication.getApplication().requestUserToken();
					EventBus.getDefault().post(EVENT_LOGIN_OK);
					Intent intent = new Intent(mContext,
							YouKongMainActivity.class);
					UiUtils.startActivity(this, intent);
					finish();
				} else {
					// Only the token is cached here. The uid, name and image are stored in
					// onActivityResult once the form returns OK.
					UserProfileCache.getInstance().setToken(loginEntity.token);
					Intent intent = new Intent(mContext,
							GeneralSubActivity.class);
					// GeneralSubActivity is given a title, the fragment class to host, the user id
					// and a from_login flag.
					intent.putExtra("key_title",
							this.getString(R.string.title_update_specialty));
					intent.putExtra("key_class",
							UpdateSpecialtyFragment.class.getName());
					intent.putExtra("key_userid",
							String.valueOf(loginEntity.user_id));
					intent.putExtra("from_login", true);
					startActivityForResult(intent,
							REQ_UPDATE_SPECIALTY_INFO);

				}
			} else {
				UiUtils.showCrouton(this, R.string.error_user_login,
						Style.ALERT);
			}
		}
		// The registration response is parsed, but the follow-up login runs in every case, with
		// the pair picked by reg_type.
		if (urlType == ProtocolService.USER_REGIST){
			BaseResponseEntity entity = new BaseResponseEntity();
			entity.parseFromJson(responseBody, BaseResponseEntity.MEMBER_ADDUSER);
			if (reg_type == REG_TYPE_WEIBO){
				loginWithAccount(weiboId, weiboToken);
			}else{
				loginWithAccount(qqId, qqToken);
			}
		}
	}

	/**
	 * reg_type is set before the request goes out so that the registration response logs in with
	 * the QQ id and token.
	 */
	private void registFromQQEntity(QQProfileEntity qqEntity) {
		reg_type = REG_TYPE_QQ;
		this.qqProfileEntity = qqEntity;
		Map<String, String> requestParams = new HashMap<String, String>();
		//因为qq只能得到openid，作为手机号来注册，app端需要手机号，此处忽略吧！  qq登陆之后不能查看手机号。
		requestParams.put("member.mobile", qqId);
		requestParams.put("member.password", qqToken);
		requestParams.put("member.nikename", qqEntity.nickname);
		requestParams.put("member.image_url", qqEntity.figureurl_qq_2);
		if (!TextUtils.isEmpty(qqEntity.gender) && qqEntity.gender.equalsIgnoreCase("男")){
			requestParams.put("member.gender", "1");
		}else{
			requestParams.put("member.gender", "2");
		}
		if (!TextUtils.isEmpty(qqEntity.province)){
			requestParams.put("member.city", qqEntity.province);
		}	
		requestParams.put("member.token", "member.token=abc123");
		this.requestHttpPost(ProtocolService.USER_REGIST,
				requestParams, null);
		setProgressShown(true);	
	}
	/**
	 * A valid session is saved, and the access_token and uid from the bundle drive the profile
	 * fetch. An invalid session only logs the returned code, and cancel or error only log.
	 */
	class AuthListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			// 从 Bundle 中解析 Token
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			if (mAccessToken.isSessionValid()) {
				// 保存 Token 到 SharedPreferences
				AccessTokenKeeper.writeAccessToken(UserLoginActivity.this, mAccessToken);
				weiboToken = values.getString("access_token");
				weiboId = values.getString("uid"); 
				getUserWeiBoInfo(weiboToken, weiboId);
			} else {
				// 授权未成功，记录返回的 code
				String code = values.getString("code");
				D.loge("Obtained the code:" + code);
			}
		}

		@Override
		public void onCancel() {
			D.loge("oauth canced...");
		}

		@Override
		public void onWeiboException(WeiboException e) {
			D.loge("oauth exception...");
		}

		/** 认证后得到的 AccessToken */
		private Oauth2AccessToken mAccessToken;
	}

	/**
	 * Mirrors the QQ registration using Weibo fields, where gender "m" maps to "1" and anything
	 * else to "2". qqProfileEntity is left as it was.
	 */
	private void registFromWeiboEntity(WeiboProfileEntity weiboEntity) {
		reg_type = REG_TYPE_WEIBO;
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("member.mobile", weiboId);
		requestParams.put("member.password", weiboToken);
		requestParams.put("member.nikename", weiboEntity.name);
		requestParams.put("member.image_url", weiboEntity.profile_image_url);
		if (!TextUtils.isEmpty(weiboEntity.gender) && weiboEntity.gender.equalsIgnoreCase("m")){
			requestParams.put("member.gender", "1");
		}else{
			requestParams.put("member.gender", "2");
		}
		if (!TextUtils.isEmpty(weiboEntity.location)){
			requestParams.put("member.city", weiboEntity.location);
		}	
		requestParams.put("member.token", "member.token=abc123");
		this.requestHttpPost(ProtocolService.USER_REGIST,
				requestParams, null);	
		setProgressShown(true);	
	}

	/**
	 * Stores the pair in the login fields and posts the same request as a manual login. Unlike a
	 * manual login, it does not save the mobile number to preferences.
	 */
	private void loginWithAccount(String acctId, String token) {
		userName = acctId;
		userPwd = token;
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("member.mobile", acctId);
		requestParams.put("member.password", token);
		requestParams.put("member.token", "member.token=abc123");
		this.requestHttpPost(ProtocolService.USER_LOGIN, requestParams,
				UserLoginEntity.class);	
		setProgressShown(true);
	}

	/**
	 * Fetches the Weibo user profile with the token and uid as query parameters. Progress is shown
	 * while the request runs. Both failure callbacks hide it, and a successful parse keeps it
	 * visible into registration.
	 */
	private void getUserWeiBoInfo(String token, String uid) {
		String url = getString(R.string.weibo_api_host) + "/2/users/show.json?access_token="
				+ token + "&uid=" + uid;
		TextHttpResponseHandler responseHandler = new TextHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable throwable) {
				super.onFailure(statusCode, headers, errorResponse, throwable);
				setProgressShown(false);
			}

			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				super.onProgress(bytesWritten, totalSize);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseBody) {
				D.loge(responseBody);
				setProgressShown(true);
				WeiboProfileEntity weiboEntity = (WeiboProfileEntity) UserLoginActivity.this
						.parseObjFromJson(responseBody,
								WeiboProfileEntity.class);
				if (weiboEntity != null) {
					registFromWeiboEntity(weiboEntity);
				} else {
					// A body that does not parse as a profile ends the flow with a login error
					// alert.
					setProgressShown(false);
					UiUtils.showCrouton(UserLoginActivity.this, R.string.error_user_login, Style.ALERT);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String errorResponse, Throwable throwable) {
				setProgressShown(false);
			}
		};
		AsyncHttpWraper.requestHttpGet(url, responseHandler);
		setProgressShown(true);
	}

}

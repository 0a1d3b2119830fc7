/*
 * Shows a full-screen splash, starts location updates, and after a delay routes the user onward
 * through a Handler message. The first launch ever goes to the guide screen. Later launches go to
 * login when no user id is stored, or to the main screen otherwise. Whichever screen it opens, the
 * splash then finishes itself.
 */
package com.lanvavik.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.lanvavik.android.R;
import com.lanvavik.android.tools.MapLocationProxy;
import com.lanvavik.android.tools.PreferenceSettings;
import com.lanvavik.android.tools.UiUtils;

public class SplashActivity extends BaseActivity {
	
	private static final int MSG_STOP_SPLASH = 1;

    protected boolean _active = true;
    /**
     * Delay in milliseconds before MSG_STOP_SPLASH is handled.
     */
    protected int _splashTime = 1000;
    
    private Handler mHandler;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_splash);
		
		bindHandler();
		// The handler must be bound before the message is posted, because mHandler is null until
		// bindHandler runs.
		mHandler.sendEmptyMessageDelayed(MSG_STOP_SPLASH, _splashTime);
		//start location
		MapLocationProxy.getInstance().startLocation(mContext);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops a pending message so leaving the splash early does not open another screen after
		// it is destroyed.
		mHandler.removeMessages(MSG_STOP_SPLASH);
	}
	
	private void bindHandler(){
		mHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				if(msg.what == MSG_STOP_SPLASH){
					// Defaults to true, so a missing setting counts as the first start.
					boolean isFirstStart = PreferenceSettings.getSettingBoolean(mContext,
							PreferenceSettings.SettingsField.FIRST_START, true);
					if(isFirstStart){
						// The flag is cleared before navigating, so the guide screen shows only
						// once.
						PreferenceSettings.setSettingBoolean(mContext,
								PreferenceSettings.SettingsField.FIRST_START, false);
						//首次启动进入引导页
						Intent intent = new Intent(SplashActivity.this,
								StartActivity.class);
						UiUtils.startActivity(SplashActivity.this, intent);
						finish();
					}else{
						String uid = PreferenceSettings.getSettingString(mContext, 
								PreferenceSettings.SettingsField.USER_ID, null);
						// A null or empty stored uid both count as signed out.
						if(TextUtils.isEmpty(uid)){
							Intent intent = new Intent(SplashActivity.this,
									UserLoginActivity.class);
							UiUtils.startActivity(SplashActivity.this, intent);
							finish();
						}else{
							Intent intent = new Intent(SplashActivity.this,
									YouKongMainActivity.class);
							UiUtils.startActivity(SplashActivity.this, intent);
							finish();
						}
					}
				}
				super.handleMessage(msg);
			}
			
		};
	}

}

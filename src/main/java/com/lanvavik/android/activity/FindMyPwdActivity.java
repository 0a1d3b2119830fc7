/*
 * Lets a user reset a password by phone: the screen makes a four-digit code itself, asks the
 * server to text it to the typed number, then checks what the user types against that stored code
 * before posting the new password. capCode and capMobile hold the last code and the number it went
 * to; both are first filled from saved settings in onCreate and replaced on every send. A
 * successful send starts a countdown run by mHandler that keeps the get-code button disabled until
 * it reaches RESEND_DELAY_TIMER. Server replies to both requests return through onHttpSuccess,
 * told apart by their service type.
 */
package com.lanvavik.android.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvavik.android.R;
import com.lanvavik.android.network.Protocol;
import com.lanvavik.android.network.response.BaseResponseEntity;
import com.lanvavik.android.tools.PreferenceSettings;
import com.lanvavik.android.tools.SystemInfo;
import com.lanvavik.android.tools.UiUtils;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class FindMyPwdActivity extends BaseHttpActivity {

	private Handler mHandler;
	private static final int MSG_TIMER_TICK = 100;
	private static final int RESEND_DELAY_TIMER = 60;
	
	private EditText mobileEditText;
	private TextView btnGetCode;
	String capCode  = "";
	/** The number that capCode was sent to. */
	String capMobile;
	
	/**
	 * Tick counter for the resend countdown; it is reset to 1 on each successful send and raised
	 * by one per tick until it equals RESEND_DELAY_TIMER.
	 */
	private int waitTickCount = 1;
	String mobile;
	String password;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_password);
		setActionBarTitle(getString(R.string.forgot_password));
		
		mobileEditText = (EditText)findViewById(R.id.regist_mobile);
		String phoneNumber = PreferenceSettings.getSettingString(mContext, PreferenceSettings.SettingsField.USER_MOBILE, "");
		if(!TextUtils.isEmpty(phoneNumber))
		{
			mobileEditText.setText(phoneNumber);
			mobileEditText.setSelection(phoneNumber.length());
		}
		
		// Restores the last code so a reset can still be checked after the screen is reopened;
		// capMobile is set to the saved phone number, so the restored code matches only that
		// number.
		capCode = PreferenceSettings.getSettingString(mContext, PreferenceSettings.SettingsField.USER_CAPCHA, "");
		capMobile = phoneNumber;
		bindHandler();
		bindClickEvent();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops any pending tick so the countdown stops updating the button once the activity is
		// gone.
		mHandler.removeMessages(MSG_TIMER_TICK);
	}

	private void bindHandler()
	{
	   mHandler = new Handler() {
		// 虚方法，接受消息
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
	
				switch (msg.what) {
				case MSG_TIMER_TICK:
					waitTickCount++;
					// Worked trace: the first tick arrives at once with the counter at 1, making
					// it 2 and showing 58; each later tick comes one second after the last, so the
					// button shows 1 at count 59 and is enabled on the next tick, about 58 seconds
					// after the send.
					if (waitTickCount == RESEND_DELAY_TIMER ) {
						btnGetCode.setClickable(true);
						btnGetCode.setAlpha(1);
						btnGetCode.setText(R.string.str_get_capcode);
					} else {
						btnGetCode.setText(String.format("%d秒后重发", RESEND_DELAY_TIMER - waitTickCount));
						// Each tick schedules the next, so the chain stops only when the count
						// reaches the limit or pending messages are removed.
						mHandler.sendEmptyMessageDelayed(MSG_TIMER_TICK, 1000);
					}
					break;
				}
			}
		};
	} 
	
	private void bindClickEvent()
	{
		TextView btnChangePwd = (TextView)findViewById(R.id.btn_change_pwd);
		btnChangePwd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				requestResetPwd();
				SystemInfo.hideIME(v);
			}
		});
		
		
		btnGetCode = (TextView)findViewById(R.id.btn_get_capcode);
		btnGetCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			  String inputNumber = mobileEditText.getText().toString().trim();
			  if(TextUtils.isEmpty(inputNumber))
			  {
				  UiUtils.showCrouton(FindMyPwdActivity.this, R.string.account_name_empty, Style.ALERT);
			  }
			  else
			  {
				  // A new code is made on every tap, replacing any earlier one, so only the most
				  // recent code passes the check in requestResetPwd.
				  capCode = generateCapcode();
				  capMobile = inputNumber;
				  requestSendCaptcha(inputNumber, capCode);
			  }
			}
		});
	}
	
	private void requestSendCaptcha(String mobile, String capcode)
	{
		// The code is embedded in the SMS text here; the server receives the full message and the
		// mobile number.
		String sendmsg = String.format("欢迎使用有空帮，验证码：%s", capcode);
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("mobile", mobile);
		requestParams.put("smsMsg", sendmsg);
		requestHttpPost(Protocol.ProtocolService.SEND_CAPTCHA, requestParams, null);
		setProgressShown(true);
	}
	
	private void requestResetPwd() {
		mobile = mobileEditText.getText().toString();
		EditText editText = (EditText)findViewById(R.id.regist_capcode);
		String chaCode = editText.getText().toString();
		editText = (EditText)findViewById(R.id.regist_password);
		password = editText.getText().toString();
		editText = (EditText)findViewById(R.id.regist_re_password);
		String rePassword = editText.getText().toString();
		
		if(TextUtils.isEmpty(mobile))
		{
			UiUtils.showCrouton(this, R.string.account_name_empty, Style.ALERT);
		}
		   else if(TextUtils.isEmpty(chaCode))
		{
			UiUtils.showCrouton(this, R.string.account_capcode_empty, Style.ALERT);
		}
		
		else if(!capCode.equalsIgnoreCase(chaCode) || !mobile.trim().equals(capMobile))
		{
		  UiUtils.showCrouton(this, R.string.chacode_error, Style.ALERT);
		}
		else if(TextUtils.isEmpty(password) && TextUtils.isEmpty(rePassword))
		{
			UiUtils.showCrouton(this, R.string.account_pwd_empty, Style.ALERT);
		}
		else if(!password.equals(rePassword))
		{
			UiUtils.showCrouton(this, R.string.account_pwd_not_equal, Style.ALERT);
		}
		  else
		{
			// Only the number and new password are posted; the code was already checked locally
			// above.
			Map<String, String> requestParams = new HashMap<String, String>();
			requestParams.put("mobile", mobile);
			requestParams.put("password", password);
			requestHttpPost(Protocol.ProtocolService.RESET_PASSWORD, requestParams, null);
			setProgressShown(true);
		}
		
	}
	
	/**
	 * Builds the code from four separate digits 0 to 9 drawn from SecureRandom and appended as
	 * text, so leading zeros are kept: draws 0, 7, 3, 9 give "0739".
	 */
	private String generateCapcode() {
		String result = "";

		Random random = new SecureRandom();
		result += random.nextInt(10);
		result += random.nextInt(10);
		result += random.nextInt(10);
		result += random.nextInt(10);
		return result;
	}
	
	@Override
	protected void onHttpSuccess(Protocol.ProtocolService urlType, String responseBody) {
		super.onHttpSuccess(urlType, responseBody);
		if(urlType == Protocol.ProtocolService.SEND_CAPTCHA)
		{
			BaseResponseEntity responseEntity = new BaseResponseEntity();
			responseEntity.parseFromJson(responseBody, BaseResponseEntity.SEND_CAPTCHA);
			// A result of 1 is treated as success for both services handled here.
			if(responseEntity.result == 1)
			{
				UiUtils.showCrouton(this, "验证码已发出, 请注意查收", Style.CONFIRM);
				waitTickCount = 1;
				btnGetCode.setClickable(false);
				btnGetCode.setAlpha(0.5f);
				// Clearing pending ticks before starting again keeps a single countdown running;
				// otherwise two chains would each raise the counter and halve the delay.
				mHandler.removeMessages(MSG_TIMER_TICK);
				mHandler.sendEmptyMessage(MSG_TIMER_TICK);
			}
			else
			{
				UiUtils.showCrouton(this, "验证码发送失败", Style.CONFIRM);
			}
		}
		
		if(urlType == Protocol.ProtocolService.RESET_PASSWORD)
		{
			BaseResponseEntity responseEntity = new BaseResponseEntity();
			responseEntity.parseFromJson(responseBody, BaseResponseEntity.RESET_PASSWORD);
			if(responseEntity.result == 1)
			{
				UiUtils.showCrouton(this, R.string.reset_pwd_success, Style.CONFIRM);
				finishAfterCrouton();
			}
			else
			{
				UiUtils.showCrouton(this, R.string.reset_pwd_fail, Style.ALERT);
			}
		}
	}
}

/*
 * Registers an account by mobile number. The device makes a four-digit code and asks the server to
 * text it, the user types it back, and the code, the number it went to and a matching password
 * pair are checked on the device before a registration request is posted. A successful
 * registration starts an automatic login, whose response fills UserProfileCache and opens
 * UserRegistActivity2. The last number and code are stored in preferences so a new instance of the
 * screen can still verify them, and a Handler runs the resend countdown on the get-code button.
 */
package com.lanvavik.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvavik.android.R;
import com.lanvavik.android.cache.UserProfileCache;
import com.lanvavik.android.network.Protocol.ProtocolService;
import com.lanvavik.android.network.response.BaseResponseEntity;
import com.lanvavik.android.network.response.UserLoginEntity;
import com.lanvavik.android.tools.MapLocationProxy;
import com.lanvavik.android.tools.PreferenceSettings;
import com.lanvavik.android.tools.PreferenceSettings.SettingsField;
import com.lanvavik.android.tools.SystemInfo;
import com.lanvavik.android.tools.UiUtils;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class UserRegistActivity extends BaseHttpActivity {
    private static final int MSG_TIMER_TICK = 100;
    /**
     * Tick count at which the get-code button is enabled again; the label shows this value minus
     * waitTickCount as seconds left.
     */
    private static final int RESEND_DELAY_TIMER = 60;

    String mobile;
    String password;
    /**
     * Code last generated here, compared case-insensitively with what the user types; it is
     * reloaded from preferences in onCreate, so it stays empty until a send has succeeded at least
     * once.
     */
    String capCode = "";
    /** The number that capCode was sent to. */
    String capMobile;
    private EditText mobileEditText;
    private TextView btnGetCode;
    /**
     * Counts countdown ticks; it is reset to 1 each time a send succeeds.
     */
    private int waitTickCount = 1;
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_regist);

        // Leaves the result as cancelled unless later code changes it, so a caller sees a cancel
        // when the user just backs out.
        setResult(Activity.RESULT_CANCELED);

        mobileEditText = (EditText) findViewById(R.id.regist_mobile);
        String mobileRecord = PreferenceSettings.getSettingString(mContext, SettingsField.USER_MOBILE, "");
        if (!TextUtils.isEmpty(mobileRecord)) {
            mobileEditText.setText(mobileRecord);
            mobileEditText.setSelection(mobileRecord.length());
        }
        // The stored code is paired with the stored mobile, so a code sent before the screen was
        // recreated still verifies against the same number.
        capCode = PreferenceSettings.getSettingString(mContext, SettingsField.USER_CAPCHA, "");
        capMobile = mobileRecord;

        bindHandler();
        bindClickEvent();
        MapLocationProxy.getInstance().startLocation(mContext);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending tick so the handler does not touch the button after the activity is
        // gone.
        mHandler.removeMessages(MSG_TIMER_TICK);
    }

    private void bindHandler() {
        mHandler = new Handler() {

            // Counts down the resend delay once per second, then re-enables the button
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if (msg.what == MSG_TIMER_TICK) {
                    waitTickCount++;
                    // After a reset to 1, the first tick makes the count 2 and shows 58. Each
                    // later tick comes one second apart, so the count reaches 60 about 58 seconds
                    // later. That tick re-enables the button and schedules nothing more, which
                    // ends the chain.
                    if (waitTickCount == RESEND_DELAY_TIMER) {
                        btnGetCode.setClickable(true);
                        btnGetCode.setAlpha(1.0f);
                        btnGetCode.setText(R.string.str_get_capcode);
                    } else {
                        btnGetCode.setText(String.format("%d秒后重发", RESEND_DELAY_TIMER - waitTickCount));
                        mHandler.sendEmptyMessageDelayed(MSG_TIMER_TICK, 1000);
                    }
                }
            }

        };
    }

    private void bindClickEvent() {
        TextView btnRegist = (TextView) findViewById(R.id.btn_regist);
        btnRegist.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                requestUserRegist();
                SystemInfo.hideIME(v);
            }

        });

        TextView btnLogin = (TextView) findViewById(R.id.btn_user_login);
        btnLogin.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(mContext, UserLoginActivity.class);
                UiUtils.startActivity(UserRegistActivity.this, i);
                finish();
            }

        });

        btnGetCode = (TextView) findViewById(R.id.btn_get_capcode);
        btnGetCode.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String mobile = mobileEditText.getText().toString().trim();
                if (TextUtils.isEmpty(mobile)) {
                    UiUtils.showCrouton(UserRegistActivity.this, R.string.account_name_empty, Style.ALERT);
                } else {
                    // Both values are set before the request goes out, so verification uses this
                    // new code even if the send later fails.
                    capCode = generateCapcode();
                    capMobile = mobile;
                    requestSendCaptcha(mobile, capCode);
                }
            }

        });
    }

    private void requestSendCaptcha(String mobile, String code) {
        String smsMsg = String.format("欢迎使用有空帮，验证码：%s", code);
        Map<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("mobile", mobile);
        requestParams.put("smsMsg", smsMsg);
        requestHttpPost(ProtocolService.SEND_CAPTCHA, requestParams, null);
        setProgressShown(true);
    }

    private void requestUserRegist() {
        mobile = mobileEditText.getText().toString();
        EditText capcodeEditText = (EditText) findViewById(R.id.regist_capcode);
        String chaCode = capcodeEditText.getText().toString();
        EditText passwordEditText = (EditText) findViewById(R.id.regist_password);
        password = passwordEditText.getText().toString();
        EditText rePasswordEditText = (EditText) findViewById(R.id.regist_re_password);
        String password2 = rePasswordEditText.getText().toString();

        if (TextUtils.isEmpty(mobile)) {
            UiUtils.showCrouton(this, R.string.account_name_empty, Style.ALERT);
        } else if (TextUtils.isEmpty(chaCode)) {
            UiUtils.showCrouton(this, R.string.account_capcode_empty, Style.ALERT);
        } else if (!capCode.equalsIgnoreCase(chaCode) || !mobile.trim().equals(capMobile)) {
            UiUtils.showCrouton(this, R.string.chacode_error, Style.ALERT);
        } else if (TextUtils.isEmpty(password) && TextUtils.isEmpty(password2)) {
            UiUtils.showCrouton(this, R.string.account_pwd_empty, Style.ALERT);
        } else if (!password.equals(password2)) {
            UiUtils.showCrouton(this, R.string.account_pwd_not_equal, Style.ALERT);
        } else {
            Map<String, String> requestParams = new HashMap<String, String>();
            // These two values are also kept in the mobile and password fields, which the login
            // callback later caches.
            requestParams.put("member.mobile", mobile);
            requestParams.put("member.password", password);
            requestParams.put("member.token", "member.token=abc123");
            requestHttpPost(ProtocolService.USER_REGIST, requestParams, null);

            setProgressShown(true);
        }
    }

    /**
     * Reads the fields again into locals that shadow the fields; the login response handler uses
     * the mobile and password fields set by requestUserRegist.
     */
    private void requestUserLogin() {
        String mobile = mobileEditText.getText().toString();
        EditText passwordEditText = (EditText) findViewById(R.id.regist_password);
        String password = passwordEditText.getText().toString();

        Map<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("member.mobile", mobile);
        requestParams.put("member.password", password);
        requestParams.put("member.token", "member.token=abc123");
        // Passing UserLoginEntity.class sends this response to the Object overload of
        // onHttpSuccess. The null used by the other two requests sends theirs to the String
        // overload.
        requestHttpPost(ProtocolService.USER_LOGIN, requestParams, UserLoginEntity.class);

        setProgressShown(true);
    }

    /**
     * Each call to nextInt(10) adds one digit from 0 to 9 by string concatenation, so leading
     * zeros survive, for example "0427".
     */
    private String generateCapcode() {
        String code = "";
        SecureRandom random = new SecureRandom();
        code += random.nextInt(10);
        code += random.nextInt(10);
        code += random.nextInt(10);
        code += random.nextInt(10);

        return code;
    }

    @Override
    protected void onHttpSuccess(ProtocolService urlType, Object responseObj) {
        if (urlType == ProtocolService.USER_LOGIN) {
            UserLoginEntity entity = (UserLoginEntity) responseObj;
            // Caches the new user id and token with the credentials that were just registered, and
            // stores the id in preferences before moving on to the next registration step.
            UserProfileCache.getInstance().setUid(String.valueOf(entity.user_id));
            UserProfileCache.getInstance().setMobile(mobile);
            UserProfileCache.getInstance().setPwd(password);
            UserProfileCache.getInstance().setToken(entity.token);
            PreferenceSettings.setSettingString(mContext, SettingsField.USER_ID, String.valueOf(entity.user_id));

            Intent i = new Intent(mContext, UserRegistActivity2.class);
            UiUtils.startActivity(this, i);
        }
    }

    @Override
    protected void onHttpSuccess(ProtocolService urlType, String responseBody) {
        // Parses the raw body itself for the two request types that were posted without a response
        // class.
        super.onHttpSuccess(urlType, responseBody);

        if (urlType == ProtocolService.SEND_CAPTCHA) {
            BaseResponseEntity entity = new BaseResponseEntity();
            entity.parseFromJson(responseBody, BaseResponseEntity.SEND_CAPTCHA);
            // A result of 1 means the server accepted the request; any other value shows a failure
            // message and leaves the button and the stored values unchanged.
            if (entity.result == 1) {
                UiUtils.showCrouton(this, "验证码已发出, 请注意查收", Style.CONFIRM);
                waitTickCount = 1;
                btnGetCode.setClickable(false);
                btnGetCode.setAlpha(0.5f);
                // Clears any pending tick before starting a new chain. Otherwise two chains would
                // each increment waitTickCount and the countdown would run twice as fast.
                mHandler.removeMessages(MSG_TIMER_TICK);
                mHandler.sendEmptyMessage(MSG_TIMER_TICK);

                String mobile = mobileEditText.getText().toString().trim();
                // Stored only after a successful send, so the values reloaded in onCreate always
                // name a number that was actually texted.
                PreferenceSettings.setSettingString(mContext, SettingsField.USER_MOBILE, mobile);
                PreferenceSettings.setSettingString(mContext, SettingsField.USER_CAPCHA, capCode);
            } else {
                UiUtils.showCrouton(this, "验证码发送失败", Style.CONFIRM);
            }
        } else if (urlType == ProtocolService.USER_REGIST) {
            BaseResponseEntity entity = new BaseResponseEntity();
            entity.parseFromJson(responseBody, BaseResponseEntity.MEMBER_ADDUSER);
            if (entity.result == 1) {
                // Logs in right away with the same credentials, so the login response can fill the
                // profile cache.
                requestUserLogin();
            } else {
                UiUtils.showCrouton(this, "注册失败, 请检查手机号", Style.CONFIRM);
            }
        }
    }

}

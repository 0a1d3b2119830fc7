/*
 * Lets the user reset their password. The button handler reads and trims both password fields.
 * requestNetwork then checks that the new password is non-empty and equals the confirmation before
 * posting it, with the mobile number stored in preferences, to RESET_PASSWORD. No response class
 * is given, so the raw body is parsed here with BaseResponseEntity. A result of 1 shows a
 * confirmation and closes the activity after a delay; any other result shows a failure crouton.
 */
package com.lanvavik.android.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvavik.android.R;
import com.lanvavik.android.network.Protocol;
import com.lanvavik.android.network.response.BaseResponseEntity;
import com.lanvavik.android.tools.PreferenceSettings;
import com.lanvavik.android.tools.UiUtils;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.HashMap;
import java.util.Map;

public class ChangePwdFragment extends BaseHttpFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_change_pwd, null);
        bindClickEvent(rootView);
        return rootView;
    }

    private void bindClickEvent(final View rootView) {
        TextView btnChangePwd = (TextView) rootView.findViewById(R.id.btn_change_pwd);
        btnChangePwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fields are read at click time so the latest input is used; trimming means a
                // password made only of spaces counts as empty.
                EditText newPwdET = (EditText) rootView.findViewById(R.id.new_pwd_et);
                String newPwd = newPwdET.getText().toString().trim();
                EditText confirmPwdET = (EditText) rootView.findViewById(R.id.confirm_pwd_et);
                String confirmPwd = confirmPwdET.getText().toString().trim();
                requestNetwork(newPwd, confirmPwd);
            }
        });

    }

    private void requestNetwork(String newPwd, String confirmPwd) {
        if (TextUtils.isEmpty(newPwd)) {
            UiUtils.showCrouton(getActivity(), R.string.new_pwd_empty_hint, Style.ALERT);
            return;
        }
        if (!newPwd.equals(confirmPwd)) {
            UiUtils.showCrouton(getActivity(), R.string.new_pwd_unequal_hint, Style.ALERT);
            return;
        }
        // Defaults to an empty string when no mobile number is stored, and is sent as is.
        String mobile = PreferenceSettings.getSettingString(getActivity(),
                PreferenceSettings.SettingsField.USER_MOBILE, "");
        Map<String, String> reqParams = new HashMap<String, String>();
        reqParams.put("mobile", mobile);
        reqParams.put("password", newPwd);
        requestHttpPost(Protocol.ProtocolService.RESET_PASSWORD, reqParams, null);
        // Progress is shown after the call; an offline failure is posted, so it still hides the
        // progress afterwards.
        setProgressShown(true);
    }

    @Override
    protected void onHttpSuccess(Protocol.ProtocolService protocolService, String response) {
        // Super hides progress and, with no response class, does no parsing of its own.
        super.onHttpSuccess(protocolService, response);
        BaseResponseEntity entity = new BaseResponseEntity();
        entity.parseFromJson(response, BaseResponseEntity.RESET_PASSWORD);
        if (entity.result == 1) {
            UiUtils.showCrouton(getActivity(), R.string.pwd_changed_successfully, Style.CONFIRM);
            // finishAfterCrouton finishes the host activity with RESULT_OK after 3 seconds, if the
            // fragment is still attached.
            finishAfterCrouton();
        } else {
            UiUtils.showCrouton(getActivity(), R.string.pwd_changed_failed, Style.ALERT);
        }
    }
}

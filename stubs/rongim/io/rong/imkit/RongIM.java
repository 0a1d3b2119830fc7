// Stand-in for the RongCloud IM kit's RongIM, written for this project.
// No server: connect with a non-empty token succeeds (the token is taken as the user id) and
// getInstance() is non-null from then until disconnect(); an empty token fails with
// TOKEN_INCORRECT. Callbacks come on the main looper. There are no conversations (the list is
// empty). startConversationList opens no screen; it records the request for getLastStartRequest().
package io.rong.imkit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.rong.imlib.RongIMClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RongIM {

	public interface UserInfoProvider {
		RongIMClient.UserInfo getUserInfo(String userId);
	}

	private static RongIM instance;

	private final String currentUserId;
	private final Map<String, RongIMClient.UserInfo> userInfoCache = new HashMap<String, RongIMClient.UserInfo>();
	private UserInfoProvider userInfoProvider;
	private String lastStartRequest;

	private RongIM(String currentUserId) {
		this.currentUserId = currentUserId;
	}

	public static RongIM getInstance() {
		return instance;
	}

	public static void connect(final String token, final RongIMClient.ConnectCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (token == null || token.length() == 0) {
					if (callback != null) {
						callback.onError(RongIMClient.ConnectCallback.ErrorCode.TOKEN_INCORRECT);
					}
					return;
				}
				if (instance == null || !token.equals(instance.currentUserId)) {
					instance = new RongIM(token);
				}
				if (callback != null) {
					callback.onSuccess(token);
				}
			}
		});
	}

	/** Drops the connection: getInstance() returns null again. */
	public void disconnect() {
		if (instance == this) {
			instance = null;
		}
	}

	public void setUserInfoProvider(UserInfoProvider provider) {
		userInfoProvider = provider;
	}

	private void refreshUserInfoCache(RongIMClient.UserInfo userInfo) {
		if (userInfo != null) {
			userInfoCache.put(userInfo.getUserId(), userInfo);
		}
	}

	/** The cached user, else what the provider gives (then cached), else null. */
	public RongIMClient.UserInfo getUserInfo(String userId) {
		RongIMClient.UserInfo info = userInfoCache.get(userId);
		if (info == null && userInfoProvider != null) {
			info = userInfoProvider.getUserInfo(userId);
			refreshUserInfoCache(info);
		}
		return info;
	}

	public List<RongIMClient.Conversation> getConversationList() {
		return new ArrayList<RongIMClient.Conversation>();
	}

	public void startConversationList(Context context) {
		lastStartRequest = "conversationList";
	}

	/** The last screen asked for: "conversationList", or null. */
	public String getLastStartRequest() {
		return lastStartRequest;
	}
}

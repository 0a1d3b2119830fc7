/*
 * Shows the settings tab: a profile header with nickname and avatar, plus rows that open
 * notifications, feedback, password change, about, app sharing and logout. Click wiring and the
 * profile display both read UserProfileCache, so they run once the view exists and again when an
 * EventBus "login_ok" string arrives. That is why the fragment stays registered on the bus from
 * onCreate to onDestroy. Rows that need an account send the user to UserLoginActivity when the
 * cached uid is empty. Logout wipes stored credentials and several cached HTTP responses, starts
 * the login screen and finishes the host activity.
 */
package com.lanvavik.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvavik.android.CCTXPriApplication;
import com.lanvavik.android.R;
import com.lanvavik.android.activity.GeneralSubActivity;
import com.lanvavik.android.activity.SelfProfileActivity;
import com.lanvavik.android.activity.UserLoginActivity;
import com.lanvavik.android.cache.HttpRawResponseCache;
import com.lanvavik.android.cache.UserProfileCache;
import com.lanvavik.android.network.Protocol;
import com.lanvavik.android.tools.PreferenceSettings;
import com.lanvavik.android.tools.UiUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

public class TabSettingsFragment extends BaseHttpFragment implements
		View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registration must happen before any "login_ok" post can be delivered, and unregistering
		// in onDestroy stops the bus from holding a destroyed fragment.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * Any other string posted on the bus is ignored. Both helpers return early when getView() is
	 * null, so an event that arrives after the view is gone does nothing.
	 */
	public void onEvent(String event) {
		if (event.equalsIgnoreCase("login_ok")) {
			bindClickEvent();
			updateProfile();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is inflated without a parent, so the root's layout_ attributes are not
		// applied against the container.
		View v = inflater.inflate(R.layout.fragment_settings, null);
		return v;
	}

	private TextView btnShare;
	/**
	 * Item ids for the two entries of the share context menu, matched in onContextItemSelected.
	 */
	private static final int ITEM1 = 1;
	private static final int ITEM2 = 2;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		bindClickEvent();
		updateProfile();
	}

	/**
	 * Request code for the login screen started on logout, checked in onActivityResult.
	 */
	private int REQ_USER_LOGOUT = 101;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQ_USER_LOGOUT) {
			// login screen was left without logging in again
			if (resultCode == Activity.RESULT_CANCELED) {
				getActivity().finish();
			}
		}
	}

	/**
	 * Fills the header only when a uid is cached; with no uid the name and avatar views are left
	 * as they are. An avatar URL starting with "http" is used as it is. Any other value is treated
	 * as a path on Protocol.DEFAULT_IMAGE_HOST, so "img/a.jpg" becomes DEFAULT_IMAGE_HOST +
	 * "img/a.jpg". An empty cached URL leaves imgUrl null, and that null is still passed to
	 * displayImage with the cache's display options.
	 */
	private void updateProfile() {
		View v = getView();
		if (v != null) {
			String uid = UserProfileCache.getInstance().getUid();
			TextView tvUserName = (TextView) v.findViewById(R.id.user_name);
			if (!TextUtils.isEmpty(uid)) {
				tvUserName.setText(UserProfileCache.getInstance().getNikename());
				ImageView imgHead = (ImageView) v.findViewById(R.id.user_head);
				String imgUrl = null;
				if (!TextUtils.isEmpty(UserProfileCache.getInstance()
						.getImageUrl())) {
					if (UserProfileCache.getInstance().getImageUrl()
							.startsWith("http")) {
						imgUrl = UserProfileCache.getInstance().getImageUrl();
					} else {
						imgUrl = Protocol.DEFAULT_IMAGE_HOST
								+ UserProfileCache.getInstance().getImageUrl();
					}
				}
				ImageLoader.getInstance().displayImage(imgUrl, imgHead,
						UserProfileCache.getInstance().getMaleImgOptions());
			}
		}
	}

	/**
	 * Runs on view creation and again after login, so it sets listeners and recomputes visibility
	 * each time rather than assuming a first call.
	 */
	private void bindClickEvent() {
		View v = getView();
		if (v != null) {
			v.findViewById(R.id.layout_profile).setOnClickListener(this);
			v.findViewById(R.id.message_notifation).setOnClickListener(this);
			v.findViewById(R.id.app_feedback).setOnClickListener(this);
			v.findViewById(R.id.change_password).setOnClickListener(this);
			v.findViewById(R.id.check_update).setOnClickListener(this);
			// The update row is given a listener but is always hidden here, and onClick has no
			// case for it.
			v.findViewById(R.id.check_update).setVisibility(View.GONE);
			v.findViewById(R.id.about).setOnClickListener(this);
			btnShare = (TextView) v.findViewById(R.id.share_app);
			btnShare.setOnClickListener(this);
			// Registering lets the click handler open the share menu through openContextMenu; a
			// long press opens it as well.
			registerForContextMenu(btnShare);
			TextView tvLogout = (TextView) v.findViewById(R.id.btn_user_logout);
			tvLogout.setOnClickListener(this);
			String nickName = UserProfileCache.getInstance().getNikename();
			// With a nickname, the label becomes the logout string followed by the nickname in
			// parentheses, e.g. "Logout(kim)". Without one, the layout's text stays.
			if (!TextUtils.isEmpty(nickName)) {
				tvLogout.setText(String.format("%s(%s)",
						getString(R.string.user_logout), nickName));
			}
			String uid = UserProfileCache.getInstance().getUid();
			// Logout and password change are hidden when no uid is cached and shown otherwise.
			if (TextUtils.isEmpty(uid)) {
				tvLogout.setVisibility(View.GONE);
				v.findViewById(R.id.change_password).setVisibility(View.GONE);
			} else {
				tvLogout.setVisibility(View.VISIBLE);
				v.findViewById(R.id.change_password).setVisibility(
						View.VISIBLE);
			}
		}
	}

	/**
	 * Profile, notifications and feedback check the cached uid and open the login screen when it
	 * is empty. Password change and about skip that check; the password row is hidden without a
	 * uid anyway.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_profile: {
			String uid = UserProfileCache.getInstance().getUid();
			if (TextUtils.isEmpty(uid)) {
				Intent intentLogin = new Intent(getActivity(),
						UserLoginActivity.class);
				UiUtils.startActivity(getActivity(), intentLogin);
			} else {
				Intent intentProfile = new Intent(getActivity(),
						SelfProfileActivity.class);
				UiUtils.startActivity(getActivity(), intentProfile);
			}
		}
			break;
		case R.id.message_notifation: {
			String uid = UserProfileCache.getInstance().getUid();
			if (TextUtils.isEmpty(uid)) {
				Intent intentLogin = new Intent(getActivity(),
						UserLoginActivity.class);
				UiUtils.startActivity(getActivity(), intentLogin);
			} else {
				Intent intentNotifications = new Intent(getActivity(),
						GeneralSubActivity.class);
				// The extras pass a title and the class name of the fragment to host to
				// GeneralSubActivity. The same pair of keys is used for feedback, password change
				// and about.
				intentNotifications.putExtra("key_title",
						getString(R.string.title_notifications));
				intentNotifications.putExtra("key_class",
						NotificationsFragment.class.getName());
				UiUtils.startActivity(getActivity(), intentNotifications);
			}
		}
			break;
		case R.id.app_feedback: {
			String uid = UserProfileCache.getInstance().getUid();
			if (TextUtils.isEmpty(uid)) {
				Intent intentLogin = new Intent(getActivity(),
						UserLoginActivity.class);
				UiUtils.startActivity(getActivity(), intentLogin);
			} else {
				Intent intentFB = new Intent(getActivity(),
						GeneralSubActivity.class);
				intentFB.putExtra("key_title",
						getString(R.string.title_feed_back));
				intentFB.putExtra("key_class",
						FeedBackFragment.class.getName());
				UiUtils.startActivity(getActivity(), intentFB);
			}
		}
			break;
		case R.id.share_app: {
			getActivity().openContextMenu(v);
		}
			break;
		case R.id.change_password: {
			Intent intent = new Intent(getActivity(), GeneralSubActivity.class);
			intent.putExtra("key_title",
					getString(R.string.change_password));
			intent.putExtra("key_class",
					ChangePwdFragment.class.getName());
			UiUtils.startActivity(getActivity(), intent);
		}
			break;
		case R.id.about: {
			Intent intent = new Intent(getActivity(), GeneralSubActivity.class);
			intent.putExtra("key_title",
					getString(R.string.action_item_about));
			intent.putExtra("key_class",
					AppAboutFragment.class.getName());
			UiUtils.startActivity(getActivity(), intent);
		}
			break;
		// Clears the stored user id, name, mobile, image URL and chat token, then blanks uid and
		// token in memory. After this, every uid check in this class sees a logged-out user.
		case R.id.btn_user_logout: {
			PreferenceSettings.setSettingString(getActivity(),
					PreferenceSettings.SettingsField.USER_ID, null);
			PreferenceSettings.setSettingString(getActivity(),
					PreferenceSettings.SettingsField.USER_NAME, null);
			PreferenceSettings.setSettingString(getActivity(),
					PreferenceSettings.SettingsField.USER_MOBILE, null);
			PreferenceSettings.setSettingString(getActivity(),
					PreferenceSettings.SettingsField.IMAGE_URL, null);
			PreferenceSettings.setSettingString(getActivity(),
					PreferenceSettings.SettingsField.CHAT_TOKEN, null);
			UserProfileCache.getInstance().setUid("");
			UserProfileCache.getInstance().setToken("");
			// Removes the cached raw responses of the calendar, nearby actions, friends and nearby
			// friends requests, which were fetched for the account just cleared.
			HttpRawResponseCache.getInstance().clearHttpCache(
					Protocol.ProtocolService.GET_MY_CALENDAR.toString());
			HttpRawResponseCache.getInstance().clearHttpCache(
					Protocol.ProtocolService.GET_NEARBY_ACTIONS.toString());
			HttpRawResponseCache.getInstance().clearHttpCache(
					Protocol.ProtocolService.GET_MY_FRIENDS.toString());
			HttpRawResponseCache.getInstance().clearHttpCache(
					Protocol.ProtocolService.GET_NEARBY_FRIENDS.toString());
			Intent intentLogin = new Intent(getActivity(),
					UserLoginActivity.class);
			// The login screen is started for a result with REQ_USER_LOGOUT before the host
			// activity finishes. If that screen is cancelled, onActivityResult finishes the host.
			startActivityForResult(intentLogin, REQ_USER_LOGOUT);
			getActivity().finish();
		}
		default:
			break;
		}
	}

	/**
	 * Only btnShare is registered for a context menu, so this menu belongs to the share row: a
	 * title and two items with ids ITEM1 and ITEM2.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(getString(R.string.title_share_to_weixin));
		menu.add(Menu.NONE, ITEM1, Menu.NONE, getString(R.string.weixin_friends));
		menu.add(Menu.NONE, ITEM2, Menu.NONE, getString(R.string.weixin_timeline));
	}

	/**
	 * ITEM1 calls shareAppToWeiXin(false) and ITEM2 calls shareAppToWeiXin(true). Any other id is
	 * passed to the superclass, and its result is returned.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		if (item.getItemId() == ITEM1) {
			CCTXPriApplication.getApplication().shareAppToWeiXin(false);
		} else if (item.getItemId() == ITEM2) {
			CCTXPriApplication.getApplication().shareAppToWeiXin(true);
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}
}

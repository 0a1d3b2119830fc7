/*
 * Robolectric tests for the main screen's settings tab and the screens it opens: the password,
 * feedback, about and share entries, and log out. settingsTab switches the main screen to its
 * fourth tab and returns the settings fragment's view. loggedIn registers a member and logs in
 * through the login screen, so the login screen's own steps fill the user cache and settings.
 * upload posts a PNG straight to the server's image endpoint, for tests that need an avatar path
 * before any login. Each test then checks the next started intent, the shown message, or the
 * server's answer.
 */
package com.lanvavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lanvavik.android.activity.GeneralSubActivity;
import com.lanvavik.android.activity.SelfProfileActivity;
import com.lanvavik.android.activity.UserLoginActivity;
import com.lanvavik.android.activity.YouKongMainActivity;
import com.lanvavik.android.cache.HttpRawResponseCache;
import com.lanvavik.android.cache.UserProfileCache;
import com.lanvavik.android.fragment.AddProfileTagFragment;
import com.lanvavik.android.fragment.AppAboutFragment;
import com.lanvavik.android.fragment.ChangePwdFragment;
import com.lanvavik.android.fragment.FeedBackFragment;
import com.lanvavik.android.fragment.NotificationsFragment;
import com.lanvavik.android.fragment.TabSettingsFragment;
import com.lanvavik.android.network.Protocol;
import com.lanvavik.android.tools.PreferenceSettings;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

/** J32 settings tab, J36 change password, J37 feedback, J38 about, J39 share, J40 log out. */
public class SettingsJobsTest extends AppTestBase {

	/** The main screen on its settings tab; answers the tab's view. */
	private static View settingsTab(YouKongMainActivity main) {
		((RadioButton) main.findViewById(R.id.radio_button3)).performClick();
		// Idling the main looper lets the tab switch run. Without it the settings fragment may not
		// be in the manager yet, and the search below would throw.
		shadowOf(Looper.getMainLooper()).idle();
		for (Object f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof TabSettingsFragment) {
				return ((TabSettingsFragment) f).getView();
			}
		}
		// Reached only when no attached fragment is a TabSettingsFragment.
		throw new AssertionError("no settings tab");
	}

	/** A member with a specialty, logged in through the login screen; answers that screen. */
	private static UserLoginActivity loggedIn(String mobile, String nickname) throws Exception {
		String uid = register(mobile, "secret", nickname);
		// Every member created here carries one specialty, ",摄影", before logging in.
		post("member_upMember.jspx", "member.user_id", uid, "member.specialty_info", ",摄影");
		UserLoginActivity activity = login(mobile, "secret");
		waitFor(activity::isFinishing);
		return activity;
	}

	/** A PNG uploaded through the server's image endpoint; answers its image_url. */
	private static String upload() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG,
				100, png);
		// A multipart body is built by hand with boundary "xx": one "file" part holding the PNG
		// bytes, then the closing "--xx--" line. The response JSON's image_url is the stored path.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT
				+ "/app4friendv2/act_addAct_image.jspx").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=xx");
		try (OutputStream out = c.getOutputStream()) {
			out.write(("--xx\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.png\""
					+ "\r\nContent-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			out.write(png.toByteArray());
			out.write("\r\n--xx--\r\n".getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
					.getString("image_url");
		}
	}

	@Test
	public void settingsTabFollowsLoginAndOpensEntries() throws Exception {
		// The avatar path is uploaded and set on the member before login, so the tab can show a
		// rounded head image once logged in.
		String image = upload();
		String uid = register("13800000021", "secret", "小周");
		post("member_upMember.jspx", "member.user_id", uid, "member.specialty_info", ",摄影",
				"member.image_url", image);
		YouKongMainActivity main = Robolectric.buildActivity(YouKongMainActivity.class).setup()
				.get();
		View tab = settingsTab(main);
		// Logged out, the logout and change-password rows are hidden, and feedback leads to the
		// login screen instead of its form.
		assertEquals(View.GONE, tab.findViewById(R.id.btn_user_logout).getVisibility());
		assertEquals(View.GONE, tab.findViewById(R.id.change_password).getVisibility());
		tab.findViewById(R.id.app_feedback).performClick();
		assertEquals(UserLoginActivity.class.getName(),
				nextStarted(main).getComponent().getClassName());

		tab.findViewById(R.id.layout_profile).performClick();
		// The login screen opened from the profile row is driven with the member's credentials.
		// The next line consumes the intent that login started, so later nextStarted calls on main
		// see only the tab's intents.
		UserLoginActivity activity = login(nextStarted(main), "13800000021", "secret");
		waitFor(activity::isFinishing);
		nextStarted(activity);
		// "login_ok" redrew the tab for the stored user.
		assertEquals("小周", ((TextView) tab.findViewById(R.id.user_name)).getText().toString());
		// The logout row shows the user_logout string followed by the nickname in parentheses, for
		// example "…(小周)".
		assertEquals(main.getString(R.string.user_logout) + "(小周)",
				((TextView) tab.findViewById(R.id.btn_user_logout)).getText().toString());
		ImageView head = (ImageView) tab.findViewById(R.id.user_head);
		waitFor(() -> head.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);

		// The entries and screens arrays are matched by index. Each entry opens GeneralSubActivity
		// with key_class naming the fragment to host, for example about → AppAboutFragment.
		int[] entries = {R.id.message_notifation, R.id.app_feedback, R.id.change_password, R.id.about};
		Class<?>[] screens = {NotificationsFragment.class, FeedBackFragment.class,
				ChangePwdFragment.class, AppAboutFragment.class};
		for (int i = 0; i < entries.length; i++) {
			tab.findViewById(entries[i]).performClick();
			Intent intent = nextStarted(main);
			assertEquals(GeneralSubActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals(screens[i].getName(), intent.getStringExtra("key_class"));
		}
		// Once logged in, the profile row opens SelfProfileActivity instead of the login screen.
		tab.findViewById(R.id.layout_profile).performClick();
		assertEquals(SelfProfileActivity.class.getName(),
				nextStarted(main).getComponent().getClassName());
	}

	@Test
	public void changedPasswordLogsIn() throws Exception {
		// The intent the login screen started is consumed and not examined.
		nextStarted(loggedIn("13800000022", "小吴"));
		GeneralSubActivity activity = startSub(ChangePwdFragment.class, new Intent());
		((EditText) activity.findViewById(R.id.new_pwd_et)).setText("newpass");
		((EditText) activity.findViewById(R.id.confirm_pwd_et)).setText("newpass");
		activity.findViewById(R.id.btn_change_pwd).performClick();
		waitFor(() -> shownText(activity, activity.getString(R.string.pwd_changed_successfully)));
		waitFor(activity::isFinishing);

		// A later profile edit sends the password that register step 1 cached; it changes nothing.
		UserProfileCache.getInstance().setPwd("secret");
		// After the tag submit, "secret" must fail and "newpass" must work. That shows the cached
		// old password did not change the server's password back.
		SelfProfileActivity profile = open(SelfProfileActivity.class, new Intent());
		waitFor(() -> profile.findViewById(R.id.root_layout).getVisibility() == View.VISIBLE);
		GeneralSubActivity add = startSub(AddProfileTagFragment.class,
				new Intent().putExtra("key_type", 100));
		((EditText) add.findViewById(R.id.new_tag_edit)).setText("甲");
		add.findViewById(R.id.btn_add).performClick();
		add.findViewById(R.id.btn_submit).performClick();
		waitFor(add::isFinishing);

		UserLoginActivity old = login("13800000022", "secret");
		waitFor(() -> shownText(old, old.getString(R.string.error_user_login)));
		UserLoginActivity again = login("13800000022", "newpass");
		waitFor(again::isFinishing);
		assertEquals(YouKongMainActivity.class.getName(),
				nextStarted(again).getComponent().getClassName());
	}

	@Test
	public void feedbackIsSentAndConfirmed() throws Exception {
		storeUser(register("13800000023", "secret", "小郑"), "小郑");
		GeneralSubActivity activity = startSub(FeedBackFragment.class, new Intent());
		((EditText) activity.findViewById(R.id.edit_content)).setText("希望多些活动");
		activity.findViewById(R.id.btn_submit).performClick();
		waitFor(() -> shownText(activity, activity.getString(R.string.feeddback_sumited)));
		waitFor(activity::isFinishing);
	}

	@Test
	public void passwordAndFeedbackFormsRefuseBadInput() throws Exception {
		storeUser(register("13800000025", "secret", "小何"), "小何");
		GeneralSubActivity pwd = startSub(ChangePwdFragment.class, new Intent());
		// The three rounds differ in input. In round 0 both fields are empty. In round 1 the
		// fields are "abc" and "abd". In round 2 both are "abc" and the request is sent, and the
		// server answers it with pwd_changed_failed.
		String[] confirms = {"", "abd", "abc"};
		// Empty, unequal, then sent for a mobile that no login stored: the server refuses it.
		int[] hints = {R.string.new_pwd_empty_hint, R.string.new_pwd_unequal_hint,
				R.string.pwd_changed_failed};
		for (int i = 0; i < 3; i++) {
			// Croutons from the previous round are cancelled, so a message still on screen cannot
			// satisfy this round's wait.
			Crouton.cancelAllCroutons();
			((EditText) pwd.findViewById(R.id.new_pwd_et)).setText(confirms[i].isEmpty() ? "" : "abc");
			((EditText) pwd.findViewById(R.id.confirm_pwd_et)).setText(confirms[i]);
			pwd.findViewById(R.id.btn_change_pwd).performClick();
			String hint = pwd.getString(hints[i]);
			waitFor(() -> shownText(pwd, hint));
		}
		assertFalse(pwd.isFinishing());
		// The stored password is still "secret": logging in with it still returns a token.
		assertTrue(post("member_getLogin.jspx", "member.mobile", "13800000025", "member.password",
				"secret").contains("\"token\""));

		GeneralSubActivity feedback = startSub(FeedBackFragment.class, new Intent());
		// Submitting with the content left empty shows empty_feeddback_hint and keeps the form
		// open.
		feedback.findViewById(R.id.btn_submit).performClick();
		waitFor(() -> shownText(feedback, feedback.getString(R.string.empty_feeddback_hint)));
		assertFalse(feedback.isFinishing());
	}

	@Test
	public void aboutShowsNameAndVersion() {
		GeneralSubActivity activity = startSub(AppAboutFragment.class, new Intent());
		// The about text is the app name, a line break, then "版本 1.0".
		assertTrue(shownText(activity, activity.getString(R.string.app_name) + "\n版本 1.0"));
	}

	@Test
	public void shareOffersFriendsAndTimelineToWeChat() {
		YouKongMainActivity main = Robolectric.buildActivity(YouKongMainActivity.class).setup()
				.get();
		View tab = settingsTab(main);
		// The share menu is opened twice. The first pass checks item 0 is weixin_friends and
		// clicks it; the second checks item 1 is weixin_timeline and clicks that.
		for (int i = 0; i < 2; i++) {
			tab.findViewById(R.id.share_app).performClick();
			AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(main.getString(R.string.title_share_to_weixin),
					shadowOf(menu).getTitle().toString());
			assertEquals(main.getString(i == 0 ? R.string.weixin_friends : R.string.weixin_timeline),
					menu.getListView().getAdapter().getItem(i).toString());
			shadowOf(menu).clickOnItem(i);
		}
		// No WeChat is installed here: the SDK refuses each request and the app only logs it.
		int refused = 0;
		int logged = 0;
		// Each click should add one SDK refusal and one app log line, so both counts must be
		// exactly 2.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			refused += item.msg.contains("sendReq failed for wechat app signature") ? 1 : 0;
			logged += item.msg.contains("shareAppToWeiXin: request not sent") ? 1 : 0;
		}
		assertEquals(2, refused);
		assertEquals(2, logged);
	}

	@Test
	public void logoutClearsUserAndOpensLogin() throws Exception {
		UserLoginActivity login = loggedIn("13800000024", "小冯");
		post("act_addAct.jspx", "act.user_id", UserProfileCache.getInstance().getUid(),
				"act.subject", "爬山", "act.act_date", LocalDate.now() + " 09:00:00");
		Context context = RuntimeEnvironment.getApplication();
		PreferenceSettings.SettingsField[] stored = {PreferenceSettings.SettingsField.USER_ID,
				PreferenceSettings.SettingsField.USER_NAME, PreferenceSettings.SettingsField.USER_MOBILE,
				PreferenceSettings.SettingsField.IMAGE_URL, PreferenceSettings.SettingsField.CHAT_TOKEN};
		// Index 4 is CHAT_TOKEN. Waiting for it means the login's stored fields are written before
		// the main screen starts.
		waitFor(() -> PreferenceSettings.getSettingString(context, stored[4], null) != null);
		YouKongMainActivity main = Robolectric.buildActivity(YouKongMainActivity.class,
				nextStarted(login)).setup().get();
		String calendar = Protocol.ProtocolService.GET_MY_CALENDAR.toString();
		// The calendar response must be cached first, so the empty value checked after logout
		// shows logout cleared it and not that it never loaded.
		waitFor(() -> !TextUtils.isEmpty(HttpRawResponseCache.getInstance().getHttpDataResponse(calendar)));

		assertFalse(UserProfileCache.getInstance().getToken().isEmpty());
		settingsTab(main).findViewById(R.id.btn_user_logout).performClick();
		// Logout starts the login screen for result and finishes main. It clears all five stored
		// settings to null, and the cached uid, token and calendar response to "".
		assertEquals(UserLoginActivity.class.getName(), shadowOf(main)
				.getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertTrue(main.isFinishing());
		for (PreferenceSettings.SettingsField f : stored) {
			assertEquals(null, PreferenceSettings.getSettingString(context, f, null));
		}
		assertEquals("", UserProfileCache.getInstance().getUid());
		assertEquals("", UserProfileCache.getInstance().getToken());
		assertEquals("", HttpRawResponseCache.getInstance().getHttpDataResponse(calendar));
	}
}

/*
 * Drives the login screen against the stub server through three outcomes. A member whose profile
 * has a specialty reaches the main screen, and the user id, name and image url are stored in
 * preferences. A member without a specialty is sent, for a result, to the general sub-activity
 * that hosts the specialty fragment, with that member's id. A wrong password shows the login
 * error, leaves the screen open and stores no user id.
 */
package com.lanvavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lanvavik.android.activity.GeneralSubActivity;
import com.lanvavik.android.activity.UserLoginActivity;
import com.lanvavik.android.activity.YouKongMainActivity;
import com.lanvavik.android.fragment.UpdateSpecialtyFragment;
import com.lanvavik.android.tools.PreferenceSettings;

import org.junit.Test;

/** J3: log in with phone and password against the stub server. */
public class LoginJobTest extends AppTestBase {

	@Test
	public void memberWithSpecialtyReachesMainScreen() throws Exception {
		String uid = register("13800000001", "secret", "小李");
		// The specialty and image set here are what separate this case from the next test, which
		// skips the update and lands on the specialty step instead.
		post("member_upMember.jspx", "member.user_id", uid, "member.specialty_info", ",摄影",
				"member.image_url", "/upload/a.jpg");
		UserLoginActivity activity = login("13800000001", "secret");
		// The screen finishes only after the server has answered, so the test waits for that
		// rather than asserting at once.
		waitFor(activity::isFinishing);
		assertEquals(YouKongMainActivity.class.getName(),
				nextStarted(activity).getComponent().getClassName());
		assertEquals(uid, stored(PreferenceSettings.SettingsField.USER_ID));
		assertEquals("小李", stored(PreferenceSettings.SettingsField.USER_NAME));
		assertEquals("/upload/a.jpg", stored(PreferenceSettings.SettingsField.IMAGE_URL));
	}

	@Test
	public void memberWithoutSpecialtyGoesToSpecialtyStep() throws Exception {
		String uid = register("13800000002", "secret", "小王");
		UserLoginActivity activity = login("13800000002", "secret");
		// The specialty step is started for a result, so it is read from the for-result queue, not
		// the plain started-activity queue.
		waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(GeneralSubActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(UpdateSpecialtyFragment.class.getName(), intent.getStringExtra("key_class"));
		assertEquals(uid, intent.getStringExtra("key_userid"));
	}

	@Test
	public void wrongPasswordShowsErrorAndStays() throws Exception {
		register("13800000003", "secret", "小张");
		UserLoginActivity activity = login("13800000003", "wrong");
		String error = activity.getString(R.string.error_user_login);
		waitFor(() -> shownText(activity, error));
		assertFalse(activity.isFinishing());
		// A failed login must store nothing under the user id key.
		assertNull(stored(PreferenceSettings.SettingsField.USER_ID));
	}
}

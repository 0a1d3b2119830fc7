/*
 * Robolectric tests for app launch and the main screen. splashTo builds the splash screen,
 * advances the main looper 1100 ms, and returns the intent the splash started. Where that intent
 * points depends on the stored settings: first start opens the guide, no stored user opens login,
 * and a stored USER_ID with FIRST_START false opens the main screen. The main-screen test switches
 * tabs, opens the sliding menu, and checks that EventBus registration ends on destroy.
 */
package com.lanvavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;

import com.actionbarsherlock.view.MenuItem;
import com.lanvavik.android.activity.SplashActivity;
import com.lanvavik.android.activity.StartActivity;
import com.lanvavik.android.activity.UserLoginActivity;
import com.lanvavik.android.activity.YouKongMainActivity;
import com.lanvavik.android.tools.PreferenceSettings;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;

/** J1 launch and J2 main screen. */
public class StartJobsTest extends AppTestBase {

	private Intent splashTo() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Advancing 1100 ms of looper time runs the splash's delayed step. The splash must be
		// finishing after that, or the assertion fails.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertTrue(splash.isFinishing());
		return nextStarted(splash);
	}

	@Test
	public void firstStartShowsGuideThenLogin() {
		Intent intent = splashTo();
		assertEquals(StartActivity.class.getName(), intent.getComponent().getClassName());

		StartActivity start = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
		ViewPager pager = (ViewPager) start.findViewById(R.id.pager);
		// The guide has five pages. The pager keeps neighbouring pages as children too, so the
		// loop clicks img_start only where it is visible, which is on the last page.
		assertEquals(5, pager.getAdapter().getCount());
		pager.setCurrentItem(4);
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < pager.getChildCount(); i++) {
			View button = pager.getChildAt(i).findViewById(R.id.img_start);
			if (button.getVisibility() == View.VISIBLE) {
				button.performClick();
			}
		}
		assertEquals(UserLoginActivity.class.getName(),
				nextStarted(start).getComponent().getClassName());

		// Later starts without a stored user go to the login.
		assertEquals(UserLoginActivity.class.getName(), splashTo().getComponent().getClassName());
	}

	@Test
	public void storedUserGoesToMainScreen() {
		PreferenceSettings.setSettingBoolean(RuntimeEnvironment.getApplication(),
				PreferenceSettings.SettingsField.FIRST_START, false);
		PreferenceSettings.setSettingString(RuntimeEnvironment.getApplication(),
				PreferenceSettings.SettingsField.USER_ID, "2");
		assertEquals(YouKongMainActivity.class.getName(), splashTo().getComponent().getClassName());
	}

	@Test
	public void mainScreenSwitchesTabsAndOpensMenu() {
		ActivityController<YouKongMainActivity> controller =
				Robolectric.buildActivity(YouKongMainActivity.class).setup();
		YouKongMainActivity main = controller.get();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		// The main screen opens on page 1 with the tab-2 title. Buttons 0, 2 and 3 move to pages
		// 0, 2 and 3 with the matching titles.
		assertEquals(1, pager.getCurrentItem());
		assertEquals(main.getString(R.string.str_tab2_title), main.getSupportActionBar().getTitle());

		int[] buttons = {R.id.radio_button0, R.id.radio_button2, R.id.radio_button3};
		int[] titles = {R.string.str_tab1_title, R.string.str_tab3_title, R.string.str_tab4_title};
		int[] pages = {0, 2, 3};
		for (int i = 0; i < buttons.length; i++) {
			((RadioButton) main.findViewById(buttons[i])).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(pages[i], pager.getCurrentItem());
			assertEquals(main.getString(titles[i]), main.getSupportActionBar().getTitle());
		}

		((RadioButton) main.findViewById(R.id.radio_button1)).performClick();
		assertFalse(main.getSlidingMenu().isMenuShowing());
		// An ActionBarSherlock item titled "menu_options" is built by wrapping a Robolectric menu
		// item. Passing it to onOptionsItemSelected opens the sliding menu.
		MenuItem options = new com.actionbarsherlock.internal.view.menu.MenuItemWrapper(
				new RoboMenuItem(main).setTitle("menu_options"));
		main.onOptionsItemSelected(options);
		assertTrue(main.getSlidingMenu().isMenuShowing());
		assertTrue(main.findViewById(R.id.menu).isShown());

		// Once destroyed, the screen has left the EventBus.
		assertTrue(EventBus.getDefault().isRegistered(main));
		// Main is registered while alive; after pause, stop and destroy it is no longer
		// registered.
		controller.pause().stop().destroy();
		assertFalse(EventBus.getDefault().isRegistered(main));
	}
}

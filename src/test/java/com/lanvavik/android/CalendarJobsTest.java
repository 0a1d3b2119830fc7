/*
 * Checks the main screen's calendar tab and the one-day event list against events published
 * directly to the server. Each test registers a member and publishes events with the same form the
 * create screen sends. It then opens the screen and runs the main looper until the rows show.
 * After that it taps cells, rows and month buttons and reads the intents they start. Main screens
 * built here are collected and torn down after each test.
 */
package com.lanvavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanvavik.android.activity.EventDetailsActivity;
import com.lanvavik.android.activity.GeneralSubActivity;
import com.lanvavik.android.activity.UserLoginActivity;
import com.lanvavik.android.activity.YouKongMainActivity;
import com.lanvavik.android.fragment.CalendarDayFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/** J11 calendar tab and J12 one day's events. */
@Config(qualifiers = "w480dp-h1600dp")
public class CalendarJobsTest extends AppTestBase {

	/**
	 * Controllers of the main screens opened by startMain, in order; destroyScreens walks them
	 * after each test.
	 */
	private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

	@After
	public void destroyScreens() {
		// Destroyed so that their fragments leave the EventBus.
		for (ActivityController<?> controller : started) {
			// Pause and stop run before destroy so each screen passes through the lifecycle in
			// order.
			controller.pause().stop().destroy();
		}
	}

	/** Publishes an event as the create screen sends it; answers its id. */
	static String publish(String uid, String subject, String when, String... more) throws Exception {
		// Both act.act_date and act.join_date are sent the same when string.
		List<String> form = new ArrayList<String>(List.of("act.user_id", uid, "act.subject", subject,
				"act.info", subject + "详情", "act.address", "五道口", "act.act_date", when,
				"act.join_date", when, "act.key", "1111", "act.lat", "39.0", "act.lon", "116.0"));
		// Extra key-value pairs follow the fixed ones, so a call can add fields such as
		// act.paytype and act.payamount.
		form.addAll(List.of(more));
		// The reply's act_id is an integer and is answered as text, so act_id 7 gives "7"; tests
		// parse it back with Integer.parseInt.
		return String.valueOf(new JSONObject(post("act_addAct.jspx", form.toArray(new String[0])))
				.getInt("act_id"));
	}

	/** Whether a view under root shows this text. */
	static boolean shows(View root, String text) {
		ArrayList<View> found = new ArrayList<View>();
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View view : found) {
			// Only views actually shown count: a match inside a hidden view, or under a hidden
			// ancestor, is skipped.
			if (view.isShown()) {
				return true;
			}
		}
		return false;
	}

	static ListView listOf(Fragment fragment) {
		return ((PullToRefreshListView) fragment.getView().findViewById(R.id.pull_refresh_list))
				.getRefreshableView();
	}

	/** Taps the list row that shows this text. */
	static void clickRow(ListView list, String text) {
		// Only the rows the list has laid out as children are searched, so a row scrolled out of
		// view is not found.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (shows(row, text)) {
				// getPositionForView gives the adapter position with headers counted, which the
				// item-click listener receives.
				list.performItemClick(row, list.getPositionForView(row), 0);
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	private YouKongMainActivity startMain() {
		ActivityController<YouKongMainActivity> controller =
				Robolectric.buildActivity(YouKongMainActivity.class).setup();
		started.add(controller);
		((RadioButton) controller.get().findViewById(R.id.radio_button0)).performClick();
		return controller.get();
	}

	static Fragment calendarOf(YouKongMainActivity main) {
		// FragmentPagerAdapter tags each page it adds as android:switcher:<pager id>:<position>,
		// so this finds the page at position 0.
		return main.getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + R.id.pager + ":0");
	}

	/** The grid cell of this day of the shown month: leading cells are days 23 to 31. */
	private static View dayCell(Fragment calendar, int day) {
		ViewGroup grid = (GridView) calendar.getView().findViewById(R.id.calander_grid);
		for (int i = 0; i < grid.getChildCount(); i++) {
			TextView number = (TextView) grid.getChildAt(i).findViewById(R.id.tv_calander);
			// The first cell reading 1 starts the shown month and earlier cells lead into it. If
			// that cell sits at index 4, day 5 is child 4 + 5 - 1 = 8.
			if (number.getText().toString().equals("1")) {
				return grid.getChildAt(i + day - 1);
			}
		}
		throw new AssertionError("no first day");
	}

	private static String badge(View cell) {
		TextView event = (TextView) cell.findViewById(R.id.tv_event);
		// A hidden count reads as empty, so a day without events compares equal to "".
		return event.getVisibility() == View.VISIBLE ? event.getText().toString() : "";
	}

	private static String title(LocalDate day) {
		// The month number is not padded, so the ninth month gives a title ending in 年9月.
		return day.getYear() + "年" + day.getMonthValue() + "月";
	}

	@Test
	public void calendarShowsMonthCountsAndOpensDayAndEvent() throws Exception {
		String uid = register("13800000011", "secret", "小赵");
		storeUser(uid, "小赵");
		// Day 2 of this month and day 5 of the next stay inside their months whatever today is.
		// Two events on day 2 should give a badge of 2, while day 3 is left empty for contrast.
		LocalDate day = LocalDate.now().withDayOfMonth(2);
		String first = publish(uid, "学习英语", day + " 09:00:00");
		publish(uid, "陪练网球", day + " 14:00:00");
		LocalDate next = day.plusMonths(1).withDayOfMonth(5);
		publish(uid, "咨询法律", next + " 10:00:00");

		YouKongMainActivity main = startMain();
		Fragment calendar = calendarOf(main);
		View root = calendar.getView();
		// Replies reach the view through the main looper, so the test waits until one row shows
		// and then asserts on the rest without waiting.
		waitFor(() -> shows(root, "陪练网球"));
		assertTrue(shows(root, "学习英语"));
		assertFalse(shows(root, "咨询法律"));
		assertTrue(shows(root, title(day)));
		assertEquals("2", badge(dayCell(calendar, 2)));
		assertEquals("", badge(dayCell(calendar, 3)));

		clickRow(listOf(calendar), "学习英语");
		Intent details = nextStarted(main);
		assertEquals(EventDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(Integer.parseInt(first), details.getIntExtra("eventId", 0));
		assertEquals(uid, details.getStringExtra("userId"));

		dayCell(calendar, 2).performClick();
		Intent dayScreen = nextStarted(main);
		assertEquals(CalendarDayFragment.class.getName(), dayScreen.getStringExtra("key_class"));
		assertEquals(day.toString(), dayScreen.getStringExtra("calendar_day"));
		// The day cell's intent carries the fragment to show, the day itself and its count of 2.
		assertEquals(2, dayScreen.getIntExtra("event_count", 0));

		// Turning the month reloads the list: the next month lists only its own event, with a
		// badge of 1 on day 5.
		root.findViewById(R.id.btn_next_month).performClick();
		waitFor(() -> shows(root, "咨询法律"));
		assertTrue(shows(root, title(next)));
		assertFalse(shows(root, "学习英语"));
		assertEquals("1", badge(dayCell(calendar, 5)));

		root.findViewById(R.id.btn_prex_month).performClick();
		waitFor(() -> shows(root, "学习英语"));
		assertTrue(shows(root, title(day)));
	}

	@Test
	public void dayScreenListsThatDaysEventsAndOpensDetails() throws Exception {
		String uid = register("13800000012", "secret", "小钱");
		// The leading comma in the specialty list yields no empty tag, since the details screen is
		// expected to show 摄影 as its first tag.
		post("member_upMember.jspx", "member.user_id", uid, "member.specialty_info", ",摄影,绘画");
		storeUser(uid, "小钱");
		LocalDate day = LocalDate.now().plusDays(1);
		// paytype 2 with payamount 30 is expected to appear in the row as 费用: 30元 (AA).
		String event = publish(uid, "学习摄影", day + " 09:30:00", "act.paytype", "2",
				"act.payamount", "30");
		publish(uid, "学习绘画", day.plusDays(1) + " 09:30:00");

		GeneralSubActivity sub = startSub(CalendarDayFragment.class, new Intent()
				.putExtra("key_title", day.toString()).putExtra("calendar_day", day.toString()));
		Fragment fragment = fragmentOf(sub);
		View root = fragment.getView();
		waitFor(() -> shows(root, "学习摄影"));
		assertFalse(shows(root, "学习绘画"));
		assertTrue(shows(root, "小钱"));
		assertTrue(shows(root, "09:30"));
		assertTrue(shows(root, "费用: 30元 (AA)"));

		clickRow(listOf(fragment), "学习摄影");
		Intent intent = nextStarted(sub);
		assertEquals(EventDetailsActivity.class.getName(), intent.getComponent().getClassName());
		EventDetailsActivity details = Robolectric.buildActivity(EventDetailsActivity.class, intent)
				.setup().get();
		// The details come from a server reply, so the test waits until the event's subject shows
		// in the details layout.
		waitFor(() -> shows(details.findViewById(R.id.layout_details), "学习摄影"));
		assertEquals(Integer.parseInt(event), intent.getIntExtra("eventId", 0));
		assertEquals("小钱", ((TextView) details.findViewById(R.id.user_name)).getText().toString());
		assertEquals("摄影", ((TextView) details.findViewById(R.id.user_tag1)).getText().toString());
	}

	@Test
	public void dayScreenRefreshedAfterAnEmptyReplyDropsItsHint() throws Exception {
		String uid = register("13800000013", "secret", "小孙");
		storeUser(uid, "小孙");
		LocalDate day = LocalDate.now().plusDays(2);
		GeneralSubActivity sub = startSub(CalendarDayFragment.class, new Intent()
				.putExtra("key_title", day.toString()).putExtra("calendar_day", day.toString()));
		View root = ((Fragment) fragmentOf(sub)).getView();
		View hint = root.findViewById(R.id.no_data_hint);
		waitFor(hint::isShown);
		// Published only after the empty reply, so only a refresh can bring it in.
		publish(uid, "学习围棋", day + " 09:30:00");
		// false pulls down from the top of the list, the refresh gesture, rather than the
		// next-page pull at the end.
		pull((PullToRefreshListView) root.findViewById(R.id.pull_refresh_list), false);
		waitFor(() -> shows(root, "学习围棋"));
		assertFalse(hint.isShown());
	}

	@Test
	public void emptyFirstMonthTurnsPagesAndLoginReloads() throws Exception {
		// No user yet: nothing cached and an empty first reply.
		YouKongMainActivity main = startMain();
		Fragment calendar = calendarOf(main);
		View root = calendar.getView();
		// With no user stored, the first month reply is empty and the no-data hint shows.
		waitFor(() -> shows(root, main.getString(R.string.no_data_hint)));
		LocalDate today = LocalDate.now();
		// The month title changes at once on each tap, so no waitFor is needed; going back and
		// then forward returns to this month.
		root.findViewById(R.id.btn_prex_month).performClick();
		assertTrue(shows(root, title(today.minusMonths(1))));
		root.findViewById(R.id.btn_next_month).performClick();
		assertTrue(shows(root, title(today)));

		// The mobile repeats the one used in dayScreenRefreshedAfterAnEmptyReplyDropsItsHint. The
		// base class resets the server before each test, so registering it again succeeds.
		String uid = register("13800000013", "secret", "小孙");
		post("member_upMember.jspx", "member.user_id", uid, "member.specialty_info", ",摄影");
		publish(uid, "学习摄影", today + " 08:00:00");
		// Signing in through the login screen, with no user stored beforehand, must make the
		// already open calendar reload and show the new event, with a badge of 1 on today.
		UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.user_name)).setText("13800000013");
		((EditText) login.findViewById(R.id.user_password)).setText("secret");
		login.findViewById(R.id.btn_login).performClick();
		waitFor(() -> shows(root, "学习摄影"));
		assertEquals("1", badge(dayCell(calendar, today.getDayOfMonth())));
	}
}

/*
 * Tests the event lists of the main screen and the details screen against the test server. It
 * covers the square tab's paging, the sliding menu's people, time and subject filters, details
 * with people counts and images, cached lists while the server is down, and paging in a filtered
 * list. Every screen opened through start is recorded in started, and destroyScreens pauses, stops
 * and destroys each one after the test so no screen keeps running into the next. Fragments are
 * found by the "android:switcher:<pager id>:<position>" tags that FragmentPagerAdapter gives its
 * pages. publish, listOf, calendarOf, shows and clickRow come from CalendarJobsTest.
 */
package com.lanvavik.android;

import static com.lanvavik.android.CalendarJobsTest.calendarOf;
import static com.lanvavik.android.CalendarJobsTest.clickRow;
import static com.lanvavik.android.CalendarJobsTest.listOf;
import static com.lanvavik.android.CalendarJobsTest.publish;
import static com.lanvavik.android.CalendarJobsTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanvavik.android.activity.EventDetailsActivity;
import com.lanvavik.android.activity.GeneralSubActivity;
import com.lanvavik.android.activity.ImgPreviewActivity;
import com.lanvavik.android.activity.YouKongMainActivity;
import com.lanvavik.android.fragment.ClassifyEventsFragment;
import com.lanvavik.android.fragment.SubjectTagsFragment;
import com.lanvavik.android.network.Protocol;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/** J13 square events, J14 filtered events, J15 event details. */
@Config(qualifiers = "w480dp-h1600dp")
public class EventListJobsTest extends AppTestBase {

	private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

	@After
	public void destroyScreens() {
		for (ActivityController<?> controller : started) {
			// Controllers were brought up with setup(), so they are taken down in the reverse
			// lifecycle order.
			controller.pause().stop().destroy();
		}
	}

	private <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup() drives the activity through create, start and resume, so its views exist on
		// return.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		started.add(controller);
		return controller.get();
	}

	private static Fragment squareOf(YouKongMainActivity main) {
		// Page 1 of the main pager holds a fragment whose own child pager has the square at page
		// 0. A change to either position or to the pager id breaks both lookups.
		Fragment tab = main.getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + R.id.pager + ":1");
		return tab.getChildFragmentManager().findFragmentByTag(
				"android:switcher:" + R.id.pager + ":0");
	}

	@Test
	public void squareShowsNearbyEventsByPagesAndOpensThem() throws Exception {
		String uid = register("13800000021", "secret", "小周");
		storeUser(uid, "小周");
		String day = LocalDate.now().plusDays(1) + " 10:00:00";
		// Latitudes rise by 0.001 per letter: A at 39.0001, then B at 39.001 up to L at 39.011,
		// twelve events in all.
		String nearest = publish(uid, "场次A", day, "act.lat", "39.0001",
				"act.image_url", "/upload/a1.jpg,/upload/a2.jpg");
		for (char c = 'B'; c <= 'L'; c++) {
			publish(uid, "场次" + c, day, "act.lat", String.valueOf(39.0 + (c - 'A') * 0.001));
		}

		YouKongMainActivity main = start(YouKongMainActivity.class, null);
		Fragment square = squareOf(main);
		ListView list = listOf(square);
		waitFor(() -> shows(list, "场次A"));
		// The first page holds 10 rows, and mode BOTH means more can still be loaded from the end.
		assertEquals(10, rows(list));
		PullToRefreshListView pull = (PullToRefreshListView) square.getView()
				.findViewById(R.id.pull_refresh_list);
		assertEquals(PullToRefreshBase.Mode.BOTH, pull.getMode());

		clickRow(list, "场次A");
		Intent details = nextStarted(main);
		assertEquals(EventDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(Integer.parseInt(nearest), details.getIntExtra("eventId", 0));

		// The first data row comes after the header rows; here it is 场次A. Its first image opens
		// the preview with both URLs, each prefixed with DEFAULT_IMAGE_HOST, in their order in
		// act.image_url.
		list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.action_image1).performClick();
		Intent preview = nextStarted(main);
		assertEquals(ImgPreviewActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals(List.of(Protocol.DEFAULT_IMAGE_HOST + "/upload/a1.jpg",
				Protocol.DEFAULT_IMAGE_HOST + "/upload/a2.jpg"),
				preview.getStringArrayListExtra("image_urls"));

		// Loading more brings in the remaining 2 events, 12 rows in all. The mode then drops to
		// PULL_FROM_START, so no further page can be requested.
		pull(pull, true);
		waitFor(() -> rows(list) == 12);
		waitFor(() -> shows(list, "场次L"));
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, pull.getMode());
	}

	@Test
	public void slidingMenuFiltersEventsBySubjectPeopleAndTime() throws Exception {
		String me = register("13800000022", "secret", "小吴");
		String friend = register("13800000023", "secret", "小郑");
		String other = register("13800000024", "secret", "小王");
		post("friend_addFriend.jspx", "myself.user_id", me, "friendMember.user_id", friend);
		// The friend agrees with status "1", so the friends filter shows 陪练网球.
		post("friend_agreeFriend.jspx", "myself.user_id", friend, "friendMember.user_id", me,
				"friend.friend_status", "1");
		storeUser(me, "小吴");
		DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
		LocalDate today = LocalDate.now();
		publish(me, "学习英语", today + " 00:00:00");
		publish(friend, "陪练网球", today.plusDays(3) + " 10:00:00");
		LocalDateTime soon = LocalDateTime.now().plusHours(1);
		publish(other, "咨询法律", soon.format(format));
		publish(me, "学习数学", today.plusDays(20) + " 10:00:00");
		String[] all = {"学习英语", "陪练网球", "咨询法律", "学习数学"};

		YouKongMainActivity main = start(YouKongMainActivity.class, null);
		// Each menu item is paired with exactly the subjects its list must show. The day entry
		// depends on the clock: if now plus one hour falls past midnight, 咨询法律 is tomorrow and
		// only 学习英语 is expected. 学习数学, 20 days out, falls outside the week.
		Object[][] entries = {
				{R.id.type_people_my, new String[] {"学习英语", "学习数学"}},
				{R.id.type_people_all, all},
				{R.id.type_people_friends, new String[] {"陪练网球"}},
				{R.id.type_people_nearby, all},
				{R.id.type_time_all, all},
				{R.id.type_time_new, new String[] {"咨询法律"}},
				{R.id.type_time_day, soon.toLocalDate().equals(today)
						? new String[] {"学习英语", "咨询法律"} : new String[] {"学习英语"}},
				{R.id.type_time_week, new String[] {"学习英语", "陪练网球", "咨询法律"}}};
		for (Object[] entry : entries) {
			main.findViewById((Integer) entry[0]).performClick();
			GeneralSubActivity sub = start(GeneralSubActivity.class, nextStarted(main));
			Fragment fragment = fragmentOf(sub);
			String[] expected = (String[]) entry[1];
			// Waiting for the first expected subject makes sure the list has loaded. Otherwise the
			// absence checks below would pass on an empty list.
			waitFor(() -> shows(fragment.getView(), expected[0]));
			for (String subject : all) {
				assertEquals(subject, List.of(expected).contains(subject),
						shows(fragment.getView(), subject));
			}
		}

		main.findViewById(R.id.type_category_study).performClick();
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(SubjectTagsFragment.class.getName(), pick.getStringExtra("key_class"));
		GeneralSubActivity tags = start(GeneralSubActivity.class, pick);
		ArrayList<View> found = new ArrayList<View>();
		tags.findViewById(R.id.flowlayout).findViewsWithText(found, "英语", View.FIND_VIEWS_WITH_TEXT);
		// Picking the "英语" tag finishes the tag screen with a result, which is then fed back to
		// the main screen by hand.
		found.get(0).performClick();
		assertTrue(tags.isFinishing());
		shadowOf(main).receiveResult(pick, shadowOf(tags).getResultCode(),
				shadowOf(tags).getResultIntent());
		Intent classify = nextStarted(main);
		assertEquals(ClassifyEventsFragment.class.getName(), classify.getStringExtra("key_class"));
		GeneralSubActivity sub = start(GeneralSubActivity.class, classify);
		// The title joins the study category and the tag, and only events with that subject are
		// listed.
		assertEquals("学习英语", sub.getSupportActionBar().getTitle());
		View root = ((Fragment) fragmentOf(sub)).getView();
		waitFor(() -> shows(root, "学习英语"));
		assertFalse(shows(root, "学习数学"));
	}

	@Test
	public void detailsShowEventPeopleCountsAndImages() throws Exception {
		String owner = register("13800000025", "secret", "小冯");
		String joiner = register("13800000026", "secret", "小陈");
		String waiting = register("13800000027", "secret", "小褚");
		String event = publish(owner, "陪练羽毛球", LocalDate.now().plusDays(2) + " 09:30:00",
				"act.join_date", LocalDate.now().plusDays(2) + " 12:30:00", "act.key", "2203",
				"act.paytype", "2", "act.payamount", "50", "act.scale", "8",
				"act.image_url", "/upload/b1.jpg,/upload/b2.jpg");
		for (String uid : new String[] {joiner, waiting}) {
			post("orderform_addOrderform.jspx", "orderform.act_id", event,
					"orderform.act_user_id", uid, "orderform.fq_user_id", uid);
		}
		// Only joiner is agreed, and waiting stays pending, so the screen shows 2 signed up and 1
		// agreed.
		post("act_agreeAct.jspx", "orderform.act_id", event, "orderform.act_user_id", joiner,
				"orderform.act_status", "1");
		storeUser(joiner, "小陈");
		// The cache is emptied so the cache-key wait below can only pass on this screen's own load
		// of the avatar.
		ImageLoader.getInstance().clearMemoryCache();

		EventDetailsActivity details = start(EventDetailsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), EventDetailsActivity.class)
						.putExtra("eventId", Integer.parseInt(event)).putExtra("userId", owner));
		View root = details.findViewById(R.id.layout_details);
		waitFor(() -> shows(root, "陪练羽毛球") && shownText(details, "已报名 2人"));
		// 09:30 to 12:30 gives "时长: 3小时", paytype 2 with amount 50 shows as "50元 (AA)", and scale
		// 8 gives "人数: 8人". The signed-in joiner is offered the leave label.
		for (String text : new String[] {"陪练羽毛球详情", "09:30", "时长: 3小时", "费用: 50元 (AA)",
				"人数: 8人", "地点: 五道口", "已同意 1人", details.getString(R.string.btn_apply_exit)}) {
			assertTrue(text, shownText(details, text));
		}
		// Keys 2201 to 2220 show the built-in avatar and the fixed name, not the owner's.
		assertEquals(details.getString(R.string.user_name_ning),
				((TextView) details.findViewById(R.id.user_name)).getText().toString());
		String man3 = "drawable://" + R.drawable.man3;
		waitFor(() -> !MemoryCacheUtils.findCacheKeysForImageUri(man3,
				ImageLoader.getInstance().getMemoryCache()).isEmpty());
		assertTrue(((ImageView) details.findViewById(R.id.user_head)).getDrawable()
				instanceof RoundedBitmapDisplayer.RoundedDrawable);

		details.findViewById(R.id.action_image2).performClick();
		Intent intent = nextStarted(details);
		assertEquals(ImgPreviewActivity.class.getName(), intent.getComponent().getClassName());
		ImgPreviewActivity preview = start(ImgPreviewActivity.class, intent);
		ViewPager pager = (ViewPager) preview.findViewById(R.id.pager);
		// The second image opens the preview with both images, not just the one clicked.
		assertEquals(2, pager.getAdapter().getCount());
	}

	@Test
	public void cachedCopiesShownWhenServerIsDown() throws Exception {
		String uid = register("13800000028", "secret", "小蒋");
		storeUser(uid, "小蒋");
		publish(uid, "学习书法", LocalDate.now() + " 10:00:00");
		YouKongMainActivity first = start(YouKongMainActivity.class, null);
		// The first screen must load both tabs so that their replies are cached before the server
		// stops.
		waitFor(() -> shows(listOf(squareOf(first)), "学习书法")
				&& shows(listOf(calendarOf(first)), "学习书法"));

		// Both tabs show their cached first replies, which stay when the server can't be had.
		// Croutons still queued from earlier tests would hold back the network error.
		Crouton.cancelAllCroutons();
		server.stop();
		YouKongMainActivity main = start(YouKongMainActivity.class, null);
		String error = main.getString(R.string.common_network_error);
		waitFor(() -> shownText(main, error));
		assertTrue(shows(listOf(squareOf(main)), "学习书法"));
		assertTrue(shows(listOf(calendarOf(main)), "学习书法"));

		// With no network at all, nothing is sent and the same error shows, the progress gone.
		Crouton.cancelAllCroutons();
		// Setting the active network to null makes the device seem offline.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		YouKongMainActivity offline = start(YouKongMainActivity.class, null);
		waitFor(() -> shownText(offline, error));
		// The same network error shows, and the square's progress view must not be left spinning.
		assertEquals(View.GONE, squareOf(offline).getView().findViewById(R.id.progress_container)
				.getVisibility());
	}

	@Test
	public void filteredEventsLoadMoreAgainAfterRefreshingPastTheLastPage() throws Exception {
		String uid = register("13800000029", "secret", "小韩");
		storeUser(uid, "小韩");
		// Seven events with a page size of 5 here give one full page and a second page of 2.
		for (int i = 0; i < 7; i++) {
			publish(uid, "场次" + i, LocalDate.now().plusDays(1) + " 10:00:00");
		}
		YouKongMainActivity main = start(YouKongMainActivity.class, null);
		main.findViewById(R.id.type_people_my).performClick();
		GeneralSubActivity sub = start(GeneralSubActivity.class, nextStarted(main));
		PullToRefreshListView pull = (PullToRefreshListView) ((Fragment) fragmentOf(sub)).getView()
				.findViewById(R.id.pull_refresh_list);
		ListView list = pull.getRefreshableView();
		waitFor(() -> rows(list) == 5);
		pull(pull, true);
		// The last page lowers the mode to PULL_FROM_START.
		waitFor(() -> rows(list) == 7 && pull.getMode() == PullToRefreshBase.Mode.PULL_FROM_START);
		pull(pull, false);
		// A refresh from the start goes back to the first 5 rows and restores mode BOTH, so more
		// can be loaded again.
		waitFor(() -> rows(list) == 5 && pull.getMode() == PullToRefreshBase.Mode.BOTH);
	}
}

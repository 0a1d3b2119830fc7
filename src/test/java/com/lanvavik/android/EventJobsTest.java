/*
 * Tests the event screens end to end against the test server. Each test registers users and
 * publishes an event by posting to server endpoints, and stores one user as the signed-in one. It
 * then opens the event's details screen and clicks through to joining, applicant handling,
 * messages, a report or the map. It checks both what the screens show and what the server then
 * holds. publish gives the event id that details and order need, and each later screen is opened
 * from the intent the previous screen started, so the steps of a test depend on one another in
 * order.
 */
package com.lanvavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.actionbarsherlock.view.MenuItem;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.Marker;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanvavik.android.activity.ActionMapActivity;
import com.lanvavik.android.activity.EventDetailsActivity;
import com.lanvavik.android.activity.EventMessagesActivity;
import com.lanvavik.android.activity.GeneralSubActivity;
import com.lanvavik.android.activity.SimpleRouteActivity;
import com.lanvavik.android.activity.UserLoginActivity;
import com.lanvavik.android.fragment.OrderPeoplesFragment;
import com.lanvavik.android.fragment.ReplyWriteFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/** J16 join or leave, J17 applicants, J18 messages, J19 report, J20 map and route. */
public class EventJobsTest extends AppTestBase {

	/** Publishes an event through the server's endpoint and answers its id. */
	static int publish(String host, String subject, String address) throws Exception {
		// The event id is read from the "act_id" field of the server's JSON reply, so a reply
		// without it throws here. The coordinates 39.99 and 116.47 are the ones
		// eventPlaceOnMapAndRoute expects on the map marker.
		return new JSONObject(post("act_addAct.jspx", "act.user_id", host, "act.subject", subject,
				"act.address", address, "act.act_date", "2030-05-01 19:00:00", "act.join_date",
				"2030-05-01 21:00:00", "act.lat", "39.99", "act.lon", "116.47")).getInt("act_id");
	}

	/**
	 * The visible layout_details is taken as the sign that the event has loaded. An event the
	 * server lacks never gets there, which is why detailsOfAnEventTheServerLacksShowAFailure opens
	 * its screen without this helper.
	 */
	private static EventDetailsActivity details(int act, String host) {
		EventDetailsActivity details = open(EventDetailsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), EventDetailsActivity.class)
						.putExtra("eventId", act).putExtra("userId", host));
		waitFor(() -> details.findViewById(R.id.layout_details).getVisibility() == View.VISIBLE);
		return details;
	}

	/**
	 * Only the title is set, and the tests use it to name the action ("reply", "report", "route").
	 * The wrapper lets a Robolectric item be passed to the ActionBarSherlock
	 * onOptionsItemSelected.
	 */
	static MenuItem menu(Context context, String title) {
		return new MenuItemWrapper(new RoboMenuItem(context).setTitle(title));
	}

	/**
	 * Header rows of this list count toward adapter positions, so tests add getHeaderViewsCount
	 * when they index rows directly.
	 */
	static ListView list(Activity activity) {
		return ((PullToRefreshListView) activity.findViewById(R.id.pull_refresh_list))
				.getRefreshableView();
	}

	/** The status the server holds for the user's order, or "none". */
	private static String order(int act, String uid) {
		// The server is asked directly, not the screen, so the check shows what was stored. An
		// empty reply means no order ("none"); otherwise act_status of the first entry is
		// returned. The tests expect "0" after joining, "1" after agreeing and "2" after refusing.
		try {
			JSONArray found = new JSONArray(post("orderform_getOrderByOrderUser.jspx",
					"orderform.act_id", String.valueOf(act), "orderform.act_user_id", uid));
			return found.length() == 0 ? "none" : found.getJSONObject(0).getString("act_status");
		} catch (Exception e) {
			// Checked exceptions are turned into an AssertionError so this can be called inside
			// waitFor lambdas.
			throw new AssertionError(e);
		}
	}

	/** Types into the writing screen (reply or report) and submits. */
	private static void submit(GeneralSubActivity screen, String content) {
		((EditText) screen.findViewById(R.id.edit_content)).setText(content);
		// The result shows asynchronously, so callers wait for the success or failure text after
		// this click.
		screen.findViewById(R.id.btn_submit).performClick();
	}

	@Test
	public void joinAndLeaveEvent() throws Exception {
		String host = register("13900000001", "pw", "主人");
		String guest = register("13900000002", "pw", "客人");
		int act = publish(host, "约饭", "望京SOHO");

		// Without a stored user the button opens the login.
		EventDetailsActivity anonymous = details(act, host);
		anonymous.findViewById(R.id.btn_manager).performClick();
		assertEquals(UserLoginActivity.class.getName(),
				nextStarted(anonymous).getComponent().getClassName());

		// From here the guest is the signed-in user, and a new details screen is opened for them.
		storeUser(guest, "客人");
		EventDetailsActivity details = details(act, host);
		TextView button = (TextView) details.findViewById(R.id.btn_manager);
		String join = details.getString(R.string.btn_apply_join);
		String leave = details.getString(R.string.btn_apply_exit);
		assertEquals(join, button.getText().toString());
		// The button turns into the leave label only after the join succeeds, and the server then
		// holds status "0" for the guest.
		button.performClick();
		waitFor(() -> leave.equals(button.getText().toString()));
		assertEquals("0", order(act, guest));

		// A second click withdraws the application, and the order is removed entirely rather than
		// given another status, so order answers "none".
		button.performClick();
		waitFor(() -> join.equals(button.getText().toString()));
		assertEquals("none", order(act, guest));
	}

	@Test
	public void ownerAgreesAndRefusesApplicants() throws Exception {
		String host = register("13900000011", "pw", "主人");
		String a = register("13900000012", "pw", "甲");
		String b = register("13900000013", "pw", "乙");
		String c = register("13900000014", "pw", "丙");
		int act = publish(host, "约饭", "望京SOHO");
		// The three applications are posted straight to the server, so all three are pending when
		// the host opens the screen.
		for (String uid : new String[] {a, b, c}) {
			post("orderform_addOrderform.jspx", "orderform.act_id", String.valueOf(act),
					"orderform.act_user_id", uid);
		}
		storeUser(host, "主人");
		EventDetailsActivity details = details(act, host);
		TextView signed = (TextView) details.findViewById(R.id.action_signed);
		// Formatted with 3, the number of applications posted above.
		String two = String.format(details.getString(R.string.action_signed_fmt), 3);
		waitFor(() -> two.equals(signed.getText().toString()));
		TextView button = (TextView) details.findViewById(R.id.btn_manager);
		// For the owner the button is the manage-orders label, and it opens GeneralSubActivity
		// hosting the fragment named in the "key_class" extra.
		assertEquals(details.getString(R.string.btn_manager_order), button.getText().toString());
		button.performClick();
		Intent intent = nextStarted(details);
		assertEquals(OrderPeoplesFragment.class.getName(), intent.getStringExtra("key_class"));

		GeneralSubActivity orders = open(GeneralSubActivity.class, intent);
		ListView list = list(orders);
		waitFor(() -> rows(list) == 3);
		assertEquals("甲", text(row(list, 0), R.id.user_name));
		// Agreeing on row 0 (甲) changes that row's state text to the agreed label. Refusing row 1
		// (乙, user b) is then checked on the server, which must hold "2" for b while a keeps "1".
		row(list, 0).findViewById(R.id.order_agree).performClick();
		String agreed = orders.getString(R.string.order_status_tongyi);
		waitFor(() -> rows(list) == 3 && agreed.equals(text(row(list, 0), R.id.user_state)));
		row(list, 1).findViewById(R.id.order_refuse).performClick();
		waitFor(() -> "2".equals(order(act, b)));
		assertEquals("1", order(act, a));

		// A pending row's view, reused for the refused one, offers no more buttons.
		ListView again = list(open(GeneralSubActivity.class, intent));
		waitFor(() -> rows(again) == 3);
		// The first data position comes after the header rows. Here first + 2 is 丙, still pending,
		// so its view shows the agree button. Passing that same view back for first + 1 (乙,
		// refused) must hide both buttons and clear the state text, so the adapter has to reset
		// every field of a reused row.
		int first = again.getHeaderViewsCount();
		View recycled = again.getAdapter().getView(first + 2, null, again);
		assertEquals(View.VISIBLE, recycled.findViewById(R.id.order_agree).getVisibility());
		again.getAdapter().getView(first + 1, recycled, again);
		assertEquals(View.GONE, recycled.findViewById(R.id.order_agree).getVisibility());
		assertEquals(View.GONE, recycled.findViewById(R.id.order_refuse).getVisibility());
		assertEquals("", text(recycled, R.id.user_state));
	}

	@Test
	public void detailsOfAnEventTheServerLacksShowAFailure() {
		// Event id 404 was never published, so the screen must show the load-failure text instead
		// of the details.
		EventDetailsActivity details = open(EventDetailsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), EventDetailsActivity.class)
						.putExtra("eventId", 404).putExtra("userId", "2"));
		waitFor(() -> shownText(details, details.getString(R.string.failed_load_event)));
	}

	@Test
	public void messagesListWriteAndReply() throws Exception {
		String host = register("13900000021", "pw", "主人");
		String guest = register("13900000022", "pw", "客人");
		int act = publish(host, "约饭", "望京SOHO");
		// The host's message is posted straight to the server, so the list holds exactly one row
		// before the guest writes.
		post("guestBook_add.jspx", "guestbook.actid", String.valueOf(act), "guestbook.userid",
				host, "guestbook.content", "七点集合");
		storeUser(guest, "客人");
		EventDetailsActivity details = details(act, host);
		details.findViewById(R.id.btn_messages).performClick();
		EventMessagesActivity messages = open(EventMessagesActivity.class, nextStarted(details));
		ListView list = list(messages);
		waitFor(() -> rows(list) == 1);
		assertEquals("七点集合", text(row(list, 0), R.id.message_content));

		// Write one from the menu, then reply to the host's message from the list.
		messages.onOptionsItemSelected(menu(messages, "reply"));
		writeAndReturn(messages, "我也去");
		waitFor(() -> rows(list) == 2);
		// The first data row sits at position getHeaderViewsCount. Clicking it starts the writer
		// as a reply to the host's message.
		list.performItemClick(row(list, 0), list.getHeaderViewsCount(), 0);
		writeAndReturn(messages, "好的");
		waitFor(() -> rows(list) == 3);
		// New messages are added after the existing one: row 1 is the guest's own message, and row
		// 2 is the reply, labelled as the guest replying to the host.
		assertEquals("我也去", text(row(list, 1), R.id.message_content));
		assertEquals("客人回复主人", text(row(list, 2), R.id.message_user));
	}

	private static void writeAndReturn(EventMessagesActivity messages, String content) {
		// The writer was started for a result, so its intent is taken from the started-for-result
		// queue, not from nextStarted.
		Intent intent = shadowOf(messages).getNextStartedActivityForResult().intent;
		GeneralSubActivity writer = open(GeneralSubActivity.class, intent);
		submit(writer, content);
		String sent = writer.getString(R.string.message_submit_success);
		waitFor(() -> shownText(writer, sent));
		// The main looper is advanced by 3100 ms after the success text appears, and the writer
		// must be finishing by then. So it closes itself within about 3.1 s of a successful send.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		assertTrue(writer.isFinishing());
		// The writer's result code is handed back to the messages screen; the callers then wait
		// for the list to grow by one row.
		shadowOf(messages).receiveResult(intent, shadowOf(writer).getResultCode(), null);
	}

	@Test
	public void failedMessageShowsFailure() throws Exception {
		storeUser(register("13900000031", "pw", "客人"), "客人");
		// The message is written for event "999", and the test expects the server to refuse it.
		GeneralSubActivity writer = startSub(ReplyWriteFragment.class,
				new Intent().putExtra("eventId", "999"));
		submit(writer, "有人吗");
		String failed = writer.getString(R.string.message_submit_failed);
		waitFor(() -> shownText(writer, failed));
		assertFalse(shownText(writer, writer.getString(R.string.message_submit_success)));
		// After the same 3100 ms delay that closes the writer on success, a failed send leaves the
		// screen open.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		assertFalse(writer.isFinishing());
	}

	@Test
	public void reportEventIsKept() throws Exception {
		String host = register("13900000041", "pw", "主人");
		String guest = register("13900000042", "pw", "客人");
		int act = publish(host, "约饭", "望京SOHO");
		storeUser(guest, "客人");
		EventDetailsActivity details = details(act, host);
		details.onOptionsItemSelected(menu(details, "report"));
		GeneralSubActivity report = open(GeneralSubActivity.class, nextStarted(details));
		submit(report, "虚假活动");
		String done = report.getString(R.string.report_submited);
		waitFor(() -> shownText(report, done));
		// The server keeps each report as a map: describe is the text typed, user_id is the
		// reporter (the guest), and report_user is the event's host.
		List<Map<String, String>> kept = server.reports();
		assertEquals(1, kept.size());
		assertEquals("虚假活动", kept.get(0).get("describe"));
		assertEquals(String.valueOf(act), kept.get(0).get("act_id"));
		assertEquals(guest, kept.get(0).get("user_id"));
		assertEquals(host, kept.get(0).get("report_user"));
	}

	@Test
	public void eventPlaceOnMapAndRoute() throws Exception {
		String host = register("13900000051", "pw", "主人");
		int act = publish(host, "约饭", "望京SOHO");
		// No user is stored here; showing the event and its map does not need one.
		EventDetailsActivity details = details(act, host);
		details.findViewById(R.id.action_addr).performClick();
		ActionMapActivity map = open(ActionMapActivity.class, nextStarted(details));
		List<Marker> markers = ((MapView) map.findViewById(R.id.map)).getMap()
				.getMapScreenMarkers();
		// The map holds exactly one marker, at the published coordinates, with the address as its
		// snippet and its info window already open.
		assertEquals(1, markers.size());
		Marker marker = markers.get(0);
		assertEquals("望京SOHO", marker.getSnippet());
		assertEquals(39.99, marker.getPosition().latitude, 1e-6);
		assertEquals(116.47, marker.getPosition().longitude, 1e-6);
		assertTrue(marker.isInfoWindowShown());

		// The route item must be handled (true) and must start SimpleRouteActivity, which takes
		// the address as its title.
		assertTrue(map.onOptionsItemSelected(menu(map, "route")));
		Intent intent = nextStarted(map);
		assertEquals(SimpleRouteActivity.class.getName(), intent.getComponent().getClassName());
		SimpleRouteActivity route = open(SimpleRouteActivity.class, intent);
		assertEquals("望京SOHO", route.getSupportActionBar().getTitle());
		// The route screen's map view is the first child of the content view.
		MapView routeMap = (MapView) ((ViewGroup) route.findViewById(android.R.id.content))
				.getChildAt(0);
		// The place is in view; the start (the last fix) may lie outside it.
		assertEquals("望京SOHO", routeMap.getMap().getMapScreenMarkers().get(0).getTitle());
	}
}

/*
 * Runs the people features against the stub server: my friends with accepting and the chat link,
 * nearby people paged by distance, search and contact invites, a user's profile, and the
 * notifications list. ask and befriend seed friend state, and rowFor reads it back from the
 * server. placed puts members at set offsets north of the app's location. Screens are reached
 * through the main screen's radio tabs and the people tab's pager, or by starting the general
 * sub-activity with a fragment class. waitForMessage cancels each message so that a later one can
 * appear.
 */
package com.lanvavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.MatrixCursor;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanvavik.android.activity.GeneralSubActivity;
import com.lanvavik.android.activity.UserLoginActivity;
import com.lanvavik.android.activity.YouKongMainActivity;
import com.lanvavik.android.cache.UserProfileCache;
import com.lanvavik.android.fragment.AddPeopleFragment;
import com.lanvavik.android.fragment.MyFriendsFragment;
import com.lanvavik.android.fragment.NearbyUserFragment;
import com.lanvavik.android.fragment.TabPeopleFragment;
import com.lanvavik.android.fragment.UserProfileFragment;
import com.lanvavik.android.network.data.MyFriendsItem;
import com.lanvavik.android.tools.DateTimeUtils;
import com.lanvavik.android.tools.MapLocationProxy;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import io.rong.imkit.RongIM;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;

/** J23 my friends, J24 nearby people, J25 add people, J26 a user's profile, J27 notifications. */
public class PeopleJobsTest extends AppTestBase {

	// ---- J23 my friends ----

	@Test
	public void myFriendsAcceptRequestOpenChatListAndAddPeople() throws Exception {
		String me = register("13800000010", "secret", "小明");
		String asker = register("13800000011", "secret", "小红");
		String friend = register("13800000012", "secret", "小刚");
		// me now has a pending request from asker and is already friends with friend.
		ask(asker, me);
		befriend(me, friend);
		storeUser(me, "小明");
		// Asking the application for a chat token brings RongIM up; the test waits for it before
		// reading its user info and conversation list.
		CCTXPriApplication.getApplication().requestUserToken();
		waitFor(() -> RongIM.getInstance() != null);

		YouKongMainActivity main = peopleTab();
		MyFriendsFragment friends = peoplePage(main, MyFriendsFragment.class);
		ListView list = list(friends);
		waitFor(() -> at(list, "小刚") >= 0 && at(list, "小红") >= 0);
		// An existing friend's row hides the accept button; only a pending request shows it.
		assertEquals(View.GONE, row(list, at(list, "小刚")).findViewById(R.id.friend_accept).getVisibility());
		// Loading the friends list also feeds RongIM's user info, so the chat library knows the
		// friend's nickname.
		assertEquals("小刚", RongIM.getInstance().getUserInfo(friend).getName());

		row(list, at(list, "小红")).findViewById(R.id.friend_accept).performClick();
		waitForMessage(main, R.string.friend_request_finished);
		// friend_status 1 marks the request as accepted in the server's row.
		assertEquals(1, rowFor(me, asker).getInt("friend_status"));
		waitFor(() -> row(list, at(list, "小红")).findViewById(R.id.friend_accept).getVisibility() == View.GONE);

		((View) friends.getView().findViewById(R.id.request_count).getParent()).performClick();
		assertEquals("conversationList", RongIM.getInstance().getLastStartRequest());

		// On the people tab the add item opens the add-people screen.
		main.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(main).setTitle("menu_add")));
		assertEquals(AddPeopleFragment.class.getName(), nextStarted(main).getStringExtra("key_class"));
	}

	@Test
	public void myFriendsShowCachedRowsBeforeTheServerAnswers() throws Exception {
		String me = register("13800000013", "secret", "小明");
		String friend = register("13800000014", "secret", "小刚");
		befriend(me, friend);
		storeUser(me, "小明");
		ListView first = list(peoplePage(peopleTab(), MyFriendsFragment.class));
		waitFor(() -> at(first, "小刚") >= 0);
		// The friendship is deleted on the server only after the first load, so the second screen
		// can show the friend only from its cache.
		post("friend_delFriend.jspx", "friend.user_id", me, "friend.friend_id", friend);

		MyFriendsFragment again = peoplePage(peopleTab(), MyFriendsFragment.class);
		// Checked right after setup, before the server can answer.
		assertTrue(at(list(again), "小刚") >= 0);
		// The server's empty list only shows the hint.
		waitFor(() -> again.getView().findViewById(R.id.no_data_hint).getVisibility() == View.VISIBLE);
	}

	// ---- J24 nearby people ----

	@Test
	public void nearbyPeopleByDistanceInPagesAddOne() throws Exception {
		String me = placed("13800000020", "小明", 0);
		String nearest = null;
		// Offsets run from 0.021 degrees for neighbour 1 down to 0.001 for neighbour 21, so
		// neighbour 21 is nearest. At about 111 km per degree of latitude, that is about 111 m for
		// the nearest and 2.3 km for the farthest, shown as 111m and 2km.
		for (int i = 1; i <= 21; i++) {
			nearest = placed(String.valueOf(13800000100L + i), "邻居" + i, 0.001 * (22 - i));
		}
		storeUser(me, "小明");
		YouKongMainActivity main = peopleTab();
		// The nearby page is looked up first only to reach its parent tab; the second tab of that
		// tab's strip is then tapped to show it.
		TabPeopleFragment tab = (TabPeopleFragment) peoplePage(main, NearbyUserFragment.class).getParentFragment();
		((ViewGroup) ((ViewGroup) tab.getView().findViewById(R.id.tabs)).getChildAt(0)).getChildAt(1).performClick();
		NearbyUserFragment nearby = peoplePage(main, NearbyUserFragment.class);
		ListView list = list(nearby);
		// A page holds 20 people, so 21 neighbours need a second page.
		waitFor(() -> rows(list) == 20);
		assertEquals(0, at(list, "邻居21"));
		assertEquals("111m", text(row(list, 0), R.id.user_distance));

		pull((PullToRefreshListView) nearby.getView().findViewById(R.id.pull_refresh_list), true);
		waitFor(() -> rows(list) == 21);
		assertEquals(20, at(list, "邻居1"));
		assertEquals("2km", text(row(list, 20), R.id.user_distance));

		// Row 0 is the nearest neighbour. The request appears in that neighbour's friend rows,
		// under me, with jointype 1.
		row(list, 0).findViewById(R.id.add_friend).performClick();
		waitForMessage(main, R.string.add_friend_sent1);
		assertEquals(1, rowFor(nearest, me).getInt("jointype"));
		// A second tap while the request waits: the message shows and the main screen stays.
		row(list, 0).findViewById(R.id.add_friend).performClick();
		waitForMessage(main, R.string.add_friend_sent3);
		// 3.1 seconds of looper time let any delayed work queued with the message run before
		// isFinishing is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		assertFalse(main.isFinishing());
		// update_friends reloads my friends: the request waits there.
		ListView friends = list(peoplePage(main, MyFriendsFragment.class));
		waitFor(() -> at(friends, "邻居21") >= 0);
		// The friend_status view is visible on the row of a request that is still waiting.
		assertEquals(View.VISIBLE,
				row(friends, at(friends, "邻居21")).findViewById(R.id.friend_status).getVisibility());

		// A view made anew starts again from page 1, where a new nearest neighbour now heads it.
		placed("13800000199", "邻居0", 0.0001);
		FragmentManager manager = nearby.getFragmentManager();
		// Detaching and reattaching destroys and rebuilds the fragment's view, and
		// executePendingTransactions runs each step at once. list(nearby) is read again because
		// the old ListView is gone.
		manager.beginTransaction().detach(nearby).commit();
		manager.executePendingTransactions();
		manager.beginTransaction().attach(nearby).commit();
		manager.executePendingTransactions();
		waitFor(() -> at(list(nearby), "邻居0") == 0 && rows(list(nearby)) == 20);
	}

	@Test
	public void chatFriendsWithoutAvatarAndMessageTimes() {
		// A friend with no image url must still become a chat friend carrying its nickname.
		MyFriendsItem friend = new MyFriendsItem();
		friend.user_id = 5;
		friend.nikename = "无头像";
		UserProfileCache.getInstance().updateMyFriends(List.of(friend));
		assertEquals("无头像", UserProfileCache.getInstance().getRongCloudFriends().get(0).getName());

		// formatDynamicDate is expected to render this instant as the word for yesterday followed
		// by the hour and minute.
		long yesterday = System.currentTimeMillis() - 36 * 3600 * 1000L;
		assertEquals(new SimpleDateFormat("昨天 HH:mm").format(new Date(yesterday)),
				DateTimeUtils.formatDynamicDate(RuntimeEnvironment.getApplication(), yesterday));
	}

	@Test
	public void nearbyAddWithoutStoredUserOpensLogin() throws Exception {
		// No storeUser call here, so the app has no stored user.
		placed("13800000030", "路人", 0.001);
		// startSub opens the general sub-activity with the fragment directly, without going
		// through the main screen.
		GeneralSubActivity activity = startSub(NearbyUserFragment.class, new Intent());
		ListView list = list(fragmentOf(activity));
		waitFor(() -> at(list, "路人") == 0);
		row(list, 0).findViewById(R.id.add_friend).performClick();
		assertEquals(UserLoginActivity.class.getName(),
				nextStarted(activity).getComponent().getClassName());
	}

	// ---- J25 add people ----

	@Test
	public void addPeopleSearchByPhoneAndByNickname() throws Exception {
		String me = register("13800000040", "secret", "小明");
		String other = register("13800000041", "secret", "张三丰");
		storeUser(me, "小明");
		GeneralSubActivity add = startSub(AddPeopleFragment.class, new Intent());

		// Searching by the full phone number finds the other member as row 0.
		GeneralSubActivity byPhone = search(add, R.id.add_from_mobile, "13800000041");
		ListView list = list(fragmentOf(byPhone));
		waitFor(() -> at(list, "张三丰") == 0);
		row(list, 0).findViewById(R.id.add_friend).performClick();
		waitForMessage(byPhone, R.string.add_friend_sent1);
		// A request sent from search is stored with jointype 1, as from nearby; the profile's add
		// button gives 2.
		assertEquals(1, rowFor(other, me).getInt("jointype"));

		GeneralSubActivity byName = search(add, R.id.add_from_nickname, "三丰");
		ListView found = list(fragmentOf(byName));
		waitFor(() -> at(found, "张三丰") == 0);
		// Tapping a found row opens the profile and passes the user id as an int under frined_id.
		click(found, 0);
		Intent profile = nextStarted(byName);
		assertEquals(UserProfileFragment.class.getName(), profile.getStringExtra("key_class"));
		assertEquals(Integer.parseInt(other), profile.getIntExtra("frined_id", 0));
	}

	@Test
	public void contactsOnThePhoneCallAndSmsInvite() {
		// The contacts provider is served by the Contacts cursor below, which holds two
		// name-and-number pairs.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(Phone.CONTENT_URI,
				new Contacts("老王", "13912345678", "短号", "12345"));
		GeneralSubActivity add = startSub(AddPeopleFragment.class, new Intent());
		add.findViewById(R.id.add_from_contacts).performClick();
		GeneralSubActivity contacts = open(GeneralSubActivity.class, nextStarted(add));
		ListView list = (ListView) contacts.findViewById(R.id.common_list);
		// Two contacts are supplied but only one row appears, so the screen drops the second
		// contact, whose number is 12345.
		assertEquals(1, list.getAdapter().getCount());
		// The row view is built straight from the adapter, without laying out the list.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("老王", text(row, R.id.people_name));

		row.findViewById(R.id.add_from_call).performClick();
		assertEquals("tel:13912345678", nextStarted(contacts).getDataString());
		row.findViewById(R.id.add_from_sms).performClick();
		Intent sms = nextStarted(contacts);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13912345678", sms.getDataString());
		assertEquals(contacts.getString(R.string.sms_youkong_hint), sms.getStringExtra("sms_body"));
	}

	// ---- J26 a user's profile ----

	@Test
	public void profileFromMyFriendsShowsUserMutualFriendsAndAccepts() throws Exception {
		String me = register("13800000050", "secret", "小明");
		String asker = register("13800000051", "secret", "小红");
		String both = register("13800000052", "secret", "共友");
		// Both me and asker are friends with the third member, which makes one mutual friend, and
		// asker has a pending request to me.
		befriend(me, both);
		befriend(asker, both);
		ask(asker, me);
		post("member_upMember.jspx", "member.user_id", asker, "member.personallable", "爱爬山",
				"member.city", "上海", "member.specialty_info", "摄影,绘画");
		storeUser(me, "小明");
		YouKongMainActivity main = peopleTab();
		ListView list = list(peoplePage(main, MyFriendsFragment.class));
		waitFor(() -> at(list, "小红") >= 0);
		click(list, at(list, "小红"));

		GeneralSubActivity profile = open(GeneralSubActivity.class, nextStarted(main));
		waitFor(() -> "小红".equals(text(profile.getWindow().getDecorView(), R.id.user_name)));
		View page = profile.getWindow().getDecorView();
		// The signature is shown with a "签名: " prefix, while skills and city are shown as stored.
		assertEquals("签名: 爱爬山", text(page, R.id.user_signature));
		assertEquals("摄影,绘画", text(page, R.id.user_skill));
		assertEquals("上海", text(page, R.id.user_addr));
		// The accept panel shows because the opened user has a pending request to me.
		assertEquals(View.VISIBLE, page.findViewById(R.id.accept_request_layout).getVisibility());

		page.findViewById(R.id.mutual_friend).performClick();
		ListView common = list(fragmentOf(open(GeneralSubActivity.class, nextStarted(profile))));
		waitFor(() -> at(common, "共友") == 0);

		page.findViewById(R.id.btn_add_accept).performClick();
		waitForMessage(profile, R.string.friend_request_finished);
		assertEquals(1, rowFor(me, asker).getInt("friend_status"));
		// Accepting also pushes a notice to the asker, which the stub server records by user id.
		waitFor(() -> !server.pushesFor(Integer.parseInt(asker)).isEmpty());
		assertTrue(server.pushesFor(Integer.parseInt(asker)).get(0).contains("小明同意了您的好友添加请求"));
	}

	@Test
	public void profileAddsDeletesAndRefuses() throws Exception {
		String me = register("13800000060", "secret", "小明");
		String stranger = register("13800000061", "secret", "路人");
		String friend = register("13800000062", "secret", "小刚");
		String asker = register("13800000063", "secret", "小红");
		befriend(me, friend);
		ask(asker, me);
		storeUser(me, "小明");

		// With extras 0 and 0 the user is a stranger, 1 and 0 a friend, and 0 and 1 a member
		// waiting on a request; the buttons checked below follow these values.
		GeneralSubActivity add = profile(stranger, 0, 0);
		TextView button = (TextView) add.findViewById(R.id.btn_add_delete);
		assertEquals(add.getString(R.string.str_add_friend), button.getText().toString());
		button.performClick();
		waitForMessage(add, R.string.add_friend_sent1);
		// A request sent from the profile is stored with jointype 2, unlike the 1 that nearby and
		// search give.
		assertEquals(2, rowFor(me, stranger).getInt("jointype"));

		GeneralSubActivity delete = profile(friend, 1, 0);
		button = (TextView) delete.findViewById(R.id.btn_add_delete);
		assertEquals(delete.getString(R.string.str_delete_friend), button.getText().toString());
		button.performClick();
		waitForMessage(delete, R.string.delete_success);
		// After the delete the server has no row for the friend, and the screen closes itself
		// after three seconds of looper time.
		assertNull(rowFor(me, friend));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(delete.isFinishing());

		GeneralSubActivity refuse = profile(asker, 0, 1);
		refuse.findViewById(R.id.btn_add_reject).performClick();
		waitForMessage(refuse, R.string.friend_request_finished);
		assertNull(rowFor(me, asker));
		waitFor(() -> !server.pushesFor(Integer.parseInt(asker)).isEmpty());
		// A refusal also pushes a notice to the asker.
		assertTrue(server.pushesFor(Integer.parseInt(asker)).get(0).contains("拒绝"));
	}

	// ---- J27 notifications ----

	@Test
	public void notificationsFromSettingsListPendingRequestsAndAccept() throws Exception {
		String me = register("13800000070", "secret", "小明");
		String asker = register("13800000071", "secret", "小红");
		befriend(me, register("13800000072", "secret", "小刚"));
		// me's own outgoing request does not appear in the list; only the incoming request from
		// asker does, as the count of 1 checks.
		ask(me, register("13800000073", "secret", "路人"));
		ask(asker, me);
		storeUser(me, "小明");
		YouKongMainActivity main = Robolectric.buildActivity(YouKongMainActivity.class).setup().get();
		((RadioButton) main.findViewById(R.id.radio_button3)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.message_notifation).performClick();

		GeneralSubActivity notes = open(GeneralSubActivity.class, nextStarted(main));
		ListView list = list(fragmentOf(notes));
		waitFor(() -> rows(list) == 1);
		assertEquals(0, at(list, "小红"));
		row(list, 0).findViewById(R.id.friend_accept).performClick();
		waitForMessage(notes, R.string.friend_request_finished);
		assertEquals(1, rowFor(me, asker).getInt("friend_status"));
		// An accepted request leaves the list, which then shows the empty hint.
		waitFor(() -> rows(list) == 0);
		assertEquals(View.VISIBLE, notes.findViewById(R.id.no_data_hint).getVisibility());
	}

	// ---- helpers ----

	/** Waits for the screen's message, then clears it so that the next one can show. */
	private static void waitForMessage(Activity activity, int message) {
		waitFor(() -> shownText(activity, activity.getString(message)));
		Crouton.cancelAllCroutons();
	}

	private static void ask(String from, String to) throws Exception {
		// Leaves a pending friend request from one member to another.
		post("friend_addFriend.jspx", "myself.user_id", from, "friendMember.user_id", to);
	}

	private static void befriend(String a, String b) throws Exception {
		// Sends a's request, then has b accept it with friend_status 1, so the two end up friends.
		ask(a, b);
		post("friend_agreeFriend.jspx", "myself.user_id", b, "friendMember.user_id", a,
				"friend.friend_status", "1");
	}

	/** The server's row for other in uid's friends list (asked either way or friends), or null. */
	private static JSONObject rowFor(String uid, String other) throws Exception {
		// Scans the server's answer in order and returns the first row whose user_id equals other.
		JSONArray rows = new JSONArray(post("portal_appBaseQuery.jspx", "project", "FRIEND",
				"modul", "selFriend", "user_id", uid));
		for (int i = 0; i < rows.length(); i++) {
			if (other.equals(rows.getJSONObject(i).getString("user_id"))) {
				return rows.getJSONObject(i);
			}
		}
		return null;
	}

	/** A member placed north of where the app stands, by degrees of latitude. */
	private static String placed(String mobile, String nickname, double north) throws Exception {
		String uid = register(mobile, "secret", nickname);
		// Only the latitude is offset from the location MapLocationProxy reports, with longitude
		// unchanged, so distance grows with north alone.
		post("member_upMember.jspx", "member.user_id", uid,
				"member.lat", String.valueOf(MapLocationProxy.getInstance().getGeoLat() + north),
				"member.lon", String.valueOf(MapLocationProxy.getInstance().getGeoLng()));
		return uid;
	}

	private static YouKongMainActivity peopleTab() {
		YouKongMainActivity main = Robolectric.buildActivity(YouKongMainActivity.class).setup().get();
		((RadioButton) main.findViewById(R.id.radio_button2)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** A page of the people tab's pager. */
	private static <T> T peoplePage(YouKongMainActivity main, Class<T> type) {
		// Searches the main screen's fragments for the people tab, then that tab's child pages,
		// and returns the first page of the wanted type. It fails the test if none is attached.
		for (Fragment tab : main.getSupportFragmentManager().getFragments()) {
			if (tab instanceof TabPeopleFragment) {
				for (Fragment page : tab.getChildFragmentManager().getFragments()) {
					if (type.isInstance(page)) {
						return type.cast(page);
					}
				}
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	private static GeneralSubActivity profile(String uid, int friendStatus, int requestType) {
		// The extras name the user and the relation the profile starts from; the user id goes in
		// as an int under frined_id.
		return startSub(UserProfileFragment.class, new Intent()
				.putExtra("frined_id", Integer.parseInt(uid))
				.putExtra("friend_status", friendStatus).putExtra("request_type", requestType));
	}

	/** Types the keyword into the entry's dialog and opens the search screen it starts. */
	private static GeneralSubActivity search(GeneralSubActivity add, int entry, String keyword) {
		add.findViewById(entry).performClick();
		// The entry's click shows a dialog; getLatestDialog picks it up so that the keyword can be
		// typed and confirmed.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dialog_edit)).setText(keyword);
		dialog.findViewById(R.id.dlg_ok).performClick();
		return open(GeneralSubActivity.class, nextStarted(add));
	}

	private static ListView list(Fragment fragment) {
		// Data rows live in the pull view's inner ListView, where header views come first.
		return ((PullToRefreshListView) fragment.getView().findViewById(R.id.pull_refresh_list))
				.getRefreshableView();
	}

	private static void click(ListView list, int index) {
		// Data index plus the header count gives the list position, e.g. index 0 with one header
		// is position 1; the position is also passed as the id.
		int position = list.getHeaderViewsCount() + index;
		list.performItemClick(row(list, index), position, position);
	}

	/** The index of the data row showing this nickname, or -1. */
	private static int at(ListView list, String nickname) {
		// row scrolls each row into view before its user_name is read, so rows off the screen are
		// found too; the first match wins.
		for (int i = 0; i < rows(list); i++) {
			if (nickname.equals(text(row(list, i), R.id.user_name))) {
				return i;
			}
		}
		return -1;
	}

	/** The phone's contacts as the contacts provider hands them: name and number rows. */
	private static class Contacts extends BaseCursor {
		private final MatrixCursor rows =
				new MatrixCursor(new String[] {Phone.DISPLAY_NAME, Phone.NUMBER});

		Contacts(String... namesAndNumbers) {
			// Takes the arguments two at a time, a name and then a number, so four strings make
			// two rows.
			for (int i = 0; i < namesAndNumbers.length; i += 2) {
				rows.addRow(new Object[] {namesAndNumbers[i], namesAndNumbers[i + 1]});
			}
		}

		@Override
		public boolean moveToNext() {
			return rows.moveToNext();
		}

		@Override
		public int getColumnIndex(String column) {
			return rows.getColumnIndex(column);
		}

		@Override
		public String getString(int column) {
			return rows.getString(column);
		}

		@Override
		public boolean isClosed() {
			return rows.isClosed();
		}

		@Override
		public void close() {
			rows.close();
		}
	}
}

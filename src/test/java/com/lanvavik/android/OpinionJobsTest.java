/*
 * Exercises the opinions page of the main screen against the stub server: list paging and images,
 * the two detail screens, likes, writing comments and opinions, and the photo-taking screen. say
 * and comment seed the server through the SAY query endpoint, and opinions reads it back to check
 * what the app sent. The screen helpers reach the opinions list through the fragment tags of two
 * nested view pagers and tap tabs and rows. They run the main looper so that queued work finishes
 * before a test asserts.
 */
package com.lanvavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuItemWrapper;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanvavik.android.activity.GeneralSubActivity;
import com.lanvavik.android.activity.ImgPreviewActivity;
import com.lanvavik.android.activity.TakePhotoActivity;
import com.lanvavik.android.activity.UserLoginActivity;
import com.lanvavik.android.activity.YouKongMainActivity;
import com.lanvavik.android.fragment.CreateEventFragment;
import com.lanvavik.android.fragment.OpinionDetails2Fragment;
import com.lanvavik.android.fragment.OpinionDetailsFragment;
import com.lanvavik.android.fragment.WriteCommentsFragment;
import com.lanvavik.android.fragment.WriteOpinionFragment;
import com.lanvavik.android.network.Protocol;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

/** J28-J31: the opinions list, an opinion's details and like, writing comments and opinions. */
public class OpinionJobsTest extends AppTestBase {

	/**
	 * Shared prefix of every opinion call; the caller appends the module name, e.g. SAY +
	 * "insertCoffeeSay".
	 */
	private static final String SAY = "portal_appBaseQuery.jspx?project=COFFEESAY&modul=";

	/**
	 * Posts a new visible opinion for uid and returns the coffeeid that the server's JSON answer
	 * assigns. imgurls holds image paths separated by @, or is empty for none, and anonymous is
	 * "1" or "0".
	 */
	private static String say(String uid, String content, String imgurls, String anonymous)
			throws Exception {
		return new JSONObject(post(SAY + "insertCoffeeSay", "userid", uid, "content", content,
				"imgurls", imgurls, "anonymous", anonymous, "visible", "1")).getString("coffeeid");
	}

	/**
	 * Adds a visible, non-anonymous comment to the given opinion; the server's answer is ignored.
	 */
	private static void comment(String uid, String coffeeid, String text) throws Exception {
		post(SAY + "insertCoffeePin", "userid", uid, "coffeeid", coffeeid, "pincontent", text,
				"anonymous", "0", "visible", "1");
	}

	/** The server's opinions as the user sees them, newest first. */
	private static JSONArray opinions(String uid) throws Exception {
		return new JSONArray(post(SAY + "listAllCoffeeSay", "userid", uid));
	}

	/** The main screen on its opinions page (square tab, second tab of its strip). */
	private static YouKongMainActivity mainOnOpinions() {
		// setup() takes the activity through create, start and resume, so its pager fragments and
		// views exist before the tab is tapped.
		YouKongMainActivity main = Robolectric.buildActivity(YouKongMainActivity.class).setup().get();
		squareTab(main, 1);
		return main;
	}

	/** Taps a tab of the square's strip: 0 events, 1 opinions. */
	private static void squareTab(YouKongMainActivity main, int tab) {
		// FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so this
		// finds the square page at position 1 of the main pager.
		Fragment square = main.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":1");
		// The strip's first child is the layout that holds the tab views, so its tab-th child is
		// the tab itself.
		ViewGroup strip = (ViewGroup) square.getView().findViewById(R.id.tabs);
		((ViewGroup) strip.getChildAt(0)).getChildAt(tab).performClick();
		// Idling the main looper runs the page switch and any posted work before the caller looks
		// at the list.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The main screen's action-bar add item; answers the screen it opens. */
	private static Intent add(YouKongMainActivity main) {
		// The item passed carries only the title menu_add and is wrapped in the action-bar
		// library's wrapper, the type this onOptionsItemSelected takes.
		main.onOptionsItemSelected(new MenuItemWrapper(new RoboMenuItem(main).setTitle("menu_add")));
		return nextStarted(main);
	}

	private static PullToRefreshListView opinionsList(YouKongMainActivity main) {
		Fragment square = main.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":1");
		// The opinions page sits in the square's own pager, with the same pager id and tag
		// pattern, so the same lookup is repeated in the square's child fragment manager.
		Fragment opinions = square.getChildFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":1");
		return (PullToRefreshListView) opinions.getView().findViewById(R.id.pull_refresh_list);
	}

	/** Rows of the list's own adapter (without the pull views). */
	private static int rows(PullToRefreshListView list) {
		return rows(list.getRefreshableView());
	}

	/** The i-th row of the list (0 the first), scrolled into view. */
	private static View row(PullToRefreshListView list, int i) {
		ListView view = list.getRefreshableView();
		// Header views come before the data rows, so data row i is at position headers + i; e.g.
		// with one header, row 0 is position 1.
		int position = view.getHeaderViewsCount() + i;
		// setSelection scrolls the row onto the screen, and settle lets layout run before the
		// child is read.
		view.setSelection(position);
		settle();
		// A ListView keeps children only for rows on screen, so the child index is the position
		// minus the first visible position.
		return view.getChildAt(position - view.getFirstVisiblePosition());
	}

	private static void clickRow(PullToRefreshListView list, int i) {
		ListView view = list.getRefreshableView();
		int position = view.getHeaderViewsCount() + i;
		// The item id comes from the list's adapter, so the click listener receives the same
		// arguments a real tap would give it.
		view.performItemClick(row(list, i), position, view.getItemIdAtPosition(position));
	}

	/**
	 * Asserts that the next started screen is the general sub-activity hosting the given fragment,
	 * which is named in the key_class extra, and returns that intent so the caller can open it.
	 */
	private static Intent startedSub(Activity activity, Class<?> fragment) {
		Intent intent = nextStarted(activity);
		assertEquals(GeneralSubActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(fragment.getName(), intent.getStringExtra("key_class"));
		return intent;
	}

	@Test
	public void opinionsListShowsPagesImagesAndAnonymous() throws Exception {
		String uid = register("13900000001", "secret", "老王");
		// The specialty gives the newest row a tag to check.
		post("member_upMember.jspx", "member.user_id", uid, "member.specialty_info", ",摄影");
		// Eleven opinions fill one page of ten plus one more. The 11th has six images and the 10th
		// is anonymous, so in a newest-first list they are rows 0 and 1.
		for (int i = 1; i <= 11; i++) {
			say(uid, "说" + i, i == 11 ? "/upload/1.jpg@/upload/2.jpg@/upload/3.jpg@/upload/4.jpg"
					+ "@/upload/5.jpg@/upload/6.jpg" : "", i == 10 ? "1" : "0");
		}
		YouKongMainActivity main = mainOnOpinions();
		PullToRefreshListView list = opinionsList(main);
		// Only the first page of 10 is loaded before the pull.
		waitFor(() -> rows(list) == 10);
		View newest = row(list, 0);
		assertEquals("说11", text(newest, R.id.opionion_content));
		assertEquals("摄影", text(newest, R.id.user_tag1));
		// Six images must fill all six slots, three in the top row and three in the bottom row.
		int[] slots = {R.id.top_img1, R.id.top_img2, R.id.top_img3, R.id.bot_img1, R.id.bot_img2,
				R.id.bot_img3};
		for (int slot : slots) {
			assertEquals(View.VISIBLE, newest.findViewById(slot).getVisibility());
		}
		newest.findViewById(R.id.bot_img3).performClick();
		Intent preview = nextStarted(main);
		assertEquals(ImgPreviewActivity.class.getName(), preview.getComponent().getClassName());
		ArrayList<String> urls = preview.getStringArrayListExtra("image_urls");
		// Tapping the sixth slot passes every url, each prefixed with the default image host;
		// index 5 is the sixth image.
		assertEquals(Protocol.DEFAULT_IMAGE_HOST + "/upload/6.jpg", urls.get(5));
		ImgPreviewActivity pages = Robolectric.buildActivity(ImgPreviewActivity.class, preview)
				.setup().get();
		// The preview pager has one page per image passed.
		assertEquals(6, ((ViewPager) pages.findViewById(R.id.pager)).getAdapter().getCount());

		View anonymous = row(list, 1);
		assertEquals(main.getString(R.string.str_niming_fabu), text(anonymous, R.id.user_name));
		int avatar = shadowOf(((ImageView) anonymous.findViewById(R.id.user_head)).getDrawable())
				.getCreatedFromResId();
		// The range check assumes the man1 to man10 drawable ids are consecutive.
		assertTrue(avatar >= R.drawable.man1 && avatar <= R.drawable.man10);

		// Pulling with true fetches the next page, which holds the one remaining opinion and
		// brings the count to 11. With no further page, the list then allows pulling only from the
		// start.
		pull(list, true);
		waitFor(() -> rows(list) == 11);
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, list.getMode());

		// A later start shows the cached first page, here while the server is away.
		server.stop();
		YouKongMainActivity again = mainOnOpinions();
		PullToRefreshListView cached = opinionsList(again);
		// The count is checked right after setup and again after the network error shows, so the
		// failed request must not clear the cached page.
		assertEquals(10, rows(cached));
		waitFor(() -> shownText(again, again.getString(R.string.common_network_error)));
		assertEquals(10, rows(cached));
	}

	@Test
	public void detailsWithCommentsPageOnAndTakeLikes() throws Exception {
		String uid = register("13900000002", "secret", "小赵");
		String id = say(uid, "有评论的咖说", "", "0");
		// Eleven comments are one more than a page of ten, so the details list shows 10 until it
		// is pulled.
		for (int i = 1; i <= 11; i++) {
			comment(uid, id, "评" + i);
		}
		// A stored user lets the like go through; the next test shows that without one, login
		// opens instead.
		storeUser(uid, "小赵");
		YouKongMainActivity main = mainOnOpinions();
		PullToRefreshListView list = opinionsList(main);
		waitFor(() -> rows(list) == 1);
		clickRow(list, 0);
		// An opinion that has comments opens OpinionDetailsFragment, while one without comments
		// opens OpinionDetails2Fragment, as the next two tests show.
		GeneralSubActivity details = open(GeneralSubActivity.class, startedSub(main, OpinionDetailsFragment.class));
		PullToRefreshListView comments = (PullToRefreshListView) details
				.findViewById(R.id.pull_refresh_list);
		waitFor(() -> rows(comments) == 10);
		settle();
		// The header counts all 11 comments even though only ten rows are loaded.
		assertTrue(shownText(details, details.getString(R.string.all_remarks_fmt, 11)));
		TextView zan = (TextView) details.findViewById(R.id.opionion_zan);
		// Comments are listed newest first, so the last one added heads the list.
		assertEquals("评11", text(row(comments, 0), R.id.user_comment));
		pull(comments, true);
		waitFor(() -> rows(comments) == 11);

		zan.performClick();
		String liked = details.getString(R.string.str_opinion_zan, 1);
		// Waits for the like text to read a count of 1, then confirms the like on the server's own
		// zan_num.
		waitFor(() -> zan.getText().toString().equals(liked));
		assertEquals(1, opinions(uid).getJSONObject(0).getInt("zan_num"));
	}

	@Test
	public void detailsWithoutCommentsAndLikeWithoutUserOpensLogin() throws Exception {
		String uid = register("13900000003", "secret", "小钱");
		say(uid, "没评论的咖说", "", "0");
		YouKongMainActivity main = mainOnOpinions();
		PullToRefreshListView list = opinionsList(main);
		waitFor(() -> rows(list) == 1);
		clickRow(list, 0);
		GeneralSubActivity details = open(GeneralSubActivity.class, startedSub(main, OpinionDetails2Fragment.class));
		assertTrue(shownText(details, "没评论的咖说"));
		// With no stored user, both the like and the reply button open the login screen, and the
		// server's like count stays at 0.
		details.findViewById(R.id.opionion_zan).performClick();
		assertEquals(UserLoginActivity.class.getName(),
				nextStarted(details).getComponent().getClassName());
		details.findViewById(R.id.btn_write_reply).performClick();
		assertEquals(UserLoginActivity.class.getName(),
				nextStarted(details).getComponent().getClassName());
		assertEquals(0, opinions(uid).getJSONObject(0).getInt("zan_num"));
	}

	@Test
	public void writeCommentRaisesTheCount() throws Exception {
		String uid = register("13900000004", "secret", "小孙");
		String id = say(uid, "等评论", "", "0");
		storeUser(uid, "小孙");
		YouKongMainActivity main = mainOnOpinions();
		PullToRefreshListView list = opinionsList(main);
		waitFor(() -> rows(list) == 1);
		clickRow(list, 0);
		GeneralSubActivity details = open(GeneralSubActivity.class, startedSub(main, OpinionDetails2Fragment.class));
		details.findViewById(R.id.btn_write_reply).performClick();
		GeneralSubActivity write = open(GeneralSubActivity.class, startedSub(details, WriteCommentsFragment.class));

		// Submitting with empty content only shows the prompt; the comment count checked later is
		// 1, so nothing was sent on this tap.
		write.findViewById(R.id.btn_submit).performClick();
		waitFor(() -> shownText(write, "请输入评论内容"));
		// Moves the main looper's clock forward five seconds, so any delayed work from the first
		// submit runs before the second submit.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		((EditText) write.findViewById(R.id.edit_content)).setText("说得好");
		// One tap on btn_niming makes the comment anonymous, as the stored anonymous value of 1
		// shows.
		write.findViewById(R.id.btn_niming).performClick();
		write.findViewById(R.id.btn_submit).performClick();
		waitFor(() -> shownText(write, write.getString(R.string.comment_submited)));
		JSONObject opinion = opinions(uid).getJSONObject(0);
		assertEquals(1, opinion.getInt("pin_num"));
		JSONObject stored = new JSONArray(post(SAY + "listCoffeePin", "coffeeid", id))
				.getJSONObject(0);
		assertEquals("说得好", stored.getString("pincontent"));
		assertEquals(1, stored.getInt("anonymous"));
		// The write screen closes some time after the success message; three seconds of looper
		// time are enough for that.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(write.isFinishing());
	}

	@Test
	public void writeOpinionWithPhotoHeadsTheList() throws Exception {
		String uid = register("13900000005", "secret", "小李");
		say(uid, "旧的咖说", "", "0");
		storeUser(uid, "小李");
		YouKongMainActivity main = mainOnOpinions();
		PullToRefreshListView list = opinionsList(main);
		waitFor(() -> rows(list) == 1);
		// On the opinions page the add item opens the opinion writer; on the events page it opens
		// the event creator, as checked at the end.
		Intent writing = add(main);
		assertEquals(WriteOpinionFragment.class.getName(), writing.getStringExtra("key_class"));
		GeneralSubActivity write = open(GeneralSubActivity.class, writing);

		write.findViewById(R.id.btn_take_photo).performClick();
		// The writer starts the photo screen for a result, and the photo screen in turn starts the
		// camera with an EXTRA_OUTPUT Uri.
		Intent take = shadowOf(write).getNextStartedActivityForResult().intent;
		assertEquals(TakePhotoActivity.class.getName(), take.getComponent().getClassName());
		TakePhotoActivity photo = Robolectric.buildActivity(TakePhotoActivity.class, take).setup().get();
		Intent camera = shadowOf(photo).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Writing a small JPEG to that output path gives the photo screen a file to read when it
		// receives RESULT_OK.
		try (FileOutputStream out = new FileOutputStream(output.getPath())) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
					.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(photo).receiveResult(camera, Activity.RESULT_OK, null);
		assertTrue(photo.isFinishing());
		// Robolectric does not pass results between activities, so the photo screen's result code
		// and intent are handed to the writer by hand.
		shadowOf(write).receiveResult(take, shadowOf(photo).getResultCode(),
				shadowOf(photo).getResultIntent());
		waitFor(() -> write.findViewById(R.id.top_img1).getVisibility() == View.VISIBLE);

		((EditText) write.findViewById(R.id.edit_subject)).setText("标题");
		((EditText) write.findViewById(R.id.edit_content)).setText("新的咖说");
		write.findViewById(R.id.btn_niming).performClick();
		write.findViewById(R.id.btn_submit).performClick();
		waitFor(() -> shownText(write, "咖说发布成功"));
		JSONObject stored = opinions(uid).getJSONObject(0);
		assertEquals("新的咖说", stored.getString("content"));
		assertEquals("标题", stored.getString("title"));
		// The server names the uploaded file itself, so only its pattern is checked.
		assertTrue(stored.getString("imgurls").matches("/upload/img\\d+\\.jpg"));
		assertEquals(1, stored.getInt("anonymous"));
		assertEquals(1, stored.getInt("visible"));

		// Pulling with false refreshes from the start, so the newly written opinion heads the
		// list.
		pull(list, false);
		waitFor(() -> rows(list) == 2);
		View head = row(list, 0);
		assertEquals("新的咖说", text(head, R.id.opionion_content));
		assertEquals(main.getString(R.string.str_niming_fabu), text(head, R.id.user_name));
		assertEquals(View.VISIBLE, head.findViewById(R.id.top_img1).getVisibility());

		// Back on the events page the add item creates an event again.
		squareTab(main, 0);
		assertEquals(CreateEventFragment.class.getName(), add(main).getStringExtra("key_class"));
	}

	@Test
	public void takePhotoCancelledOrNotWrittenGivesNoPhoto() throws Exception {
		TakePhotoActivity cancelled = Robolectric.buildActivity(TakePhotoActivity.class).setup().get();
		Intent camera = shadowOf(cancelled).getNextStartedActivityForResult().intent;
		// A cancelled capture finishes the photo screen with RESULT_CANCELED and produces no
		// photo.
		shadowOf(cancelled).receiveResult(camera, Activity.RESULT_CANCELED, null);
		assertTrue(cancelled.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());

		TakePhotoActivity photo = Robolectric.buildActivity(TakePhotoActivity.class).setup().get();
		camera = shadowOf(photo).getNextStartedActivityForResult().intent;
		File taken = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		try (FileOutputStream out = new FileOutputStream(taken)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
					.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// A folder that can't be removed stands where the scaled copy is written.
		File blocked = new File(taken.getParentFile(), "imgzoom.jpg");
		// Because the folder has a child, it cannot be deleted as an empty directory, so writing
		// imgzoom.jpg fails. The screen then shows its error text and stays open.
		assertTrue(new File(blocked, "kept").mkdirs());
		shadowOf(photo).receiveResult(camera, Activity.RESULT_OK, null);
		waitFor(() -> shownText(photo, "error...."));
		assertFalse(photo.isFinishing());
		// The child is removed before its folder, since only empty directories can be deleted.
		assertTrue(new File(blocked, "kept").delete() && blocked.delete());
	}
}

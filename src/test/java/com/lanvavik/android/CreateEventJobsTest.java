/*
 * Drives both create-event screens as a person would and checks what reaches the server. The first
 * test feeds in a GPS fix and opens the create screen from the main menu. It fills each field
 * through picker screens started for a result, picks an address among places set on the search,
 * and reads the intent for step two. The second test opens step two directly, sets a charge and
 * one image each from camera and gallery, publishes, and queries the server the way the calendar
 * and square screens do.
 */
package com.lanvavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps2d.MapView;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiSearch;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanvavik.android.activity.GeneralSubActivity;
import com.lanvavik.android.activity.PoiAroundSearchActivity;
import com.lanvavik.android.activity.YouKongMainActivity;
import com.lanvavik.android.fragment.CreateEventFragment;
import com.lanvavik.android.fragment.CreateEventFragment2;
import com.lanvavik.android.tools.MapLocationProxy;
import com.lanvavik.android.tools.PreferenceSettings;
import com.lanvavik.android.tools.PreferenceSettings.SettingsField;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

/** J21 and J22: create an event, step 1 and step 2. */
public class CreateEventJobsTest extends AppTestBase {

	/** Process-wide state: the location singleton. */
	@Before
	@After
	public void clearShared() throws Exception {
		// The location singleton is cleared before and after each test, so a fix set in one test
		// does not carry into the next through a static field.
		Field field = MapLocationProxy.class.getDeclaredField("instance");
		field.setAccessible(true);
		field.set(null, null);
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Opens the screen a fragment started for a result, lets it pick, and hands the result back. */
	private static void pick(GeneralSubActivity from, Consumer<GeneralSubActivity> choose) {
		// Each call takes one request off the queue of activities started for a result, and the
		// picker is built from that intent as a GeneralSubActivity.
		Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
		GeneralSubActivity picker = open(GeneralSubActivity.class, intent);
		choose.accept(picker);
		assertTrue(picker.isFinishing());
		// Passing back the same intent lets Robolectric match the request code the fragment used
		// when it started the picker.
		shadowOf(from).receiveResult(intent, shadowOf(picker).getResultCode(),
				shadowOf(picker).getResultIntent());
	}

	/**
	 * Tags are the flow layout's children in order, so index 1 picks tags[1] and index 18 picks
	 * hours[18].
	 */
	private static void clickTag(GeneralSubActivity picker, int index) {
		((ViewGroup) picker.findViewById(R.id.flowlayout)).getChildAt(index).performClick();
	}

	private static PoiItem place(String title, double lat, double lng, String type) {
		// The title also serves as the item id. With province and district set, the create screen
		// renders a picked place as title, a dot, then province, district and street.
		PoiItem item = new PoiItem(title, new LatLonPoint(lat, lng), title, "望京街1号");
		item.setProvinceName("北京市");
		item.setAdName("朝阳区");
		item.setTypeDes(type);
		return item;
	}

	@Test
	public void createEventStepOne() throws Exception {
		storeUser(register("13700000001", "pw", "主人"), "主人");
		// The fix's extras carry a city and a description. The main screen stores the city and
		// latitude in preferences, and the create screen prefills the address with the
		// description.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.99);
		fix.setLongitude(116.47);
		fix.setTime(System.currentTimeMillis());
		Bundle extras = new Bundle();
		extras.putString("city", "北京市");
		extras.putString("desc", "朝阳区阜通东大街");
		fix.setExtras(extras);
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

		YouKongMainActivity main = Robolectric.buildActivity(YouKongMainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("北京市", PreferenceSettings.getSettingString(app(), SettingsField.GEOCITY, null));
		assertEquals("39.99",
				PreferenceSettings.getSettingString(app(), SettingsField.GEOLAT, null));
		main.onOptionsItemSelected(EventJobsTest.menu(main, "menu_add"));
		Intent intent = nextStarted(main);
		assertEquals(CreateEventFragment.class.getName(), intent.getStringExtra("key_class"));
		GeneralSubActivity create = open(GeneralSubActivity.class, intent);
		assertEquals("朝阳区阜通东大街", text(create, R.id.addr_edit));

		// Subject and address are required.
		create.findViewById(R.id.btn_next).performClick();
		waitFor(() -> shownText(create, create.getString(R.string.action_empty_subject)));

		create.findViewById(R.id.radio_button0).performClick();
		assertTrue(create.findViewById(R.id.layout_subtype1).isShown());
		// Choosing the study subtype opens a tag picker, and the picked tag is joined after 学习 to
		// form the subject.
		create.findViewById(R.id.sub_xuexi).performClick();
		String[] tags = create.getResources().getStringArray(R.array.tags_study);
		pick(create, picker -> clickTag(picker, 1));
		assertEquals("学习" + tags[1], text(create, R.id.event_edit));

		create.findViewById(R.id.layout_date).performClick();
		String[] day = new String[1];
		pick(create, picker -> {
			// The date picker's fragment view holds the day list as its first child; the third
			// entry, position 2, is read from the adapter and then clicked.
			ListView days = (ListView) ((ViewGroup) ((Fragment) fragmentOf(picker)).getView())
					.getChildAt(0);
			day[0] = String.valueOf(days.getAdapter().getItem(2));
			days.performItemClick(null, 2, 2);
		});
		assertEquals(day[0], text(create, R.id.event_date));
		String[] hours = create.getResources().getStringArray(R.array.time_hour);
		create.findViewById(R.id.layout_start_time).performClick();
		// Start and end times pick tags 18 and 42 from the same time_hour list.
		pick(create, picker -> clickTag(picker, 18));
		create.findViewById(R.id.layout_end_time).performClick();
		pick(create, picker -> clickTag(picker, 42));
		assertEquals(hours[18], text(create, R.id.event_start_time));
		assertEquals(hours[42], text(create, R.id.event_end_time));

		((EditText) create.findViewById(R.id.addr_edit)).setText("");
		// Emptying the prefilled address makes the next tap fail on the address rule instead of
		// the subject rule.
		create.findViewById(R.id.btn_next).performClick();
		waitFor(() -> shownText(create, create.getString(R.string.action_empty_address)));

		// The address picked among places around: the all tab lists those within 2 km.
		PoiSearch.setPlaces(Arrays.asList(place("望京SOHO", 39.996, 116.48, "写字楼"),
				place("望京西园", 39.98, 116.46, "小区"), place("首都机场", 40.08, 116.6, "商家")));
		// The places screen is not started for a result; its choice is written back into the
		// create form and checked once it finishes.
		create.findViewById(R.id.btn_select_addr).performClick();
		PoiAroundSearchActivity around = open(PoiAroundSearchActivity.class,
				nextStarted(create));
		assertEquals(1, ((MapView) around.findViewById(R.id.map)).getMap()
				.getMapScreenMarkers().size());
		ViewPager pager = (ViewPager) around.findViewById(R.id.pager);
		assertEquals(4, pager.getAdapter().getCount());
		for (int id : new int[] {R.string.poi_all_pager, R.string.poi_office_pager,
				R.string.poi_village_pager, R.string.poi_store_pager}) {
			assertTrue(shownText(around, around.getString(id)));
		}
		ListView places = ((PullToRefreshListView) around.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView()
				.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		// From the fix at 39.99, 116.47 the first two places lie about 1.1 km and 1.4 km away and
		// the third about 15 km, so two rows remain.
		waitFor(() -> rows(places) == 2);
		View first = row(places, 0);
		assertEquals("望京SOHO", ((TextView) first.findViewById(R.id.item_addr)).getText());
		// The click position adds the header count, since data row 0 sits below the list's
		// headers.
		places.performItemClick(first, places.getHeaderViewsCount(), 0);
		assertTrue(around.isFinishing());
		assertEquals("望京SOHO.北京市朝阳区望京街1号", text(create, R.id.addr_edit));

		create.findViewById(R.id.btn_next).performClick();
		// Step two is started for a result, with every step-one field carried as an extra.
		Intent next = shadowOf(create).getNextStartedActivityForResult().intent;
		assertEquals(CreateEventFragment2.class.getName(), next.getStringExtra("key_class"));
		assertEquals("学习" + tags[1], next.getStringExtra("subject"));
		assertEquals("望京SOHO.北京市朝阳区望京街1号", next.getStringExtra("addr"));
		assertEquals(day[0], next.getStringExtra("date"));
		assertEquals(hours[18], next.getStringExtra("start"));
		assertEquals(hours[42], next.getStringExtra("end"));
	}

	@Test
	public void createEventStepTwoPublishes() throws Exception {
		String uid = register("13700000002", "pw", "主人");
		storeUser(uid, "主人");
		// Today in yyyy-MM-dd form, the same form the date extra and the server's act_date use.
		String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
		GeneralSubActivity step2 = startSub(CreateEventFragment2.class, new Intent()
				.putExtra("key_title", "约饭").putExtra("subject", "约饭").putExtra("addr", "望京SOHO")
				.putExtra("date", today).putExtra("start", "19:00").putExtra("end", "21:00"));
		((EditText) step2.findViewById(R.id.people_edit)).setText("6");
		((EditText) step2.findViewById(R.id.details_edit)).setText("吃火锅");
		// The third charge option, item 2, asks for an amount. Entering 50 turns the button into
		// AA(50), and at the end the event is expected to hold paytype 2 and payamount 50.
		step2.findViewById(R.id.charge_btn).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		Dialog amount = ShadowDialog.getLatestDialog();
		((EditText) amount.findViewById(R.id.dialog_edit)).setText("50");
		amount.findViewById(R.id.dlg_ok).performClick();
		assertEquals("AA(50)", text(step2, R.id.charge_btn));
		step2.findViewById(R.id.btn_shiming).performClick();

		// One image from the camera, one from the gallery; each is zoomed and uploaded.
		View progress = step2.findViewById(R.id.progress_container);
		step2.findViewById(R.id.layout_bg_camera).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		// The camera request carries an output uri. The test writes the JPEG there itself and
		// answers RESULT_OK with no data, since the image is read from that file.
		Intent camera = shadowOf(step2).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		writeJpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(step2).receiveResult(camera, Activity.RESULT_OK, null);
		// The progress view hides once the upload is done, so waiting on it keeps the two images
		// in order.
		waitFor(() -> progress.getVisibility() != View.VISIBLE);

		// A pick that no provider has a file for is dropped.
		step2.findViewById(R.id.layout_bg_camera).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		shadowOf(step2).receiveResult(shadowOf(step2).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		assertTrue(progress.getVisibility() != View.VISIBLE);

		// Gallery answers every query with this path, so the path is set before the provider is
		// created under the media authority.
		Gallery.path = new File(app().getCacheDir(), "gallery.jpg").getPath();
		writeJpeg(new File(Gallery.path));
		Robolectric.buildContentProvider(Gallery.class).create("media");
		step2.findViewById(R.id.layout_bg_camera).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		Intent gallery = shadowOf(step2).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		shadowOf(step2).receiveResult(gallery, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		waitFor(() -> progress.getVisibility() != View.VISIBLE);

		step2.findViewById(R.id.btn_add).performClick();
		waitFor(() -> shownText(step2, "活动发布成功"));
		// Advancing the looper 3.1 s lets the screen close after its success message with
		// RESULT_OK.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		assertTrue(step2.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(step2).getResultCode());

		// Now on the calendar and the square, asked as those screens ask.
		JSONObject event = new JSONArray(post("act_getActByDate.jspx", "act.user_id", uid,
				"dateType", "month", "act.act_date", today.substring(0, 8) + "01", "isValid", "0"))
				.getJSONArray(0).getJSONObject(0);
		// The calendar query above starts from the month's first day: substring(0, 8) keeps
		// yyyy-MM-, and appending 01 completes it. This square query, centred at 39.0, 116.0 with
		// a radius of 1000000000, should list the new event first under the same act_id.
		JSONObject near = new JSONArray(post("act_getfj.jspx", "currentPage", "1", "pageSize",
				"10", "act.lat", "39.0", "act.lon", "116.0", "dis", "1000000000"))
				.getJSONArray(0).getJSONObject(0);
		assertEquals(event.getInt("act_id"), near.getInt("act_id"));
		assertEquals("约饭", event.getString("subject"));
		assertEquals(today + " 19:00:00", event.getString("act_date"));
		assertEquals(6, event.getInt("scale"));
		assertEquals(2, event.getInt("paytype"));
		assertEquals(50, event.getInt("payamount"));
		assertEquals(1111, event.getInt("key"));
		// image_url joins the uploaded paths with commas, one for the camera image and one for the
		// gallery image.
		String[] images = event.getString("image_url").split(",");
		assertEquals(2, images.length);
		for (String image : images) {
			// Each path is served under the /app4friendv2 prefix and must answer a non-empty body.
			URL served = new URL("http://127.0.0.1:" + PORT + "/app4friendv2" + image);
			try (InputStream in = served.openStream()) {
				assertTrue(in.readAllBytes().length > 0);
			}
		}
	}

	private static void writeJpeg(File file) throws Exception {
		// Parent folders are made first, since the camera output folder or cache folder may not
		// exist yet.
		file.getParentFile().mkdirs();
		// ImageIO.write answers false when no writer handles the format, and the assertion turns
		// that into a failure; the 800 by 600 image is all black.
		assertTrue(ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg",
				file));
	}

	/** The device's gallery: answers the picked image's file path. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static so the test can set it before Robolectric creates the provider instance.
		 */
		static String path;

		@Override
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			// The uri, selection and order are ignored: any query answers a single row whose one
			// value is path.
			MatrixCursor cursor = new MatrixCursor(columns);
			cursor.addRow(new Object[] {path});
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String where, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String where, String[] args) {
			return 0;
		}
	}
}

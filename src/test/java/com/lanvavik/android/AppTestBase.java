package com.lanvavik.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.sharesdk.tencent.qq.QQ;

import com.amap.api.services.poisearch.PoiSearch;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lanvavik.android.activity.GeneralSubActivity;
import com.lanvavik.android.activity.UserLoginActivity;
import com.lanvavik.android.cache.HttpRawResponseCache;
import com.lanvavik.android.cache.UserProfileCache;
import com.lanvavik.android.network.Protocol;
import com.lanvavik.android.tools.CityManager;
import com.lanvavik.android.tools.PreferenceSettings;

import com.sina.weibo.sdk.auth.sso.SsoHandler;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import io.rong.imkit.RongIM;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Runs the app under Robolectric against the stub server, with the app's singletons cleared
 * before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/** The server's port: the app's setting, unless STUB_PORT moves it for a parallel run. */
	protected static final int PORT = Integer.parseInt(System.getenv().getOrDefault("STUB_PORT",
			String.valueOf(StubServer.DEFAULT_PORT)));

	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		// Croutons left queued by an earlier test would hold back this test's messages.
		Crouton.cancelAllCroutons();
		server = StubServer.start(PORT);
		server.reset();
		if (PORT != StubServer.DEFAULT_PORT) {
			Protocol.DEFAULT_API_SERVICE_HOST = "http://127.0.0.1:" + PORT;
			Protocol.DEFAULT_IMAGE_HOST = Protocol.DEFAULT_API_SERVICE_HOST + "/app4friendv2";
		}
		clearSingleton(UserProfileCache.class);
		clearSingleton(HttpRawResponseCache.class);
	}

	/** Clears what stand-ins and Crouton keep between tests. */
	@After
	public void clearStandIns() {
		Crouton.cancelAllCroutons();
		QQ.clearTestAccount();
		SsoHandler.clearTestAccount();
		PoiSearch.setPlaces(null);
		if (RongIM.getInstance() != null) {
			RongIM.getInstance().disconnect();
		}
	}

	private static void clearSingleton(Class<?> type) throws Exception {
		Field field = type.getDeclaredField("instance");
		field.setAccessible(true);
		field.set(null, null);
	}

	/** Runs the main looper until the condition holds (server replies arrive on it). */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A form POST to the stub server, as the app sends them; answers the reply's body. */
	protected static String post(String path, String... keysAndValues) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(URLEncoder.encode(keysAndValues[i], "UTF-8"))
					.append('=').append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(
				"http://127.0.0.1:" + PORT + "/app4friendv2/" + path)
				.openConnection();
		connection.setDoOutput(true);
		connection.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Registers a member through the server's own endpoint and answers their id. */
	protected static String register(String mobile, String password, String nickname)
			throws Exception {
		String reply = post("member_add.jspx", "member.mobile", mobile, "member.password", password,
				"member.nikename", nickname, "member.gender", "1", "member.city", "北京");
		return new JSONObject(reply).getJSONObject("member_add").getString("user_id");
	}

	/** Stores a signed-in user as the login screen does. */
	protected static void storeUser(String uid, String nickname) {
		Context context = RuntimeEnvironment.getApplication();
		PreferenceSettings.setSettingBoolean(context, PreferenceSettings.SettingsField.FIRST_START,
				false);
		PreferenceSettings.setSettingString(context, PreferenceSettings.SettingsField.USER_ID, uid);
		PreferenceSettings.setSettingString(context, PreferenceSettings.SettingsField.USER_NAME,
				nickname);
		UserProfileCache.getInstance().setUid(uid);
		UserProfileCache.getInstance().setNikename(nickname);
	}

	/** Whether a view of the activity's window shows this text (Crouton messages included). */
	protected static boolean shownText(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, text,
				View.FIND_VIEWS_WITH_TEXT);
		return !found.isEmpty();
	}

	protected static <T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Opens a fragment screen as the app does: GeneralSubActivity with its key_class. */
	protected static GeneralSubActivity startSub(Class<?> fragment, Intent extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GeneralSubActivity.class)
				.putExtras(extras).putExtra("key_class", fragment.getName());
		return open(GeneralSubActivity.class, intent);
	}

	/** Types into the login screen and taps its button. */
	protected static UserLoginActivity login(String mobile, String password) {
		return login(new Intent(), mobile, password);
	}

	protected static UserLoginActivity login(Intent intent, String mobile, String password) {
		UserLoginActivity activity = open(UserLoginActivity.class, intent);
		((EditText) activity.findViewById(R.id.user_name)).setText(mobile);
		((EditText) activity.findViewById(R.id.user_password)).setText(password);
		activity.findViewById(R.id.btn_login).performClick();
		return activity;
	}

	protected static String stored(PreferenceSettings.SettingsField field) {
		return PreferenceSettings.getSettingString(RuntimeEnvironment.getApplication(), field, null);
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	protected static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** Picks a province, then a city in it, on the form's two spinners as a person does. */
	protected static void pickCity(Activity activity, String province, String city) {
		CityManager manager = CityManager.getInstance(activity);
		int index = manager.getProSet().indexOf(province);
		List<String> cities = manager.getCitSet(index);
		Spinner towns = (Spinner) activity.findViewById(R.id.spinner_city);
		((Spinner) activity.findViewById(R.id.spinner_province)).setSelection(index);
		waitFor(() -> cities.get(0).equals(towns.getSelectedItem()));
		towns.setSelection(cities.indexOf(city));
		waitFor(() -> towns.getSelectedView() != null
				&& city.equals(((TextView) towns.getSelectedView()).getText().toString()));
	}

	/** The number of data rows, below the list's headers and above its footers. */
	protected static int rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		return adapter == null ? 0
				: adapter.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The data row at this index, as the list's adapter binds it. */
	protected static View row(ListView list, int index) {
		return list.getAdapter().getView(list.getHeaderViewsCount() + index, null, list);
	}

	/** Lets the main looper draw a frame (layout runs on it). */
	protected static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Drags the list down from its top (refresh) or up at its end (next page), and lets go. */
	protected static void pull(PullToRefreshListView list, boolean up) {
		ListView view = list.getRefreshableView();
		// Items past the header and footer pull views are the selectable ones.
		view.setSelection(view.getHeaderViewsCount() + (up ? rows(view) - 1 : 0));
		settle();
		float x = list.getWidth() / 2f;
		float y = up ? list.getHeight() * 0.8f : list.getHeight() * 0.2f;
		float step = up ? -30 : 30;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		float[] moves = {1, 2, 15};
		for (float m : moves) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x,
					y + m * step, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y + 15 * step, 0));
	}

	@SuppressWarnings("unchecked")
	protected static <T> T fragmentOf(GeneralSubActivity activity) {
		return (T) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	protected static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}

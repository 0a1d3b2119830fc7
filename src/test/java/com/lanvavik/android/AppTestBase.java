package com.lanvavik.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import cn.sharesdk.tencent.qq.QQ;

import com.amap.api.services.poisearch.PoiSearch;
import com.lanvavik.android.activity.GeneralSubActivity;
import com.lanvavik.android.cache.HttpRawResponseCache;
import com.lanvavik.android.cache.UserProfileCache;
import com.lanvavik.android.network.Protocol;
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

	/** Opens a fragment screen as the app does: GeneralSubActivity with its key_class. */
	protected static GeneralSubActivity startSub(Class<?> fragment, Intent extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GeneralSubActivity.class)
				.putExtras(extras).putExtra("key_class", fragment.getName());
		return Robolectric.buildActivity(GeneralSubActivity.class, intent).setup().get();
	}

	@SuppressWarnings("unchecked")
	protected static <T> T fragmentOf(GeneralSubActivity activity) {
		return (T) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	protected static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}

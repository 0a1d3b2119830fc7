package com.lanvavik.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.lanvavik.android.cache.HttpRawResponseCache;
import com.lanvavik.android.cache.UserProfileCache;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Runs the app under Robolectric against the stub server, with the app's singletons cleared
 * before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected StubServer server;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start(StubServer.DEFAULT_PORT);
		server.reset();
		clearSingleton(UserProfileCache.class);
		clearSingleton(HttpRawResponseCache.class);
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

	protected static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}

/*
 * Walks the app from its launcher activity through each screen it opens next. Each pass builds and
 * sets up the activity for the current intent. It then runs the main looper for two seconds so
 * replies and delayed starts can land, prints the class and title, and takes the intent that
 * activity started; null ends the walk.
 */
package com.lanvavik.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the program: the stub server, then the app from its launcher intent under Robolectric,
 * following the screens it opens. Run with: mvn test -Dtest=AppStart
 */
public class AppStart extends AppTestBase {

	@Test
	public void start() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(intent, 0);
		// Setting the resolved component lets the first pass read a class name, as later passes do
		// from the intents that screens start.
		intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
		while (intent != null) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> screen = (Class<? extends Activity>) Class
					.forName(intent.getComponent().getClassName());
			Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			System.out.println("Screen: " + screen.getSimpleName() + " \"" + activity.getTitle()
					+ "\"");
			intent = nextStarted(activity);
		}
	}
}

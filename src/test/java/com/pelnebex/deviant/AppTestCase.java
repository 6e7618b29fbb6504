package com.pelnebex.deviant;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.pelnebex.deviant.util.DbAdapter;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.Callable;

import standin.ImageContent;
import standin.StandInServer;

/**
 * Starts the stand-in server once and gives each test a new app: Robolectric lays out new files
 * per test, while the static database handle would survive from the last one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	@Before
	public void newApp() {
		StandInServer.start();
		ImageContent.install();
		System.setProperty("standin.data", "stubs/data");
		DbAdapter.mDb = null;
	}

	/** Lets the main looper's clock run until the condition holds, as the screens post with delays. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 300; i++) {
			if (condition.call()) return;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		fail("timed out");
	}

	public static HomeScreen home() {
		return Robolectric.buildActivity(HomeScreen.class).setup().get();
	}

	/** Taps a row of a list and returns the intent that the tap started, if any. */
	public static Intent tap(Activity activity, int position) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, position);
		return shadowOf(activity).getNextStartedActivity();
	}

	public static Intent tapHome(HomeScreen home, String module) {
		return tap(home, home.mIcons.indexOf(module));
	}

	public static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}
}

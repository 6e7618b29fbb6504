package com.pelnebex.deviant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ImageContent;
import standin.StandInServer;

/**
 * The start: launches the app as a launcher would, from the manifest's MAIN/LAUNCHER entry, and
 * prints the home screen. Run only when named: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		StandInServer.start();
		ImageContent.install();
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> home = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(home, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println(activity.getTitle());
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView title = (TextView) row.findViewById(R.id.homescreenitemtitle);
			TextView desc = (TextView) row.findViewById(R.id.homescreenitemdesc);
			System.out.println(title == null ? "[vendor logo]" : title.getText() + " - " + desc.getText());
		}
	}
}

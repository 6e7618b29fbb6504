package com.pelnebex.deviant.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.pelnebex.deviant.AppTestCase;
import com.pelnebex.deviant.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CustomListAdapterTest extends AppTestCase {

	private Context context;
	private DbAdapter db;

	@Before
	public void openDb() {
		context = RuntimeEnvironment.getApplication();
		db = new DbAdapter(context).open();
	}

	private CustomListAdapter item(String url, int thumbWidth, int thumbHeight, int adult) {
		CustomListAdapter adapter = new CustomListAdapter(context);
		adapter.addItem(db, "t", "d", url, "http://images.deviantart.com/t101.png", thumbWidth, thumbHeight, 1, 1, adult);
		return adapter;
	}

	private static int drawable(View row, int id) {
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static boolean downloads(View row) {
		return "http://images.deviantart.com/t101.png".equals(row.findViewById(R.id.mitemicon).getTag());
	}

	@Test
	public void eachRowTypeShowsItsSectionAndOnlyDirsAndItemsAreEnabled() {
		CustomListAdapter adapter = new CustomListAdapter(context);
		adapter.addItem(db, "Digital Art", "digitalart", null, null, 0, 0, 1, 0, 0);
		adapter.addItem(db, "t", "d", null, null, 0, 0, 1, 1, 0);
		adapter.addItem(db, null, null, null, null, 0, 0, 0, 2, 0);
		adapter.addItem(db, "Newest", null, null, null, 0, 0, 0, 3, 0);
		int[] sections = { R.id.dir, R.id.listitem, R.id.loadingitem, R.id.cattitle };
		View row = null;
		for (int position = 0; position < 4; position++) {
			row = adapter.getView(position, row, null);
			for (int s = 0; s < 4; s++) {
				assertEquals(s == position ? View.VISIBLE : View.GONE, row.findViewById(sections[s]).getVisibility());
			}
		}
		assertTrue(adapter.isEnabled(0) && adapter.isEnabled(1));
		assertFalse(adapter.isEnabled(2) || adapter.isEnabled(3));
	}

	@Test
	public void onlyJpgJpegAndPngCountAsImages() {
		assertTrue(downloads(item("http://x/a.JPEG", 100, 80, 0).getView(0, null, null)));
		View gif = item("http://x/a.gif", 100, 80, 0).getView(0, null, null);
		assertEquals(R.drawable.textonly, drawable(gif, R.id.mitemicon));
		assertEquals(View.GONE, gif.findViewById(R.id.progressBar1).getVisibility());
		assertEquals(R.drawable.textonly, drawable(item(null, 100, 80, 0).getView(0, null, null), R.id.mitemicon));
	}

	@Test
	public void thumbnailsOf200x200AndMoreAreNotDownloaded() {
		assertTrue(downloads(item("http://x/a.png", 199, 200, 0).getView(0, null, null)));
		View big = item("http://x/a.png", 200, 200, 0).getView(0, null, null);
		assertFalse(downloads(big));
		assertEquals(R.drawable.unknown, drawable(big, R.id.mitemicon));
	}

	@Test
	public void adultRowsFollowTheLock() {
		View locked = item("http://x/a.png", 100, 80, 1).getView(0, null, null);
		assertEquals(R.drawable.adultlock, drawable(locked, R.id.mitemicon));
		assertFalse(downloads(locked));
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("adultlock", false).commit();
		View open = item("http://x/a.gif", 300, 300, 1).getView(0, null, null);
		assertEquals(R.drawable.heart, drawable(open, R.id.categoryarrow));
		assertTrue(downloads(open));
	}
}

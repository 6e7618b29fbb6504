package com.pelnebex.deviant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnebex.deviant.util.DbAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class HomeJobsTest extends AppTestCase {

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static String query(String sql, String... args) {
		Cursor c = DbAdapter.mDb.rawQuery(sql, args);
		StringBuilder s = new StringBuilder();
		while (c.moveToNext()) s.append(c.getString(0)).append(c.isLast() ? "" : ",");
		c.close();
		return s.toString();
	}

	@Test
	public void homeListsModulesFromTheBundledDatabase() {
		HomeScreen home = home();
		assertTrue(new File(home.getFilesDir(), "../databases/deviant.db").exists());
		assertEquals(Arrays.asList("popular", "daily", "categories", "favorites", "search", "homesorting", "login",
				HomeScreen.KEY_FUERTELOGO), home.mIcons);

		ListView list = (ListView) home.findViewById(android.R.id.list);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("DAILY DEVIATIONS", ((TextView) row.findViewById(R.id.homescreenitemtitle)).getText().toString());
		assertEquals("TODAY'S PICKS", ((TextView) row.findViewById(R.id.homescreenitemdesc)).getText().toString());
		ImageView icon = (ImageView) row.findViewById(R.id.homescreenitemicon);
		assertEquals(R.drawable.i2, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertNull(list.getAdapter().getView(7, null, list).findViewById(R.id.homescreenitemtitle));
	}

	@Test
	public void logoRowOpensTheVendorsSite() {
		Intent web = tapHome(home(), HomeScreen.KEY_FUERTELOGO);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(Uri.parse("http://www.vendor.example/"), web.getData());
	}

	@Test
	public void updateLoadsTheVendorsCategoriesKeepingFavourites() throws Exception {
		HomeScreen home = home();
		DbAdapter.mDb.execSQL("update categories set fav = 1 where completepath = ?", new Object[] {"digitalart/drawings/fantasy"});
		home.findViewById(R.id.update).performClick();
		waitFor(() -> prefs().contains("categoriestimestamp"));

		assertEquals(String.valueOf(new File("stubs/data/categories.txt").lastModified() / 1000),
				prefs().getString("categoriestimestamp", null));
		assertEquals("9,7", query("select original_id || ',' || root_id from categories where completepath = ?", "photography/nature/macro"));
		assertEquals("13", query("select count(*) from categories"));
		assertEquals("digitalart/drawings/fantasy", query("select completepath from categories where fav > 0"));
	}

	@Test
	public void updateOfflineWithNoCategoriesLoadsTheBuiltInOnes() throws Exception {
		HomeScreen home = home();
		System.setProperty("standin.data", Files.createTempDirectory("empty").toString());
		DbAdapter.truncateTable2(DbAdapter.mDb);
		home.findViewById(R.id.update).performClick();
		waitFor(() -> prefs().contains("categoriestimestamp"));

		assertEquals("", prefs().getString("categoriestimestamp", null));
		assertEquals("12", query("select count(*) from categories"));
	}

	@Test
	public void searchSavesTheQueryAndListsResults() throws Exception {
		HomeScreen home = home();
		tapHome(home, "search");
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "fox");
		HomeScreen searched = Robolectric.buildActivity(HomeScreen.class, search).setup().get();
		Intent results = shadowOf(searched).getNextStartedActivity();
		assertEquals("fox", results.getStringExtra("search"));

		Cursor suggestions = home.getContentResolver().query(
				Uri.parse("content://com.pelnebex.deviant.SearchSuggestionProvider/suggestions"), null, null, null, null);
		assertTrue(suggestions.moveToFirst());
		assertEquals("fox", suggestions.getString(suggestions.getColumnIndexOrThrow("display1")));
		suggestions.close();

		SearchResultsList list = open(SearchResultsList.class, results);
		waitFor(() -> list.mAdapter != null && list.mAdapter.getCount() == 2);
		assertEquals(Arrays.asList("Red Fox in Snow", "Ode to the Fox"), list.mAdapter.mItems);
		assertEquals("Search: \"fox\"", list.getTitle().toString());

		list.DATAFEED = "http://offline.invalid/rss.xml";
		shadowOf(list).clickMenuItem(R.id.menu_refresh);
		waitFor(() -> list.mAdapter.getCount() == 2 && !list.mAdapter.mItemsType.contains(2));
	}

	@Test
	public void specialQueriesSwitchTheAdultLock() {
		HomeScreen off = Robolectric.buildActivity(HomeScreen.class,
				new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "ineedthisplease")).setup().get();
		assertEquals(false, prefs().getBoolean("adultlock", true));
		assertNull(shadowOf(off).getNextStartedActivity());
		Robolectric.buildActivity(HomeScreen.class,
				new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "IHadEnough")).setup();
		assertEquals(true, prefs().getBoolean("adultlock", false));
	}

	private static void drag(ListView list, int fromRow, float toY) {
		View row = list.getChildAt(fromRow);
		float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, (y + toY) / 2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, toY, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, toY, 0));
	}

	@Test
	public void sortingByDragReordersAndRemovesHomeRows() {
		ActivityController<HomeScreen> controller = Robolectric.buildActivity(HomeScreen.class).setup();
		HomeScreen home = controller.get();
		DragNDropListActivity sorting = open(DragNDropListActivity.class, tapHome(home, "homesorting"));
		ListView list = (ListView) sorting.findViewById(android.R.id.list);
		assertEquals("Daily deviations", ((TextView) list.getChildAt(1).findViewById(R.id.TextView01)).getText().toString());

		View first = list.getChildAt(0);
		drag(list, 1, first.getTop() + first.getHeight() / 2f);
		controller.pause().resume();
		assertEquals(Arrays.asList("daily", "popular", "categories"), home.mIcons.subList(0, 3));

		drag(list, 0, -20);
		controller.pause().resume();
		assertEquals(Arrays.asList("popular", "categories"), home.mIcons.subList(0, 2));
		assertEquals(7, home.mIcons.size());
	}

	@Test
	public void upgradeCopiesAgainKeepingFavouritesAndOrder() {
		home();
		DbAdapter.mDb.execSQL("update categories set fav = 1 where completepath = ?", new Object[] {"photography/urban"});
		DbAdapter.mDb.execSQL("update homescreen set sortindex = 0 where title = ?", new Object[] {"login"});
		DbAdapter.mDb.execSQL("insert into items (title, cachepath) values (?, ?)", new Object[] {"old", "_popular"});
		prefs().edit().putInt("dbversion", 1000).commit();

		HomeScreen home = home();
		assertEquals("0", query("select count(*) from items"));
		assertEquals("photography/urban", query("select completepath from categories where fav > 0"));
		assertEquals("login", home.mIcons.get(0));
		assertEquals(1030, prefs().getInt("dbversion", 0));
	}
}

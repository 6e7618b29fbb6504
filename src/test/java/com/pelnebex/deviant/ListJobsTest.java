package com.pelnebex.deviant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.pelnebex.deviant.avatar.DataInput;
import com.pelnebex.deviant.avatar.GetAvatarTask;
import com.pelnebex.deviant.util.CustomListAdapter;
import com.pelnebex.deviant.util.DbAdapter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class ListJobsTest extends AppTestCase {

	static CustomListAdapter rows(Activity screen) {
		return (CustomListAdapter) ((ListView) screen.findViewById(android.R.id.list)).getAdapter();
	}

	/** Waits until the feed is listed: an adapter with the given number of rows and no loading row. */
	static void waitForRows(Activity screen, int count) throws Exception {
		waitFor(() -> rows(screen) != null && rows(screen).getCount() == count && !rows(screen).mItemsType.contains(2));
	}

	/** Long-presses a row and picks the first entry of its context menu. */
	static void longPressAndPickFirst(Activity screen, int position) {
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		menu.getListView().performItemClick(null, 0, 0);
	}

	@Test
	public void popularListsTheFeedByPopularityAndOpensDetail() throws Exception {
		PopularList popular = open(PopularList.class, tapHome(home(), "popular"));
		waitForRows(popular, 11);
		assertEquals(Arrays.asList("Dragon at Dusk", "Red Fox in Snow", "Figure Study"), rows(popular).mItems.subList(0, 3));
		ImageView thumb = (ImageView) rows(popular).getView(0, null, null).findViewById(R.id.mitemicon);
		waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable);
		assertEquals(100, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
		Intent detail = tap(popular, 1);
		assertEquals(ShowDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(1, detail.getIntExtra("position", -1));
		assertEquals("_popular", detail.getStringExtra("tag"));
	}

	@Test
	public void dailyListsTheDailyDeviations() throws Exception {
		DailyList daily = open(DailyList.class, tapHome(home(), "daily"));
		waitForRows(daily, 3);
		assertEquals(Arrays.asList("Dragon at Dusk", "Red Fox in Snow", "Ode to the Fox"), rows(daily).mItems);
	}

	@Test
	public void categoriesOpenSubcategoriesAndTheirNewestDeviations() throws Exception {
		CategoryList top = open(CategoryList.class, tapHome(home(), "categories"));
		waitForRows(top, 3 + 1 + 11);
		assertEquals(Arrays.asList("Digital Art", "Photography", "Literature", "Newest in 'Categories'", "Night Street"),
				rows(top).mItems.subList(0, 5));

		Intent sub = tap(top, 0);
		assertEquals("digitalart", sub.getStringExtra("path"));
		CategoryList digital = open(CategoryList.class, sub);
		waitForRows(digital, 2 + 1 + 5);
		assertEquals(Arrays.asList("Drawings", "Paintings", "Newest in 'Digital Art'", "Stormy Sea", "Elf Archer",
				"Dragon at Dusk", "Portrait of a Stranger", "Figure Study"), rows(digital).mItems);
		assertEquals("digitalart/drawings", tap(digital, 0).getStringExtra("path"));

		Intent detail = tap(digital, 4);
		assertEquals(1, detail.getIntExtra("position", -1));
		assertEquals("digitalart", detail.getStringExtra("tag"));

		DbAdapter.mDb.delete("items", null, null);
		shadowOf(digital).clickMenuItem(R.id.menu_refresh);
		waitForRows(digital, 8);
	}

	@Test
	public void favouriteCategoriesAreMarkedListedOpenedAndRemoved() throws Exception {
		CategoryList top = open(CategoryList.class, tapHome(home(), "categories"));
		waitForRows(top, 15);
		longPressAndPickFirst(top, 1);
		assertEquals("Added to favourites", ShadowToast.getTextOfLatestToast());
		View row = rows(top).getView(1, null, null);
		assertEquals(View.VISIBLE, row.findViewById(R.id.categoryitem_star).getVisibility());

		FavList favs = open(FavList.class, tapHome(home(), "favorites"));
		assertEquals(Arrays.asList("Photography"), rows(favs).mItems);
		assertEquals(Arrays.asList("photography"), rows(favs).mItemsPath);
		Intent opened = tap(favs, 0);
		assertEquals("photography", opened.getStringExtra("path"));
		assertEquals(6L, opened.getLongExtra("root_id", 0));

		longPressAndPickFirst(favs, 0);
		assertEquals(0, rows(favs).getCount());
	}

	/** The action bar icon that GetAvatarTask set. */
	static BitmapDrawable actionBarIcon(ActionBarActivity screen) throws Exception {
		Object bar = screen.getSupportActionBar();
		Field decor = bar.getClass().getDeclaredField("mDecorToolbar");
		decor.setAccessible(true);
		Object wrapper = decor.get(bar);
		Field icon = wrapper.getClass().getDeclaredField("mIcon");
		icon.setAccessible(true);
		return (BitmapDrawable) icon.get(wrapper);
	}

	@Test
	public void authorGalleryAndFavouritesWithAvatar() throws Exception {
		Intent gallery = new Intent(RuntimeEnvironment.getApplication(), UserList.class).putExtra("user", "inkfox")
				.putExtra("mediacredit2", "http://images.deviantart.com/inkfox-avatar.gif");
		UserList user = open(UserList.class, gallery);
		waitForRows(user, 4);
		assertEquals(Arrays.asList("Stormy Sea", "Elf Archer", "Dragon at Dusk", "Figure Study"), rows(user).mItems);
		waitFor(() -> actionBarIcon(user) != null);
		assertEquals(57, actionBarIcon(user).getBitmap().getWidth());

		shadowOf(user).clickMenuItem(R.id.menuprofilefav);
		UserListFav favs = open(UserListFav.class, shadowOf(user).getNextStartedActivity());
		assertEquals("Favourites: inkfox", favs.getTitle().toString());
		waitForRows(favs, 3);
		assertEquals(Arrays.asList("Red Fox in Snow", "Ode to the Fox", "Portrait of a Stranger"), rows(favs).mItems);
	}

	@Test
	public void avatarFromAnUnreachablePageOrABadUrlIsEmpty() throws Exception {
		DataInput page = new DataInput();
		page.sourceURL = "nobody";
		page.ripThumb = true;
		page.ref = home();
		File icon = new File(page.ref.getExternalFilesDir(null), ".icon.jpg");
		new GetAvatarTask().execute(page).get(10, TimeUnit.SECONDS);
		assertEquals(0, icon.length());
		DataInput url = new DataInput();
		url.sourceURL = "inkfox-avatar.png";
		url.ref = page.ref;
		new GetAvatarTask().execute(url).get(10, TimeUnit.SECONDS);
		assertEquals(0, icon.length());
	}

	@Test
	public void adultRowsAreLockedUntilUnlocked() throws Exception {
		PopularList locked = open(PopularList.class, tapHome(home(), "popular"));
		waitForRows(locked, 11);
		View row = rows(locked).getView(2, null, null);
		assertEquals(R.drawable.adultlock, shadowOf(((ImageView) row.findViewById(R.id.mitemicon)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.x, shadowOf(((ImageView) row.findViewById(R.id.categoryarrow)).getDrawable()).getCreatedFromResId());
		assertNull(tap(locked, 2));
		assertEquals("Adult content is locked", ShadowToast.getTextOfLatestToast());

		PreferenceManager.getDefaultSharedPreferences(locked).edit().putBoolean("adultlock", false).commit();
		PopularList open = open(PopularList.class, tapHome(home(), "popular"));
		waitForRows(open, 11);
		row = rows(open).getView(2, null, null);
		assertEquals(R.drawable.heart, shadowOf(((ImageView) row.findViewById(R.id.categoryarrow)).getDrawable()).getCreatedFromResId());
		assertTrue(tap(open, 2) != null);
	}
}

package com.pelnebex.deviant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelnebex.deviant.util.CustomViewPager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import uk.co.senab.photoview.PhotoView;

public class DetailJobsTest extends AppTestCase {

	/** Opens the popular list from the home screen and taps a deviation. */
	static ShowDetail detail(int position) throws Exception {
		PopularList popular = open(PopularList.class, tapHome(home(), "popular"));
		ListJobsTest.waitForRows(popular, 11);
		ShowDetail detail = open(ShowDetail.class, tap(popular, position));
		shadowOf(Looper.getMainLooper()).idle();
		return detail;
	}

	static String title(ShowDetail detail) {
		return detail.getSupportActionBar().getTitle().toString();
	}

	static void slideshowFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void detailPagesShowImageTextAndToggleBarsOnTap() throws Exception {
		ShowDetail detail = detail(0);
		assertEquals("inkfox: Dragon at Dusk", title(detail));
		PhotoView photo = (PhotoView) detail.findViewById(R.id.timageview);
		waitFor(() -> photo.getDrawable() instanceof BitmapDrawable);
		assertEquals(400, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

		CustomViewPager pager = (CustomViewPager) detail.findViewById(R.id.pager);
		pager.setCurrentItem(6);
		assertEquals("quillmoth: Ode to the Fox", title(detail));
		assertEquals("quillmoth: Ode to the Fox", ((TextView) detail.findViewById(R.id.socializeActionBar)).getText().toString());
		WebView text = (WebView) detail.findViewById(R.id.webView1);
		assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("a quiet fox goes by"));

		View bar = detail.findViewById(R.id.socializeActionBar);
		assertEquals(View.VISIBLE, bar.getVisibility());
		photo.getOnPhotoTapListener().onPhotoTap(photo, 0.5f, 0.5f);
		assertEquals(View.GONE, bar.getVisibility());
		assertFalse(detail.getSupportActionBar().isShowing());
	}

	@Test
	public void slideshowStepsWrapsAndStops() throws Exception {
		ShowDetail detail = detail(0);
		CustomViewPager pager = (CustomViewPager) detail.findViewById(R.id.pager);
		shadowOf(detail).clickMenuItem(R.id.menuslideshow);
		slideshowFor(4);
		assertEquals(1, pager.getCurrentItem());
		pager.setCurrentItem(10);
		slideshowFor(4);
		assertEquals(0, pager.getCurrentItem());

		shadowOf(detail).clickMenuItem(R.id.menuslideshow);
		slideshowFor(8);
		assertEquals(0, pager.getCurrentItem());
		assertFalse(pager.isSlideshow());
	}

	@Test
	public void profileOpensTheAuthorsGalleryWithAvatar() throws Exception {
		ShowDetail detail = detail(1);
		shadowOf(detail).clickMenuItem(R.id.menuprofile);
		Intent gallery = shadowOf(detail).getNextStartedActivity();
		assertEquals("lenswalker", gallery.getStringExtra("user"));
		UserList user = open(UserList.class, gallery);
		ListJobsTest.waitForRows(user, 4);
		assertEquals(Arrays.asList("Night Street", "Red Fox in Snow", "Forest Mist", "Sleeping Owl"), ListJobsTest.rows(user).mItems);
		waitFor(() -> ListJobsTest.actionBarIcon(user) != null);
		assertEquals(50, ListJobsTest.actionBarIcon(user).getBitmap().getWidth());
		assertEquals(186, new File(user.getExternalFilesDir(null), ".icon.jpg").length());
	}

	@Test
	public void gotoWebOpensTheDeviationsLink() throws Exception {
		ShowDetail detail = detail(0);
		shadowOf(detail).clickMenuItem(R.id.menugotoweb);
		Intent web = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(Uri.parse("http://inkfox.deviantart.com/art/Dragon-at-Dusk-101"), web.getData());
	}

	@Test
	public void shareHandsTitleAndLinkToTheChooser() throws Exception {
		ShowDetail detail = detail(0);
		shadowOf(detail).clickMenuItem(R.id.menushare);
		Intent chooser = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("inkfox: Dragon at Dusk http://inkfox.deviantart.com/art/Dragon-at-Dusk-101",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void downloadSavesTheImage() throws Exception {
		ShowDetail detail = detail(0);
		shadowOf(detail).clickMenuItem(R.id.menudownload);
		waitFor(() -> "Image downloaded".equals(ShadowToast.getTextOfLatestToast()));
		File[] folders = Environment.getExternalStorageDirectory().listFiles();
		assertEquals(1, folders.length);
		File[] saved = folders[0].listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().endsWith(".png"));
		assertEquals(new File("stubs/data/images/f101.png").length(), saved[0].length());
	}

	@Test
	public void setAsWallpaper() throws Exception {
		ShowDetail detail = detail(1);
		shadowOf(detail).clickMenuItem(R.id.menusetas);
		waitFor(() -> "Wallpaper set".equals(ShadowToast.getTextOfLatestToast()));
		Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(detail)).getBitmap(WallpaperManager.FLAG_SYSTEM);
		assertEquals(400, wallpaper.getWidth());
		assertEquals(300, wallpaper.getHeight());
	}

	static Menu menu(ShowDetail detail) {
		return ((Toolbar) detail.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
	}

	@Test
	public void downloadAndSetAsNeedAnImage() throws Exception {
		Menu text = menu(detail(6));
		assertFalse(text.findItem(R.id.menudownload).isEnabled());
		assertFalse(text.findItem(R.id.menusetas).isEnabled());
		Menu image = menu(detail(0));
		assertTrue(image.findItem(R.id.menudownload).isEnabled());
		assertTrue(image.findItem(R.id.menusetas).isEnabled());
	}

	@Test
	public void adultDeviationShowsTheLockUntilUnlocked() throws Exception {
		PopularList popular = open(PopularList.class, tapHome(home(), "popular"));
		ListJobsTest.waitForRows(popular, 11);
		Intent adult = new Intent(popular, ShowDetail.class).putExtra("position", 2).putExtra("tag", "_popular");
		ShowDetail locked = open(ShowDetail.class, adult);
		PhotoView photo = (PhotoView) locked.findViewById(R.id.timageview);
		assertEquals(R.drawable.idev_lock_alone, shadowOf(photo.getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, locked.findViewById(R.id.adultmessage).getVisibility());

		android.preference.PreferenceManager.getDefaultSharedPreferences(popular).edit().putBoolean("adultlock", false).commit();
		ShowDetail unlocked = open(ShowDetail.class, adult);
		PhotoView image = (PhotoView) unlocked.findViewById(R.id.timageview);
		waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
		assertEquals(View.GONE, unlocked.findViewById(R.id.adultmessage).getVisibility());
	}
}

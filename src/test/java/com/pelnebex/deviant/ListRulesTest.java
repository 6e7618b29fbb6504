package com.pelnebex.deviant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelnebex.deviant.util.DataItem;
import com.pelnebex.deviant.util.DbAdapter;
import com.pelnebex.deviant.util.DownloadText;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

public class ListRulesTest extends AppTestCase {

	private static void cacheOneItem(String timestamp) {
		DataItem item = new DataItem();
		item.ititle = "Cached";
		item.idescription = "";
		item.irating = "nonadult";
		new DbAdapter(org.robolectric.RuntimeEnvironment.getApplication()).createCacheItem(item, "_popular");
		if (timestamp != null) DbAdapter.mDb.execSQL("update items set cachetimestamp = ?", new Object[] {timestamp});
	}

	@Test
	public void aFreshCacheIsListedWithoutDownloading() throws Exception {
		HomeScreen home = home();
		cacheOneItem(null);
		PopularList popular = open(PopularList.class, tapHome(home, "popular"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(Collections.singletonList("Cached"), ListJobsTest.rows(popular).mItems);
	}

	@Test
	public void aStaleCacheIsDownloadedAgain() throws Exception {
		HomeScreen home = home();
		cacheOneItem("2000-01-01 00:00:00");
		PopularList popular = open(PopularList.class, tapHome(home, "popular"));
		ListJobsTest.waitForRows(popular, 11);
		assertEquals(Arrays.asList("Dragon at Dusk", "Red Fox in Snow"), ListJobsTest.rows(popular).mItems.subList(0, 2));
	}

	@Test
	public void anUnreachableFeedLeavesNoLoadingRow() throws Exception {
		File broken = Files.createTempDirectory("broken").toFile();
		Files.write(new File(broken, "deviations.tsv").toPath(), "1\tt\ta\tc\tnot a date\t1\tn\tn\t-\t-\t-\t-\t-\t-\n".getBytes());
		System.setProperty("standin.data", broken.getPath());
		DailyList daily = open(DailyList.class, tapHome(home(), "daily"));
		waitFor(() -> ListJobsTest.rows(daily) != null && ListJobsTest.rows(daily).mItemsType.contains(2));
		waitFor(() -> ListJobsTest.rows(daily).getCount() == 0);
	}

	@Test
	public void sampleSizeFollowsTheShorterSideOfLargeImages() {
		assertEquals(1, ShowDetail.calculateInSampleSize2(0, 900, 300, 300));
		assertEquals(1, ShowDetail.calculateInSampleSize2(300, 200, 300, 300));
		assertEquals(2, ShowDetail.calculateInSampleSize2(1200, 600, 300, 300));
		assertEquals(3, ShowDetail.calculateInSampleSize2(900, 1500, 300, 300));
	}

	@Test
	public void downloadTextGivesNothingForANon200Answer() {
		assertNull(new DownloadText().DownloadText("http://backend.deviantart.com/missing"));
	}
}

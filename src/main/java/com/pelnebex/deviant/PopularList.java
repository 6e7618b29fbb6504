/*
 * Shows a list of feed items that is read from a local database cache and refreshed from a remote
 * RSS feed when the cache is older than a threshold or when the user asks. onResume decides
 * between a refresh and a fill from the cache. refreshXml shows a loading row and starts a worker
 * thread that runs DOMparse, which replaces the cached rows for TAG inside one transaction. The
 * worker then posts back to the view, which removes the loading row and rebuilds the list through
 * fillData2. The worker and the UI thread share the count and canceledThread fields, and leaving
 * the screen or tapping an item interrupts the worker.
 */
package com.pelnebex.deviant;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.pelnebex.deviant.util.CustomListAdapter;
import com.pelnebex.deviant.util.DbAdapter;
import com.pelnebex.deviant.util.ParseUtil;

import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PopularList extends BaseActivity {

	/**
	 * Used as the cache key for every database read, clear and insert here, and passed to the
	 * detail screen together with the tapped position.
	 */
	private static String TAG = "_popular";

	private ListView lv;

	private static final int FAV_ADD = Menu.FIRST;
	private static final int FAV_REMOVE = Menu.FIRST + 1;

	public static int STRIP_DESC_LIMIT = 70;
	public String DATAFEED = "http://backend.deviantart.com/rss.xml";

	// CACHE Variables
	private Thread t1 = null;
	private DbAdapter mDbHelper;
	private Cursor mCachedItemsCursor;

	// MENU ITEMS
	private MenuItem refresh;

	CustomListAdapter mAdapter;

	/**
	 * Written by the worker thread from DOMparse's result and read later in the posted UI
	 * runnable, only for logging.
	 */
	private Integer count = 0;
	/**
	 * Set true by DOMparse whenever it stops early or fails, and reset to false at the start of
	 * each worker run.
	 */
	private Boolean canceledThread = false;
	/**
	 * Defaults to true when the preference has never been set, so adult items stay blocked until
	 * the user turns the lock off.
	 */
	private boolean adultlock;
	private SharedPreferences prefs = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		adultlock = prefs.getBoolean("adultlock", true);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.categorylist);
		mDbHelper = new DbAdapter(getApplicationContext());
		mDbHelper.open();
		// enable ActionBar app icon to behave as action to go back in app
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		lv = (ListView) findViewById(android.R.id.list);
		Intent startingIntent = getIntent();
		String title = startingIntent.getExtras().getString("title");
		setTitle(title);

		registerForContextMenu(lv);
		lv.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// These lists are indexed by list position, so they must stay in step with the
				// rows the adapter shows.
				Integer t_type = mAdapter.mItemsType.get(position);
				Integer t_adult = mAdapter.mItemsAdult.get(position);
				// Stops any refresh still in progress before leaving for the detail screen;
				// DOMparse only notices the interrupt at its Thread.interrupted checks.
				if (t1 != null) {
					t1.interrupt();
				}
				switch (t_type) {
				case CustomListAdapter.ITEM_TYPE_ITEM:
					// The loading row has a different type, so tapping it falls through the switch
					// and does nothing.
					if (t_adult > 0 && adultlock) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.adultcontent),
								Toast.LENGTH_SHORT).show();
					} else {
						Intent detail = new Intent(PopularList.this,
								ShowDetail.class);
						detail.putExtra("position", position);
						detail.putExtra("tag", TAG);
						startActivityForResult(detail, 0);
					}
					break;
				}
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		if (t1 != null) {
			t1.interrupt();
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void onResume() {
		super.onResume();

		// set cachetime for this viewed page
		String latestDate = mDbHelper.getLatestCacheItemDate(TAG);
		Log.v(TAG, latestDate);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// This fallback time is now minus twice the threshold, so if the stored date cannot be
		// parsed the age always comes out above the threshold and a refresh starts. For example,
		// with a threshold of 30, the fallback is 60 minutes old and 60 > 30.
		Date cachedate = new Date();
		cachedate.setTime(cachedate.getTime()
				- (DbAdapter.cachetimethreshold * 2L) * 60L * 1000L);
		try {
			cachedate = formatter.parse(latestDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Date currentdate = new Date();
		// The age is converted from milliseconds to whole minutes, so the threshold is compared in
		// minutes.
		Long timediff = (currentdate.getTime() - cachedate.getTime()) / (1000);
		timediff = timediff / 60;
		Log.v(TAG, "timedifference: " + timediff.toString());
		if (timediff > DbAdapter.cachetimethreshold) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					refreshXml(findViewById(R.id.catbase));
				}
			}, DailyList.HANDLER_WAIT);
		} else if (mAdapter == null) {

			fillData2();

			mAdapter.notifyDataSetChanged();
		
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		int position = info.position;
		// The favourite toggle is offered only for directory rows, and the label depends on the
		// row's current favourite flag.
		if (mAdapter.mItemsType.get(position).equals(CustomListAdapter.ITEM_TYPE_DIR)) {
			if (mAdapter.mItemsFav.get(position) > 0) {
				menu.add(0, FAV_REMOVE, 0, R.string.fav_off);
			} else {
				menu.add(0, FAV_ADD, 0, R.string.fav_on);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item
				.getMenuInfo();
		int position = info.position;
		Integer cat_id = mAdapter.mItemsIds.get(position);
		switch (item.getItemId()) {
		case FAV_ADD:
			mDbHelper.setFavCategoryStatus(cat_id, 1);
			Toast.makeText(this, getString(R.string.fav_add), Toast.LENGTH_LONG)
					.show();
			// Updates the adapter's copy as well as the database, so the row redraws without
			// querying the database again.
			mAdapter.mItemsFav.set(position, 1);
			mAdapter.notifyDataSetChanged();
			return true;
		case FAV_REMOVE:
			mDbHelper.setFavCategoryStatus(cat_id, 0);
			Toast.makeText(this, getString(R.string.fav_remove),
					Toast.LENGTH_LONG).show();
			mAdapter.mItemsFav.set(position, 0);
			mAdapter.notifyDataSetChanged();
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Assumes the first menu item is refresh, so refreshXml can disable it while a load runs.
		refresh = menu.getItem(0);
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.categorymenu, menu);
		refresh = menu.getItem(0);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_refresh: // Ovladam tu nase tlacitko
			refreshXml(findViewById(R.id.catbase));
			break;
		}
		return true;
	}

	public String ShortenString(String text, int maxLength) {
		// Each HTML tag becomes a single dot before the length check. For example, "<b>Hi</b>
		// there" becomes ".Hi. there". A result longer than maxLength is cut to maxLength
		// characters and "..." is added after them.
		String s = text.replaceAll("<(.*?)>", ".").trim();
		return (s.length() > maxLength ? s.substring(0, maxLength) + "..." : s);
	}

	private void fillData2() {
		// new fill
		if (mAdapter == null) {
			// After a refresh the adapter already exists with its loading row removed, so the
			// cached rows are appended to that same adapter.
			mAdapter = new CustomListAdapter(PopularList.this);
		}
		mCachedItemsCursor = mDbHelper.fetchCachedItems(TAG);
		mCachedItemsCursor.moveToFirst();
		while (!mCachedItemsCursor.isAfterLast()) {
			String pubdate = mCachedItemsCursor.getString(mCachedItemsCursor
					.getColumnIndexOrThrow("pubdate"));
			SimpleDateFormat formatter = new SimpleDateFormat(
					getString(R.string.date_format));
			String finaldate = pubdate;
			try {
				// If the date cannot be parsed, the raw pubdate text is shown as it is.
				long parsedate = Date.parse(pubdate);
				finaldate = formatter.format(parsedate);
			} catch (Exception e) {
				Log.i("INFO", "INVALID_DATE");
			}

			int adultstatus = CustomListAdapter.ITEM_NONADULT;
			// An item counts as adult only when its rating equals "adult", ignoring case.
			if (mCachedItemsCursor
					.getString(
							mCachedItemsCursor.getColumnIndexOrThrow("mediarating"))
					.equalsIgnoreCase("adult")) {
				adultstatus = CustomListAdapter.ITEM_ADULT;
			}
			mAdapter.addItem(
					mDbHelper,
					mCachedItemsCursor.getString(mCachedItemsCursor
							.getColumnIndexOrThrow("title")),
					ShortenString(
							finaldate
									+ ": "
									+ mCachedItemsCursor.getString(mCachedItemsCursor
											.getColumnIndexOrThrow("mediadescription")),
							STRIP_DESC_LIMIT),
					mCachedItemsCursor.getString(mCachedItemsCursor
							.getColumnIndexOrThrow("mediacontentimage")),
					mCachedItemsCursor.getString(mCachedItemsCursor
							.getColumnIndexOrThrow("mediathumbnail")),
					mCachedItemsCursor.getInt(mCachedItemsCursor
							.getColumnIndexOrThrow("mediathumbnailwidth")),
					mCachedItemsCursor.getInt(mCachedItemsCursor
							.getColumnIndexOrThrow("mediathumbnailheight")),
					mCachedItemsCursor.getInt(mCachedItemsCursor
							.getColumnIndexOrThrow("_id")), CustomListAdapter.ITEM_TYPE_ITEM, adultstatus);
			mCachedItemsCursor.moveToNext();
		}
		// Every column value is copied into the adapter during the loop, so the cursor can be
		// closed before the list is shown.
		mCachedItemsCursor.close();
		lv.setAdapter(mAdapter);
		lv.setEmptyView(findViewById(R.id.emptylist));
		// end new fill
	}

	/**
	 * Returns how many items were stored. The result is 0, with canceledThread set, when the
	 * download or parse fails or an interrupt is seen inside the loop. An interrupt seen before
	 * the download or before the loop also sets canceledThread and returns 0.
	 */
	public int DOMparse(String sURL) {
		int count = 0;
		Log.i("DOMparse", "START");
		if (Thread.interrupted()) {
			Log.i("DOMparse", "BREAK");
			canceledThread = true;
		} else {
			Document doc = null;
			try {
				URL url = new URL(sURL);
				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				// do not expand entity references from the remote feed
				dbf.setExpandEntityReferences(false);
				try {
					// the parser does not fetch or expand external entities referenced by the feed
					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException e) {
					// the parser does not support these features
				}
				DocumentBuilder db = dbf.newDocumentBuilder();
				doc = db.parse(new InputSource(url.openStream()));
				doc.getDocumentElement().normalize();
			} catch (Exception e) {
				Log.e(TAG, "XML Parsing Exception = " + e);
				canceledThread = true;
				return 0;
			}
			if (Thread.interrupted()) {
				Log.i("DOMparse", "BREAK");
				canceledThread = true;
			} else {
				NodeList nodeList = null;
				try {
					nodeList = doc.getElementsByTagName("item");
				} catch (Exception e) {
					Log.e(TAG, "NodeList item exception = " + e);
					canceledThread = true;
					return 0;
				}
				// The old items are cleared and the new ones inserted in one transaction. If the
				// loop returns early, setTransactionSuccessful is never called, so endTransaction
				// rolls back both the clear and the inserts and the previous cache survives.
				DbAdapter.mDb.beginTransaction();
				try {
					mDbHelper.clearOldCacheItems(TAG);
					for (int s = 0; s < nodeList.getLength(); s++) {

						Node node = nodeList.item(s);
						if (Thread.interrupted()) {
							Log.i("DOMparse", "BREAK");
							canceledThread = true;
							return 0;
						}
						mDbHelper.createCacheItem(ParseUtil.getDataItemFromElement((Element) node),TAG);
						count += 1;
					}
					DbAdapter.mDb.setTransactionSuccessful();
				} finally {
					DbAdapter.mDb.endTransaction();
				}
				Log.i("DOMparse", "END");
			}
		}
		return count;
	}

	public void refreshXml(final View v) {
		// Display the news feed as a ListView
		Log.i("XMLReader", "Refreshing XML Feed");
		if (mAdapter != null) {
			mAdapter.clearIcons();
		}
		// The new adapter starts with only a loading row, so the old items disappear from the
		// screen while the feed downloads.
		mAdapter = new CustomListAdapter(PopularList.this);
		if (refresh != null) {
			refresh.setEnabled(false);
		}
		lv.setAdapter(mAdapter);
		lv.setEmptyView(findViewById(R.id.emptylist));
		mAdapter.addItem(mDbHelper, null, null, null, null, 0, 0, 0, CustomListAdapter.ITEM_TYPE_LOADING, CustomListAdapter.ITEM_NONADULT);
		mAdapter.notifyDataSetChanged();
		t1 = new Thread(new Runnable() {
			public void run() {
				// tady pustim prohledavani
				Log.i("XMLReader", "STARTPROCESS:" + DATAFEED);
				// The worker does the network and database work off the UI thread. It then posts
				// the follow-up through the view, so the adapter and menu are changed on the UI
				// thread.
				canceledThread = false;
				count = DOMparse(DATAFEED);
				// time consuming process end
				v.postDelayed(new Runnable() {
					public void run() {
						Log.i("XMLReader", "COUNT:" + count.toString());
						Log.i("XMLReader", "CANCELED:" + canceledThread.toString());
						// Runs after every worker run, including cancelled or failed ones, so the
						// refresh item is always enabled again and the list is rebuilt from
						// whatever the cache holds.
						refresh.setEnabled(true);
						// Removes the loading row before fillData2 appends the cached items.
						mAdapter.clearLastItem();
						fillData2();
						mAdapter.notifyDataSetChanged();
						if (!canceledThread) {
							Log.i("XMLReader", "ENDPROCESS:" + DATAFEED);
							} else {
								Log.i("XMLReader", "CANCELEDPROCESS:" + DATAFEED);
							}
						}
					}, DailyList.HANDLER_WAIT);
				}
			});
			t1.start();

	}

	public void onDestroy() {
		super.onDestroy();
		// Guards against closing a cursor that was never created when no fill has run.
		if (mCachedItemsCursor != null) {
			mCachedItemsCursor.close();
		}

	}

}

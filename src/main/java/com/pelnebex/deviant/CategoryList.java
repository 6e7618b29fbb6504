/*
 * Lists the subcategories of one category followed by the recent deviations cached for its path,
 * and refreshes that cache from the site's RSS search feed. onCreate reads the category id, title
 * and path from the intent extras and builds the feed query. onResume compares the newest cached
 * date with DbAdapter.cachetimethreshold and either shows the cache or rebuilds the list and
 * schedules refreshXml. refreshXml runs DOMparse on a worker thread, which replaces the cached
 * rows for the path inside one transaction, then posts back to the UI thread to append them
 * through fillData2. All rows share one CustomListAdapter, so fillData must rebuild it before
 * items are appended.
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

import com.flurry.android.FlurryAgent;
import com.pelnebex.deviant.util.CustomListAdapter;
import com.pelnebex.deviant.util.DbAdapter;
import com.pelnebex.deviant.util.ParseUtil;

import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CategoryList extends BaseActivity {

	/**
	 * Maximum number of characters of the date and description line shown under each item before
	 * ShortenString appends "...".
	 */
	public static int STRIP_DESC_LIMIT = 70;
	/**
	 * Context menu ids; both are offset from Menu.FIRST so they stay distinct from each other.
	 */
	private static final int FAV_ADD = Menu.FIRST;
	private static final int FAV_REMOVE = Menu.FIRST + 1;

	private long rootID;
	private String title;

	/**
	 * Base search URL; onCreate appends the sort and category query once, so afterwards the field
	 * holds the full feed address.
	 */
	public String DATAFEED = "http://backend.deviantart.com/rss.xml?q=";
	private static String TAG = "_categories";
	private Cursor mCategoriesCursor;
	private Cursor mCachedItemsCursor;
	private String currentpath = TAG;
	private DbAdapter mDbHelper;
	private SharedPreferences prefs = null;
	/**
	 * Read from preferences in onCreate with a default of true, so adult items stay blocked unless
	 * the user turned the lock off.
	 */
	private boolean adultlock;
	private ListView lv = null;
	/**
	 * Worker thread started by refreshXml; kept so that onPause and item clicks can interrupt it.
	 */
	private Thread t1 = null;
	private Boolean canceledThread = false;
	/**
	 * First item of the options menu, disabled while a refresh runs and re-enabled when the worker
	 * posts its result.
	 */
	private MenuItem refresh;

	CustomListAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		adultlock = prefs.getBoolean("adultlock", true);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.categorylist);

		mDbHelper = new DbAdapter(getApplicationContext());
		mDbHelper.open();

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		lv = (ListView) findViewById(android.R.id.list);
		lv.setDivider(null);

		Intent startingIntent = getIntent();
		Bundle b = startingIntent.getExtras();

		// root_id selects which categories fetchCategories returns; path serves both as the cache
		// tag and as the feed's "in:" filter.
		rootID = b.getLong("root_id");
		title = b.getString("title");

		currentpath = b.getString("path");
		// A missing path means the top level, which uses TAG as its cache tag.
		if (currentpath == null) {
			currentpath = TAG;
		}

		// For example, path "a/b" gives "...rss.xml?q=in:a/b+sort:time", while the top level only
		// sorts by time.
		if (currentpath.equals(TAG)) {
			DATAFEED = DATAFEED + "sort:time";
			Log.v(TAG, "root category");
		} else {
			Toast.makeText(getApplicationContext(), currentpath.toString(), Toast.LENGTH_SHORT).show();

			DATAFEED = DATAFEED + "in:" + currentpath + "+sort:time";
			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put("subcategory", currentpath);
			FlurryAgent.logEvent("categories", parameters);
			Log.v(TAG, "category " + currentpath);
		}

		setTitle(title);

		registerForContextMenu(lv);

		lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String name = mAdapter.mItems.get(position);
				String path = mAdapter.mItemsPath.get(position);
				// Below the top level the clicked row's path is appended to the current one, so
				// "a" and "b" give "a/b"; at the top level the row's own path is used.
				if (currentpath != TAG) {
					path = currentpath.concat("/" + path);
				}
				Integer itemid = mAdapter.mItemsIds.get(position);

				Integer type = mAdapter.mItemsType.get(position);

				Integer adult = mAdapter.mItemsAdult.get(position);

				// Any running refresh is interrupted before leaving, though DOMparse only notices
				// this at its interrupt checks.
				if (t1 != null) {
					t1.interrupt();
				}

				switch (type) {
				case CustomListAdapter.ITEM_TYPE_DIR:
					// show category
					Intent categorylist = new Intent(CategoryList.this, CategoryList.class);
					categorylist.putExtra("root_id", (long) itemid);
					categorylist.putExtra("path", path);
					categorylist.putExtra("title", name);
					startActivityForResult(categorylist, 0);
					break;
				case CustomListAdapter.ITEM_TYPE_ITEM:
					// show item detail

					if (adult > 0 && adultlock) {
						Toast.makeText(getApplicationContext(), getString(R.string.adultcontent), Toast.LENGTH_SHORT)
								.show();
					} else {
						Intent detail = new Intent(CategoryList.this, ShowDetail.class);

						// ShowDetail receives the index among cached items, so the category rows
						// and the header row before them are subtracted; with 3 categories the
						// first item sits at row 4 and gets 4 - (3 + 1) = 0.
						int minus = mCategoriesCursor.getCount();
						// skip the header row that follows the subcategories
						if (mCategoriesCursor.getCount() > 0) {
							minus = minus + 1;
						}

						detail.putExtra("position", position - minus);
						detail.putExtra("tag", currentpath);
						startActivityForResult(detail, 0);
					}
					break;
				default:
					break;
				}
			}
		});
	}

	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		super.onResume();

		// If the newest cached date parses, its age in minutes decides whether to refresh;
		// otherwise the fallback below is used.
		String latest = mDbHelper.getLatestCacheItemDate(currentpath);
		Log.v(TAG, latest);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date cachedate = new Date();
		// The fallback lies twice the threshold in the past, so an unparsable date always counts
		// as stale; with a threshold of 30 it is 60 minutes old, and 60 > 30 triggers a refresh.
		cachedate.setTime(cachedate.getTime() - DbAdapter.cachetimethreshold * 2L * 60L * 1000L);

		try {
			cachedate = dateFormat.parse(latest);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		Date currentdate = new Date();
		// Milliseconds become seconds and then minutes, with integer division dropping the
		// remainders.
		Long timediff = (currentdate.getTime() - cachedate.getTime()) / 1000;
		timediff = timediff / 60;
		Log.v(TAG, "timedifference: " + timediff.toString());

		if (timediff > DbAdapter.cachetimethreshold) {

			// On a stale cache only the categories are shown at first; the items come from
			// refreshXml after DailyList.HANDLER_WAIT.
			fillData(rootID);

			Handler handler = new Handler();
			// refresh the feed after a short delay
			handler.postDelayed(new Runnable() {
				public void run() {
					refreshXml(findViewById(R.id.catbase));
				}
			}, DailyList.HANDLER_WAIT);

		} else {
			// On a fresh cache the list is built only on the first resume, so returning from a
			// child screen keeps the existing adapter and its rows.
			if (mAdapter == null) {

				fillData(rootID);
				// add a header item when there are subcategories
				if (mCategoriesCursor.getCount() > 0) {
					mAdapter.addItem(
							mDbHelper,
							getString(R.string.itemsincat) + " '" + title + "'",
							null,
							null,
							null,
							0,
							0,
							0,
							CustomListAdapter.ITEM_TYPE_CATTITLE, CustomListAdapter.ITEM_NONADULT);
				}
				fillData2(currentpath);
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;

		int position = info.position;

		// add fav menu if it's a category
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
		AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo) item.getMenuInfo();

		int position = menuInfo.position;

		// toggle favorites
		Integer cat_id = mAdapter.mItemsIds.get(position);

		switch (item.getItemId()) {
		// Each branch writes the flag to the database and also updates the adapter's copy, so the
		// row changes without a reload.
		case FAV_ADD:
			// toggle favorites
			mDbHelper.setFavCategoryStatus(cat_id, 1);
			Toast.makeText(this, getString(R.string.fav_add), Toast.LENGTH_LONG).show();
			mAdapter.mItemsFav.set(position, 1);
			mAdapter.notifyDataSetChanged();

			return true;
		case FAV_REMOVE:
			// toggle favorites
			mDbHelper.setFavCategoryStatus(cat_id, 0);
			Toast.makeText(this, getString(R.string.fav_remove), Toast.LENGTH_LONG).show();
			mAdapter.mItemsFav.set(position, 0);
			mAdapter.notifyDataSetChanged();
			return true;

		}
		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Assumes the refresh action is the first item of R.menu.categorymenu.
		refresh = menu.getItem(0);
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflate = getMenuInflater();
		inflate.inflate(R.menu.categorymenu, menu);
		refresh = menu.getItem(0);
		Log.v(TAG, "menu refresh: " + refresh.toString());

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_refresh:
			// A manual refresh rebuilds the adapter with categories only, because refreshXml
			// appends the header and the items itself.
			fillData(rootID);
			refreshXml(findViewById(R.id.catbase));
			break;
		}

		return true;
	}

	/**
	 * Replaces every HTML tag with ".", trims, then truncates; a 100-character result with a limit
	 * of 70 becomes 70 characters plus "...", 73 in total.
	 */
	public String ShortenString(String text, int maxLength) {

		String s = text.replaceAll("<(.*?)>", ".").trim();
		if (s.length() > maxLength) {
			return s.substring(0, maxLength) + "...";
		} else {
			return s;
		}
	}

	/**
	 * Creates a fresh adapter holding only category rows, each marked ITEM_TYPE_DIR with
	 * original_id as its id, after clearing the previous adapter's icons and closing the previous
	 * cursor. The cursor stays open because later code reads its count to decide on the header
	 * row; onDestroy closes it.
	 */
	private void fillData(long root_id) {
		if (mAdapter != null) {
			mAdapter.clearIcons();
		}

		mAdapter = new CustomListAdapter(this);

		if (mCategoriesCursor != null) {
			mCategoriesCursor.close();
		}
		mCategoriesCursor = mDbHelper.fetchCategories(root_id);
		mCategoriesCursor.moveToFirst();

		while (!mCategoriesCursor.isAfterLast()) {

			mAdapter.addItem(
					mDbHelper,
					mCategoriesCursor.getString(mCategoriesCursor
							.getColumnIndexOrThrow("title")),
					mCategoriesCursor.getString(mCategoriesCursor
							.getColumnIndexOrThrow("path")),
					null,
					null,
					0,
					0,
					mCategoriesCursor.getInt(mCategoriesCursor
							.getColumnIndexOrThrow("original_id")),
					CustomListAdapter.ITEM_TYPE_DIR, CustomListAdapter.ITEM_NONADULT);
			mCategoriesCursor.moveToNext();
		}

		lv.setAdapter(mAdapter);

		lv.setEmptyView(findViewById(R.id.emptylist));
	}

	/**
	 * Appends one ITEM_TYPE_ITEM row for each cached item of the path and closes the cursor
	 * afterwards.
	 */
	private void fillData2(String path) {

		// get a cursor to the cached items for the current category
		mCachedItemsCursor = mDbHelper.fetchCachedItems(path);
		mCachedItemsCursor.moveToFirst();

		// With no cached items the adapter's clearLastItem is called, and the loop below then adds
		// nothing.
		if (mCachedItemsCursor.getCount() == 0) {
			mAdapter.clearLastItem();
		}

		while (!mCachedItemsCursor.isAfterLast()) {

			String pubdate = mCachedItemsCursor.getString(mCachedItemsCursor.getColumnIndexOrThrow("pubdate"));
			SimpleDateFormat formatter = new SimpleDateFormat(getString(R.string.date_format));
			String dateString = pubdate;
			try {
				// Date.parse reads the feed's date text; if it fails, the raw pubdate is shown
				// unchanged.
				long time = Date.parse(pubdate);
				dateString = formatter.format(time);
			} catch (Exception e) {
				Log.i("INFO", "INVALID_DATE");
			}

			int adultstatus = CustomListAdapter.ITEM_NONADULT;
			// Only a mediarating of "adult", in any letter case, marks the item for the adult lock
			// in the click handler.
			if (mCachedItemsCursor.getString(mCachedItemsCursor.getColumnIndexOrThrow("mediarating")).equalsIgnoreCase("adult")) {
				adultstatus = CustomListAdapter.ITEM_ADULT;
			}

			mAdapter.addItem(
					mDbHelper,
					mCachedItemsCursor.getString(mCachedItemsCursor.getColumnIndexOrThrow("title")),
					ShortenString(dateString + ": "
							+ mCachedItemsCursor.getString(mCachedItemsCursor.getColumnIndexOrThrow("mediadescription")),
							STRIP_DESC_LIMIT),
					mCachedItemsCursor.getString(mCachedItemsCursor.getColumnIndexOrThrow("mediacontentimage")),
					mCachedItemsCursor.getString(mCachedItemsCursor.getColumnIndexOrThrow("mediathumbnail")),
					mCachedItemsCursor.getInt(mCachedItemsCursor.getColumnIndexOrThrow("mediathumbnailwidth")),
					mCachedItemsCursor.getInt(mCachedItemsCursor.getColumnIndexOrThrow("mediathumbnailheight")),
					mCachedItemsCursor.getInt(mCachedItemsCursor.getColumnIndexOrThrow("_id")),
					CustomListAdapter.ITEM_TYPE_ITEM, adultstatus);
			mCachedItemsCursor.moveToNext();
		}
		mCachedItemsCursor.close();
	}

	/**
	 * Fetches and parses the feed at sURL and replaces the cached items of currentpath, returning
	 * how many were stored. It returns 0 on a fetch or parse error or on interruption, and each of
	 * those cases also sets canceledThread. Interruption is checked before fetching, after parsing
	 * and before each item.
	 */
	public int DOMparse(String sURL) {

		// Document is a DOM tree object
		Document doc = null;
		int count = 0;

		if (Thread.interrupted()) {
			// We've been interrupted: no more messy work.
			Log.i("DOMparse", "BREAK");
			canceledThread = true;
		} else {
			try {
				URL url = new URL(sURL);
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				try {
					// the parser does not fetch or expand external entities referenced by the feed
					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException e) {
					// the parser does not support these features
				}
				DocumentBuilder db = dbf.newDocumentBuilder();
				doc = db.parse(new InputSource(url.openStream()));

				// normalize text representation
				doc.getDocumentElement().normalize();

			} catch (Exception e) {
				Log.e(TAG, "XML Parsing Exception = " + e);
				canceledThread = true;
				return 0;
			}

			if (Thread.interrupted()) {
				// We've been interrupted: no more messy work.
				Log.i("DOMparse", "BREAK");
				canceledThread = true;
			} else {
				NodeList nodeList;
				try {
					// collect the feed's item elements
					nodeList = doc.getElementsByTagName("item");
				} catch (Exception e) {
					Log.e(TAG, "NodeList item exception = " + e);
					canceledThread = true;
					return 0;
				}
				// Clearing and inserting share one transaction; returning on interrupt skips
				// setTransactionSuccessful, so endTransaction in the finally block does not commit
				// and the old cached rows remain.
				DbAdapter.mDb.beginTransaction();
				try {
					// remove previous items with the same tag
					mDbHelper.clearOldCacheItems(currentpath);

					for (int i = 0; i < nodeList.getLength(); i++) {
						// Get element

						Node node = nodeList.item(i);
						if (Thread.interrupted()) {
							// We've been interrupted: no more messy work.
							Log.i("DOMparse", "BREAK");
							canceledThread = true;
							return 0;
						} else {

							mDbHelper.createCacheItem(ParseUtil.getDataItemFromElement((Element) node), currentpath);
							count++;
						}
					}
					DbAdapter.mDb.setTransactionSuccessful();
				} finally {
					DbAdapter.mDb.endTransaction();
				}
			}
		}
		return count;
	}

	/**
	 * Must follow fillData, since the adapter is expected to hold only category rows, to which a
	 * loading row is appended here. The worker then posts to v's UI thread, where clearLastItem
	 * removes the loading row, the header is added when categories exist, and the cached items are
	 * appended.
	 */
	public void refreshXml(final View v) {

		Log.i("XMLReader", "Refreshing XML Feed");

		if (refresh != null) {
			refresh.setEnabled(false);
		}
		mAdapter.addItem(mDbHelper, null, null, null, null, 0, 0, 0, CustomListAdapter.ITEM_TYPE_LOADING, CustomListAdapter.ITEM_NONADULT);
		mAdapter.notifyDataSetChanged();

		// start a new thread to do the XML file parsing which can take some
		// time depending on the activity

		t1 = new Thread(new Runnable() {
			public void run() {
				// Runs in separate thread
				canceledThread = false;
				// canceledThread is reset before each parse; the UI update below runs whatever the
				// count, so a failed fetch still shows the previous cache.
				final Integer count = DOMparse(DATAFEED);

				Log.v(TAG, "After DOMParse");
				v.post(new Runnable() {
					public void run() {
						Log.i("XMLReader", "COUNT:" + count.toString());
						refresh.setEnabled(true);
						mAdapter.clearLastItem();
						// add a header item when there are subcategories
						if (mCategoriesCursor.getCount() > 0) {
							mAdapter.addItem(
									mDbHelper,
									getString(R.string.itemsincat)
											+ " '" + title + "'",
											null,
											null,
											null,
											0,
											0,
											0,
											CustomListAdapter.ITEM_TYPE_CATTITLE, CustomListAdapter.ITEM_NONADULT);
						}

						fillData2(currentpath);
						mAdapter.notifyDataSetChanged();

					}
				});
			}
		});
		// start thread
		t1.start();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The cached-items cursor is already closed in fillData2, so only the categories cursor is
		// left here.
		if (mCategoriesCursor != null) {
			mCategoriesCursor.close();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Interrupts the running refresh when the screen leaves the foreground.
		if (t1 != null) {
			t1.interrupt();
		}
	}
}

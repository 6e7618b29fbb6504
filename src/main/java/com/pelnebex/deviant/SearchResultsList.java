/*
 * Shows the results of a search query passed in the launching intent, backed by a local cache
 * keyed by "_search/<query>". onResume compares the newest cached item's date with
 * DbAdapter.cachetimethreshold, then either fills the list from the cache through fillData2 or
 * schedules refreshXml. refreshXml shows a placeholder row and runs DOMparse on background thread
 * t1, which replaces the cached rows with the downloaded feed items. It then posts a callback to
 * the UI thread that rebuilds the list. Interrupting t1, which onPause and item clicks do, makes
 * DOMparse set canceledThread and leave the cache as it was, so the callback lists the old rows.
 */
package com.pelnebex.deviant;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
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

/**
 * Class used to display a search results for a given query
 * 
 */
public class SearchResultsList extends BaseActivity {

	/**
	 * Besides logging, TAG prefixes the cache key "_search/" + searchQuery used in every database
	 * call, so changing it no longer matches rows already cached.
	 */
	private static String TAG = "_search";
	private static final int FAV_ADD = Menu.FIRST;
	private static final int FAV_REMOVE = Menu.FIRST + 1;
	private ListView lv;
	private boolean adultlock;
	/**
	 * Maximum number of characters of a row's date-plus-description text kept before "..." is
	 * appended.
	 */
	public static int STRIP_DESC_LIMIT = 70;
	/**
	 * onCreate appends the query URL-encoded with spaces turned into "+", e.g. "red fox" ends the URL with
	 * "+red+fox"; the field is per instance, so each activity appends only once.
	 */
	public String DATAFEED = "http://backend.deviantart.com/rss.xml?q=boost:popular+";
	private Thread t1 = null;
	private SharedPreferences prefs = null;
	/**
	 * count and canceledThread are written by thread t1 and read in the callback it posts to the
	 * UI thread.
	 */
	private Integer count = 0;
	private Boolean canceledThread = false;
	CustomListAdapter mAdapter;
	private MenuItem refresh;
	private String searchQuery;
	private DbAdapter mDbHelper;
	private Cursor mCachedItemsCursor;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The adult lock defaults to true and is read only here, so a preference change takes
		// effect only when the activity is recreated.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		adultlock = prefs.getBoolean("adultlock", true);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.categorylist);
		// The helper stays open for the activity's life; DOMparse also writes through the static
		// DbAdapter.mDb.
		mDbHelper = new DbAdapter(getApplicationContext());
		mDbHelper.open();

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		lv = (ListView) findViewById(android.R.id.list);
		/**
		 * Figuring out if any parameters were passed to this activity
		 * 
		 */
		Intent startingIntent = getIntent();
		// The activity needs "title" and "search" extras; without them, searchQuery.replace below
		// throws NullPointerException.
		Bundle b = startingIntent.getExtras();
		String title = b.getString("title");
		searchQuery = b.getString("search");
		DATAFEED = DATAFEED + Uri.encode(searchQuery, " ").replace(" ", "+");
		setTitle(title + ": \"" + searchQuery + "\"");

		registerForContextMenu(lv);
		/**
		 * Listening to the list click events
		 * 
		 */
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Integer type = mAdapter.mItemsType.get(position);
				Integer adult = mAdapter.mItemsAdult.get(position);
				// it's true, many interrupts doesn't harm :)
				if (t1 != null)
					t1.interrupt();
				// Only type 1 rows, the cached items added by fillData2, react; the type 2 loading
				// placeholder does nothing.
				switch (type) {
				case CustomListAdapter.ITEM_TYPE_ITEM:
					// Rows marked adult by fillData2 are blocked with a toast while the adult lock
					// is on.
					if (adult > 0 && adultlock) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.adultcontent),
								Toast.LENGTH_SHORT).show();
					} else {
						Intent myIntent = new Intent(SearchResultsList.this,
								ShowDetail.class);
						myIntent.putExtra("position", position);
						// ShowDetail receives the list position and the same cache key that this
						// list was built from.
						myIntent.putExtra("tag", TAG + "/" + searchQuery);
						startActivityForResult(myIntent, 0);
					}
					break;
				}
			}
		});

	}

	/** Called when the activity is interrupted */
	public void onPause() {
		super.onPause();
		/** Stooooop the thread */
		if (t1 != null)
			t1.interrupt();
	}

	/** Called then the activity is resumed */
	@SuppressLint("NewApi")
	public void onResume() {
		super.onResume();

		String latest = mDbHelper.getLatestCacheItemDate(TAG + "/"
				+ searchQuery);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The fallback date is twice the threshold in the past, so if the stored date fails to
		// parse, the difference exceeds the threshold and a refresh is scheduled.
		Date cachedate = new Date();
		cachedate.setTime(cachedate.getTime() - 2L
				* DbAdapter.cachetimethreshold * 1000 * 60);

		try {
			cachedate = format.parse(latest);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Date currentdate = new Date();
		// Milliseconds to minutes, e.g. a difference of 5,400,000 ms gives 5,400 s and then 90
		// minutes.
		Long timediff = (currentdate.getTime() - cachedate.getTime()) / 1000;
		timediff = timediff / 60;

		Log.v(TAG, "timedifference: " + timediff.toString());

		if (timediff > DbAdapter.cachetimethreshold) {
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					refreshXml(findViewById(R.id.catbase));
				}
			}, DailyList.HANDLER_WAIT);

		} else {
			// With a fresh cache the list is built only once; a later resume keeps the existing
			// adapter instead of appending the rows again.
			if (mAdapter == null) {
				fillData2();
				mAdapter.notifyDataSetChanged();
			}
		}

	}

	/** Create long menu options */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		final int position = info.position;
		// Favourite entries appear only for rows of type 0; other rows get an empty menu.
		if (mAdapter.mItemsType.get(position).equals(CustomListAdapter.ITEM_TYPE_DIR)) {
			if (mAdapter.mItemsFav.get(position) > 0)
				menu.add(0, FAV_REMOVE, 0, R.string.fav_off);
			else
				menu.add(0, FAV_ADD, 0, R.string.fav_on);
		}

	}

	/** Actions on the long context menu */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		final int position = info.position;
		final Integer cat_id = mAdapter.mItemsIds.get(position);
		boolean handled = true;
		switch (item.getItemId()) {

		case FAV_ADD:
			mDbHelper.setFavCategoryStatus(cat_id, 1);
			Toast.makeText(this, getString(R.string.fav_add), Toast.LENGTH_LONG)
					.show();
			// The in-memory flag is updated along with the database so the row redraws without a
			// reload.
			mAdapter.mItemsFav.set(position, 1);
			mAdapter.notifyDataSetChanged();
			break;

		case FAV_REMOVE:
			mDbHelper.setFavCategoryStatus(cat_id, 0);
			Toast.makeText(this, getString(R.string.fav_remove),
					Toast.LENGTH_LONG).show();
			mAdapter.mItemsFav.set(position, 0);
			mAdapter.notifyDataSetChanged();
			break;

		default:
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/** Keeps a reference to the refresh menu item */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Item 0 of the inflated category menu is kept as the refresh item, which refreshXml
		// disables while a download runs.
		refresh = menu.getItem(0);
		return true;
	}

	/** Create short menu options */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.categorymenu, menu);
		refresh = menu.getItem(0);
		return super.onCreateOptionsMenu(menu);
	}

	/** Actions on the short menu */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_refresh:
			refreshXml(findViewById(R.id.catbase));
			break;
		}
		return true;
	}

	/**
	 * Auxiliary function that replaces HTML tags with dots and shortens the
	 * text to the given length.
	 */
	public String ShortenString(String text, int maxLength) {
		// Each tag becomes one dot, non-greedily, e.g. "<b>Hi</b> there" gives ".Hi. there"; with
		// a limit of 5 the result is ".Hi. ...".
		String mystring = text.replaceAll("<(.*?)>", ".");
		mystring = mystring.trim();
		if (mystring.length() > maxLength)
			return mystring.substring(0, maxLength) + "...";
		else
			return mystring;
	}

	/**
	 * Loads the cached search results into the list
	 */
	private void fillData2() {
		// Rows are appended to the existing adapter; refreshXml supplies a new one, and onResume
		// calls this only when none exists, which keeps rows from doubling.
		if (mAdapter == null)
			mAdapter = new CustomListAdapter(this);

		mCachedItemsCursor = mDbHelper.fetchCachedItems(TAG + "/"
				+ searchQuery);
		mCachedItemsCursor.moveToFirst();

		while (mCachedItemsCursor.isAfterLast() == false) {

			String pubdate = mCachedItemsCursor
					.getString(mCachedItemsCursor.getColumnIndexOrThrow("pubdate"));
			SimpleDateFormat formatter = new SimpleDateFormat(
					getString(R.string.date_format));
			long time = 0;
			String dateString = pubdate;
			try {
				// If the lenient Date.parse rejects the date, the raw pubdate string is shown
				// instead.
				time = Date.parse(pubdate);
				dateString = formatter.format(time);
			} catch (Exception e) {
				Log.i("INFO", "INVALID_DATE");
			}
			int adultstatus = CustomListAdapter.ITEM_NONADULT;
			String mediarating = mCachedItemsCursor
					.getString(mCachedItemsCursor.getColumnIndexOrThrow("mediarating"));
			// A media rating of "adult", in any case, marks the row so the click handler can block
			// it.
			if (mediarating.equalsIgnoreCase("adult"))
				adultstatus = CustomListAdapter.ITEM_ADULT;
			mAdapter.addItem(
					mDbHelper,
					mCachedItemsCursor.getString(mCachedItemsCursor.getColumnIndexOrThrow("title")),
					ShortenString(
							dateString
									+ ": "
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
		lv.setAdapter(mAdapter);
		lv.setEmptyView(findViewById(R.id.emptylist));

	}

	/**
	 * DOMparse downloads the XML feed and stores its items in the cache
	 * database. Note: this process runs in background thread, that can be
	 * canceled by interrupting it, which is done in onPause() and when a list
	 * item is clicked. Returns the number of stored items.
	 */
	public int DOMparse(String sURL) {
		Document doc;
		NodeList nodeList;
		int i = 0;
		Log.i("DOMparse", "START");
		// Interruption is checked before the download, after parsing and before each item;
		// Thread.interrupted also clears the flag.
		if (Thread.interrupted()) {
			Log.i("DOMparse", "BREAK");
			canceledThread = true;
		} else {

			try {
				URL url = new URL(sURL);

				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				try {
					// The parser does not fetch or expand external entities referenced by the
					// feed; parsers lacking these features carry on without them.
					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException e) {
					// the parser does not support these features
				}
				DocumentBuilder db = dbf.newDocumentBuilder();
				doc = db.parse(new InputSource(url.openStream()));
				doc.getDocumentElement().normalize();

			} catch (Exception e) {
				// A download or parse failure returns 0 with canceledThread set and the cache
				// untouched, so the callback lists the cached rows again.
				Log.e(TAG, "XML Parsing Exception = " + e);
				canceledThread = true;
				return i;
			}
			if (Thread.interrupted()) {
				Log.i("DOMparse", "BREAK");
				canceledThread = true;
			} else {
				try {
					nodeList = doc.getElementsByTagName("item");
				} catch (Exception e) {
					Log.e(TAG, "NodeList item exception = " + e);
					canceledThread = true;
					return i;
				}
				// Clearing and re-inserting happen in one transaction; an interrupt mid-loop
				// returns before setTransactionSuccessful, so endTransaction rolls back and the
				// old cache remains.
				DbAdapter.mDb.beginTransaction();
				try {
					mDbHelper.clearOldCacheItems(TAG + "/" + searchQuery);
					for (i = 0; i < nodeList.getLength(); i++) {
						Node nNode = nodeList.item(i);
						if (Thread.interrupted()) {
							Log.i("DOMparse", "BREAK");
							canceledThread = true;
							return 0;
						} else {
							mDbHelper.createCacheItem(ParseUtil
									.getDataItemFromElement((Element) nNode),
									TAG + "/" + searchQuery);
						}
					}
					DbAdapter.mDb.setTransactionSuccessful();
				} finally {
					DbAdapter.mDb.endTransaction();
				}
				Log.i("DOMparse", "END");
			}
		}
		// i equals the number of items stored; it is 0 when the run was interrupted before
		// storing.
		return i;
	}

	/**
	 * Refreshes the XML feed in a background thread and reloads the list
	 * afterwards
	 */
	public void refreshXml(final View v) {
		Log.i("XMLReader", "Refreshing XML Feed");
		if (mAdapter != null)
			mAdapter.clearIcons();
        mAdapter = new CustomListAdapter(this);
		if (refresh != null)
			refresh.setEnabled(false);
		lv.setAdapter(mAdapter);
		lv.setEmptyView(findViewById(R.id.emptylist));
		// A type 2 placeholder row stands for loading; the callback removes it with clearLastItem.
		mAdapter.addItem(mDbHelper, null, null, null, null, 0, 0, 0, CustomListAdapter.ITEM_TYPE_LOADING, CustomListAdapter.ITEM_NONADULT);
		mAdapter.notifyDataSetChanged();

		t1 = new Thread(new Runnable() {
			public void run() {
				Log.i("XMLReader", "STARTPROCESS:" + DATAFEED);
				// Reset at the start of each run; DOMparse sets it on an interrupt or failure.
				canceledThread = false;
				count = DOMparse(DATAFEED);
				// Posting through the view runs the list update on the UI thread, after the same
				// HANDLER_WAIT delay that onResume uses.
				v.postDelayed(new Runnable() {
					public void run() {
						Log.i("XMLReader", "COUNT:" + count.toString());
						Log.i("XMLReader", "CANCELED:"
								+ canceledThread.toString());
						if (refresh != null)
							refresh.setEnabled(true);
						// The placeholder is removed first, so fillData2 appends the cached rows
						// to this same adapter without it.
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

	@Override
	public void onDestroy() {
		super.onDestroy();

		// fillData2 already closes this cursor; closing here covers the case where loading did not
		// finish.
		if (mCachedItemsCursor != null)
			mCachedItemsCursor.close();
	}
}

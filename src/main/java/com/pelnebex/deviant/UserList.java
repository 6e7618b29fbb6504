/*
 * Shows one user's gallery feed as a list backed by a local cache keyed "_user/<name>". On resume,
 * the newest cached date is compared with DbAdapter.cachetimethreshold. A stale cache calls
 * refreshXml, which shows a loading row and runs DOMparse on a worker thread to download the RSS
 * feed and rewrite the cache in one transaction. It then posts back to the view so fillData2
 * rebuilds the list from the cache; a fresh cache goes straight to fillData2. Taps open ShowDetail
 * unless the row is adult-rated and the adult lock is on.
 */
package com.pelnebex.deviant;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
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

import com.flurry.android.FlurryAgent;
import com.pelnebex.deviant.avatar.DataInput;
import com.pelnebex.deviant.avatar.GetAvatarTask;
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

public class UserList extends BaseActivity {

	/**
	 * Maximum characters kept from a row's "date: description" subtitle before ShortenString
	 * appends "...".
	 */
	public static int STRIP_DESC_LIMIT = 70;
	private static String TAG = "_user";
	
	/**
	 * Base feed query; onCreate appends the user name once, so each instance carries its own full
	 * feed URL.
	 */
	public String DATAFEED = "http://backend.deviantart.com/rss.xml?q=gallery%3A";

	CustomListAdapter mAdapter;
	private ListView lv;
	private MenuItem refresh;
	private Bundle b;
	/**
	 * Worker of the latest refresh; item clicks and onPause interrupt it so DOMparse stops at its
	 * next interruption check.
	 */
	private Thread t1 = null;
	
	private SharedPreferences prefs = null;
	/**
	 * Read from the "adultlock" preference, defaulting to true, so adult rows are blocked unless
	 * the user turns the lock off.
	 */
	private boolean adultlock;
	
	/**
	 * Written by the worker thread in refreshXml and read in the runnable it posts back to the
	 * view.
	 */
	private Integer count = 0;
	private Boolean canceledThread = false;
	private String searchQuery;

	private DbAdapter mDbHelper;
	private Cursor mCachedItemsCursor;
	
	private static final int FAV_ADD = Menu.FIRST;
	private static final int FAV_REMOVE = Menu.FIRST+1;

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
		Intent startingIntent = getIntent();
		b = startingIntent.getExtras();
		// Both "user" and "mediacredit2" extras are dereferenced below, so the starting intent
		// must supply them.
		searchQuery = b.getString("user");
		String userThumbURL = b.getString("mediacredit2");
		Log.v(TAG, searchQuery + " userthumb:" + userThumbURL);
		
		// Uppercasing makes the match case-insensitive, e.g. "a.Png" matches ".PNG"; other
		// extensions load no avatar.
		if (userThumbURL.toUpperCase().contains(".JPG") || userThumbURL.toUpperCase().contains(".JPEG") || userThumbURL.toUpperCase().contains(".PNG")) {
			DataInput di = new DataInput();
			di.sourceURL = userThumbURL;
			di.ref = this;
			(new GetAvatarTask()).execute(di);
		} else if (userThumbURL.toUpperCase().contains(".GIF")) { // we want to rip the preview thumbnail for GIF avatars
			DataInput di = new DataInput();
			// For GIF avatars the task gets the user name instead of the image URL, with ripThumb
			// set.
			di.sourceURL = searchQuery;
			di.ripThumb = true;
			di.ref = this;
			(new GetAvatarTask()).execute(di);
		}

		
		DATAFEED += searchQuery;
		setTitle(searchQuery);
		registerForContextMenu(lv);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Type and adult flag come from per-position lists in the adapter; only
				// ITEM_TYPE_ITEM rows react, so the loading row ignores taps.
				Integer type = mAdapter.mItemsType.get(position);
				Integer adult = mAdapter.mItemsAdult.get(position);
				if (t1!= null)
					t1.interrupt();

				switch(type) {
				case CustomListAdapter.ITEM_TYPE_ITEM:
					if ((adult>0) && (adultlock)){
						Toast.makeText(getApplicationContext(), getString(R.string.adultcontent), Toast.LENGTH_SHORT).show();
					} else {
						Intent i = new Intent(UserList.this, ShowDetail.class);
						i.putExtra("position", position);
						// The tag equals the cache key used by fetchCachedItems and
						// clearOldCacheItems.
						i.putExtra("tag", TAG + "/" + searchQuery);
						startActivityForResult(i, 0);
					}
					break;
				}
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		if (t1!= null)
			t1.interrupt();
	}
	
	@Override
	public void onResume() {
		super.onResume();

		String latest = mDbHelper.getLatestCacheItemDate(TAG + "/" + searchQuery);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// If the cached date can't be parsed, this default of twice the threshold in the past
		// forces a refresh. For example, a threshold of 30 gives 60 minutes ago, so timediff is 60
		// and 60 > 30.
		Date cachedate = new Date();
		cachedate.setTime(cachedate.getTime() - 2L*DbAdapter.cachetimethreshold * 60L * 1000L);
		try {
			cachedate = dateFormat.parse(latest);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Date currentdate = new Date();
		// Integer division truncates, e.g. 119 seconds gives 1 second-level value of 119, then 1
		// minute.
		Long timediff = ((currentdate.getTime() - cachedate.getTime()) / 1000);
		timediff = timediff / 60;
		Log.v(TAG, "timedifference: " + timediff.toString());

		// Strictly greater, so a cache exactly at the threshold still counts as fresh.
		if (timediff>DbAdapter.cachetimethreshold){
			final Handler handler = new Handler();

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					refreshXml(findViewById(R.id.catbase));
				}
			}, DailyList.HANDLER_WAIT);
		} else {
			// Fills only when no adapter exists, so returning with a fresh cache keeps the current
			// list instead of appending duplicate rows.
			if (mAdapter == null) {
				fillData2();
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo aMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = aMenuInfo.position;
		// Only directory rows get a favourite toggle, and mItemsFav decides whether it adds or
		// removes.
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
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int position = info.position;
		Integer cat_id = mAdapter.mItemsIds.get(position);
		switch (item.getItemId()) {
		case FAV_ADD:
			mDbHelper.setFavCategoryStatus(cat_id, 1);				
			Toast.makeText(this, getString(R.string.fav_add), Toast.LENGTH_LONG).show();
			// Updates the in-memory flag so the row redraws without reloading from the database.
			mAdapter.mItemsFav.set(position, 1);
			mAdapter.notifyDataSetChanged();
			return true;
		case FAV_REMOVE:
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
		// The first menu item is taken as the refresh action and kept so refreshXml can disable it
		// during a load.
		refresh = menu.getItem(0);
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.categorymenuuser, menu);
		refresh = menu.getItem(0);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		HashMap<String, String> params = new HashMap<String, String>();

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
			
		case R.id.menu_refresh:
		    refreshXml(findViewById(R.id.catbase));
			break;
			
		// Logs an analytics event with the user name, then opens the favourites view with the same
		// user and avatar extras.
		case R.id.menuprofilefav:
            params = new HashMap<String, String>();
            params.put("user", searchQuery);
            FlurryAgent.logEvent("userlistfav", params);
            Intent userlist = new Intent(this, UserListFav.class);
            userlist.putExtra("user", searchQuery);
            userlist.putExtra("mediacredit2", b.getString("mediacredit2"));
            startActivityForResult(userlist, 0);			
			break;			

		default:
			break;
		}
		// Returns true for every id, including ones not handled above.
		return true;
	}

	/**
	 * Replaces each tag (matched non-greedily) with ".", trims, then cuts to maxLength and appends
	 * "...", so results can reach maxLength+3. For example, "<b>Hi</b> x" becomes ".Hi. x".
	 */
	public String ShortenString(String text, int maxLength) {
		String p = text.replaceAll("<(.*?)>", ".");
		p = p.trim();
		if (p.length() > maxLength){
			p = p.substring(0, maxLength);
			p += "...";
		}	
		return p;
	}
	
	 /**
	  * Reuses an existing adapter and appends one ITEM_TYPE_ITEM row per cached entry in cursor
	  * order, then closes the cursor.
	  */
	 private void fillData2() {
		if (mAdapter == null) mAdapter = new CustomListAdapter(this);
		mCachedItemsCursor = mDbHelper.fetchCachedItems(TAG + "/" + searchQuery);
		mCachedItemsCursor.moveToFirst();
		while (!mCachedItemsCursor.isAfterLast()) {
			String pubdate= mCachedItemsCursor.getString(mCachedItemsCursor.getColumnIndexOrThrow("pubdate"));
			SimpleDateFormat formatter = new SimpleDateFormat(getString(R.string.date_format));
			String dateString = pubdate;
			try {
				// The lenient Date.parse reads the feed's date text; on failure the subtitle keeps
				// the raw pubdate.
				long time = Date.parse(pubdate);
				dateString = formatter.format(time);
			} catch (Exception e) {
				Log.i("INFO", "INVALID_DATE");
			}
			int adultstatus = CustomListAdapter.ITEM_NONADULT;
			// The rating is compared case-insensitively with "adult"; any other value counts as
			// non-adult.
			if (mCachedItemsCursor.getString(mCachedItemsCursor.getColumnIndexOrThrow("mediarating")).equalsIgnoreCase("adult")){
				adultstatus = CustomListAdapter.ITEM_ADULT;
			}
			mAdapter.addItem(mDbHelper, mCachedItemsCursor.getString(mCachedItemsCursor.getColumnIndexOrThrow("title")),
				ShortenString(dateString + ": " + mCachedItemsCursor.getString(mCachedItemsCursor.getColumnIndexOrThrow("mediadescription")), STRIP_DESC_LIMIT),
				mCachedItemsCursor.getString(mCachedItemsCursor.getColumnIndexOrThrow("mediacontentimage")),
				mCachedItemsCursor.getString(mCachedItemsCursor.getColumnIndexOrThrow("mediathumbnail")),
				mCachedItemsCursor.getInt(mCachedItemsCursor.getColumnIndexOrThrow("mediathumbnailwidth")),
				mCachedItemsCursor.getInt(mCachedItemsCursor.getColumnIndexOrThrow("mediathumbnailheight")), 
				mCachedItemsCursor.getInt(mCachedItemsCursor.getColumnIndexOrThrow("_id")), CustomListAdapter.ITEM_TYPE_ITEM, adultstatus);

			mCachedItemsCursor.moveToNext();

		}
		mCachedItemsCursor.close();
		lv.setAdapter(mAdapter);
		lv.setEmptyView(findViewById(R.id.emptylist));
	}

	 /**
	  * Returns the number of items stored, or 0 on a parse error or interruption, setting
	  * canceledThread in those cases. Interruption is checked before the download, after parsing,
	  * and before each item.
	  */
	 public int DOMparse(String sURL) {
		int count = 0;
		Log.i("DOMparse", "START");
		if (Thread.interrupted()) {
			Log.i("DOMparse", "BREAK");
			canceledThread = true;
		} else {
			URL url;
			DocumentBuilderFactory dbf;
			DocumentBuilder db;
			Document doc;
			try {
				url = new URL(sURL);
				dbf = DocumentBuilderFactory.newInstance();
				// do not expand entities declared by the remote feed
				dbf.setExpandEntityReferences(false);
				try {
					// the parser does not fetch or expand external entities referenced by the feed
					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException e) {
					// the parser does not support these features
				}
				db = dbf.newDocumentBuilder();
				// Opens the network stream; this blocks, which is why it runs only on the worker
				// thread.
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
				NodeList nodeList;
				try {
					nodeList = doc.getElementsByTagName("item");
				} catch (Exception e) {
					Log.e(TAG, "NodeList item exception = " + e);
					canceledThread = true;
					return 0;
				}
				// The old cache is cleared and refilled inside one transaction. An interrupt
				// returns before setTransactionSuccessful, so endTransaction rolls back and the
				// previous cache survives.
				DbAdapter.mDb.beginTransaction();
				try {
					mDbHelper.clearOldCacheItems(TAG + "/" + searchQuery);
					for (int i = 0; i < nodeList.getLength(); i++) {
						Node node = nodeList.item(i);
						if (Thread.interrupted()) {
							Log.i("DOMparse", "BREAK");
							canceledThread = true;
							return 0;
						}
						// Elements returned by getElementsByTagName are cast and converted by
						// ParseUtil before being stored under this user's key.
						mDbHelper.createCacheItem(ParseUtil.getDataItemFromElement((Element) node), TAG + "/" + searchQuery);
						count++;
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

	/**
	 * Replaces the adapter with a fresh one holding only a loading row, disables the refresh item,
	 * and starts a worker that reloads the cache.
	 */
	public void refreshXml(View v) {
		Log.i("XMLReader", "Refreshing XML Feed");
		if (mAdapter != null)
			mAdapter.clearIcons();
		mAdapter = new CustomListAdapter(this);
		if (refresh != null)
			refresh.setEnabled(false);
		
		lv.setAdapter(mAdapter);
		lv.setEmptyView(findViewById(R.id.emptylist));
		mAdapter.addItem(mDbHelper, null, null, null, null, 0, 0, 0, CustomListAdapter.ITEM_TYPE_LOADING, CustomListAdapter.ITEM_NONADULT);
		mAdapter.notifyDataSetChanged();


		t1 = new Thread(new Runnable() {
			@Override
			public void run() {
				Log.i("XMLReader", "STARTPROCESS:" + DATAFEED);
				canceledThread = false;
				count = DOMparse(DATAFEED);
				
				// Posting to the view runs the list rebuild on the main thread after
				// DailyList.HANDLER_WAIT.
				v.postDelayed(new Runnable() {
					@Override
					public void run() {
						Log.i("XMLReader", "COUNT:" + count.toString());
						Log.i("XMLReader", "CANCELED:" + canceledThread.toString());
						refresh.setEnabled(true);
						// Removes the loading row (the last item), then appends whatever the cache
						// holds; after a cancel, that is the rolled-back previous content.
						mAdapter.clearLastItem();
						fillData2();
						mAdapter.notifyDataSetChanged();
						if ( !canceledThread ) {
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
		// Closes a cursor left open if the activity is destroyed; fillData2 normally closes its
		// cursor itself.
		if (mCachedItemsCursor != null)
			mCachedItemsCursor.close();
	}
}

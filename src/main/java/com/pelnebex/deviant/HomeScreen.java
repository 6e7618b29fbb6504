/*
 * Builds the home menu. On each resume, fillData reads home-screen item titles from the database,
 * adds a fixed logo row at the end, and shows them through IconAdapter. A tap turns the row's name
 * in mIcons into a screen to start, an external link, or the system search UI. When a search
 * intent launches the activity, doSearchQuery either flips the "adultlock" preference for two
 * special queries or saves the query and opens SearchResultsList. The update button fetches a
 * timestamp and categories JSON on a worker thread, then stores the timestamp in preferences on
 * the UI thread.
 */
package com.pelnebex.deviant;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.pelnebex.deviant.util.DbAdapter;
import com.pelnebex.deviant.util.SearchSuggestionProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

public class HomeScreen extends BaseActivity {

	/**
	 * Name of the row that fillData always adds last; getView gives it its own layout with no
	 * title, text or icon, and a tap opens the URL in R.string.fuerteurl.
	 */
	public static final String KEY_FUERTELOGO = "fuertelogo";

	/**
	 * Loaded from R.array.titles; the click listener uses fixed indexes 0 to 6 for screen titles,
	 * and getView indexes it by the module's position in R.array.index.
	 */
	String[] mytitles;
	public static int counter = 0;
	/**
	 * Module names in list order: row n of the ListView is mIcons.get(n), and the click listener,
	 * the adapter and fillData all share this list.
	 */
	public ArrayList<String> mIcons = new ArrayList<String>();
	public static ArrayList<ContentValues> mDbValues = new ArrayList<ContentValues>();
	static final String TIMESTAMP_URL = "http://staging.vendor.example/projects/ideviant/timestamp.php";
	static final String CATEGORIES_URL = "http://staging.vendor.example/projects/ideviant/categories.txt";
	public String internetJSON = null;
	private SharedPreferences prefs = null;

	IconAdapter mAdapter;

	private ListView lv = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// doSearchQuery, which onCreate may call below, reads prefs, so it must be assigned before
		// that point.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homescreen);

		mytitles = getResources().getStringArray(R.array.titles);

		// fillData uses this helper on every onResume; onCreate runs first, so the database is
		// already open.
		mDbHelper = new DbAdapter(this);
		mDbHelper.open();

		getSupportActionBar().setHomeButtonEnabled(false);

		// Get the intent, verify the action and get the query
		Intent queryIntent = getIntent();
		String queryAction = queryIntent.getAction();
		if (Intent.ACTION_SEARCH.equals(queryAction)) {
			doSearchQuery(queryIntent, "onCreate()");
		}

		lv = (ListView) findViewById(android.R.id.list);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each branch tests a different name, so at most one matches; an unknown name does
				// nothing.
				String module = mIcons.get(position);

				if (module.equals("categories")) {
					Intent categorylist = new Intent(HomeScreen.this, CategoryList.class);
					categorylist.putExtra("root_id", 0L);
					categorylist.putExtra("title", mytitles[2]);
					FlurryAgent.logEvent(module);
					startActivityForResult(categorylist, 0);
				}
				if (module.equals("favorites")) {
					Intent favlist = new Intent(HomeScreen.this, FavList.class);
					favlist.putExtra("title", mytitles[3]);
					FlurryAgent.logEvent(module);
					startActivityForResult(favlist, 0);
				}
				if (module.equals("popular")) {
					Intent poplist = new Intent(HomeScreen.this, PopularList.class);
					poplist.putExtra("title", mytitles[0]);
					FlurryAgent.logEvent(module);
					startActivityForResult(poplist, 0);
				}
				if (module.equals("daily")) {
					Intent dailylist = new Intent(HomeScreen.this, DailyList.class);
					dailylist.putExtra("title", mytitles[1]);
					FlurryAgent.logEvent(module);
					startActivityForResult(dailylist, 0);
				}
				if (module.equals("login")) {
					Intent login = new Intent(HomeScreen.this, LoginScreen.class);
					login.putExtra("title", mytitles[6]);
					FlurryAgent.logEvent(module);
					startActivityForResult(login, 0);
				}
				if (module.equals("homesorting")) {
					Intent sorting = new Intent(HomeScreen.this, DragNDropListActivity.class);
					sorting.putExtra("title", mytitles[5]);
					FlurryAgent.logEvent(module);
					startActivityForResult(sorting, 0);
				}
				if (module.equals(KEY_FUERTELOGO)) {
					FlurryAgent.logEvent(module);

					Uri uri = Uri.parse(getString(R.string.fuerteurl));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
				if (module.equals("search")) {
					String query = null; // Query to search for, if available.
					boolean select = false; // If true, pre-select the query.
					String test = "test";
					Bundle appDataBundle = null;
					// test is never null here, so the app-data bundle always carries demo_key; the
					// final false asks for a search local to this app rather than a global one.
					if (test != null) {
						appDataBundle = new Bundle();
						appDataBundle.putString("demo_key", test);
					}
					startSearch(query, select, appDataBundle, false);
				}

			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();

		// Rebuilt on every resume, so rows changed by a screen started from here appear when the
		// user comes back.
		fillData();

	}

	/**
	 * Returns the body stream only for HTTP 200; any other status returns null. Both redirects and
	 * 5-second connect and read timeouts are set, and any exception during setup or connect is
	 * rethrown as IOException("Error connecting") without its cause.
	 */
	private InputStream OpenHttpConnection(String urlString) throws IOException {
		InputStream in = null;
		int response = -1;

		URL url = new URL(urlString);
		URLConnection conn = url.openConnection();

		if (!(conn instanceof HttpURLConnection))
			throw new IOException("Not an HTTP connection");

		try {
			HttpURLConnection httpConn = (HttpURLConnection) conn;
			httpConn.setAllowUserInteraction(false);
			httpConn.setInstanceFollowRedirects(true);
			httpConn.setRequestMethod("GET");
			httpConn.setConnectTimeout(5000);
			httpConn.setReadTimeout(5000);
			httpConn.connect();
			response = httpConn.getResponseCode();
			if (response == HttpURLConnection.HTTP_OK) {
				in = httpConn.getInputStream();
			}
		}
		catch (Exception ex) {
			throw new IOException("Error connecting");
		}
		return in;
	}

	/**
	 * Reads the whole body into a String in 2000-char chunks using the platform default charset.
	 * It returns "" on a connection failure, a non-200 status or a read error, so callers use
	 * length() > 0 to tell success.
	 */
	private String DownloadText(String URL) {
		int BUFFER_SIZE = 2000;
		InputStream in = null;
		try {
			in = OpenHttpConnection(URL);
		}
		catch (IOException e1) {
			e1.printStackTrace();
			return "";
		}
		// no stream when the server did not answer with HTTP 200
		if (in == null) {
			return "";
		}

		InputStreamReader isr = new InputStreamReader(in);
		int charRead;
		String str = "";
		char[] inputBuffer = new char[BUFFER_SIZE];
		try {
			// read returns -1 at end of stream, which ends the loop.
			while ((charRead = isr.read(inputBuffer)) > 0) {
				// ---convert the chars to a String---
				String readString = String.copyValueOf(inputBuffer, 0, charRead);
				str += readString;
				inputBuffer = new char[BUFFER_SIZE];
			}
			in.close();

		}
		catch (IOException e) {
			e.printStackTrace();
			str = "";
		}
		return str;
	}

	/**
	 * Requires the intent to carry a non-null SearchManager.QUERY. The two special queries match
	 * case-insensitively, only toggle the preference and show a toast, and are neither saved nor
	 * searched.
	 */
	private void doSearchQuery(Intent queryIntent, String entryPoint) {
		String queryString = queryIntent.getStringExtra(SearchManager.QUERY);

		// special queries switch the adult content lock off and on
		if (queryString.equalsIgnoreCase("ineedthisplease")) {
			SharedPreferences.Editor ed = prefs.edit();
			ed.putBoolean("adultlock", false);
			Toast.makeText(getApplicationContext(), "ineedthisplease", Toast.LENGTH_SHORT).show();
			if (ed.commit()) {
				Log.v("SAVE PREFERENCES", "OK");
			}
		}
		else if (queryString.equalsIgnoreCase("ihadenough")) {
			SharedPreferences.Editor ed = prefs.edit();
			ed.putBoolean("adultlock", true);
			Toast.makeText(getApplicationContext(), "ihadenough", Toast.LENGTH_SHORT).show();
			if (ed.commit()) {
				Log.v("SAVE PREFERENCES", "OK");
			}
		}
		else {
			// A normal query is added to the recent-suggestion list, logged to FlurryAgent as a
			// "searchQuery" parameter, and passed to SearchResultsList with mytitles[4] as the
			// title.
			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
					SearchSuggestionProvider.AUTHORITY, SearchSuggestionProvider.MODE);
			suggestions.saveRecentQuery(queryString, null);
			Log.v("QUERY_SAVED", queryString);

			HashMap<String, String> parameters = new HashMap<String, String>();
			parameters.put("searchQuery", queryString);
			FlurryAgent.logEvent("search", parameters);

			Intent searchresults = new Intent(HomeScreen.this, SearchResultsList.class);
			searchresults.putExtra("title", mytitles[4]);
			searchresults.putExtra("search", queryString);
			startActivityForResult(searchresults, 0);
		}

	}

	/**
	 * Only a view with id R.id.update triggers any work. The dialog can be cancelled, but
	 * cancelling does not stop the download thread.
	 */
	public void debugbuttonhandler(final View view) {
		switch (view.getId()) {
		case R.id.update: {

			final ProgressDialog dialog = new ProgressDialog(view.getContext());
			dialog.setMessage(getString(R.string.loading));
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			dialog.show();

			new Thread(new Runnable() {

				@Override
				public void run() {
					// Runs on a new thread so the blocking HTTP calls stay off the UI thread.
					String internetJSONcheck = DownloadText(TIMESTAMP_URL);

					// A non-empty timestamp means the server answered 200; only then is the
					// categories file downloaded and parsed into DbAdapter.mDb. Parse errors are
					// only printed.
					if (internetJSONcheck.length() > 0) {
						Log.v("UPDATE", "updating categories JSON");

						internetJSON = DownloadText(CATEGORIES_URL);

						try {
							DbAdapter.parseJSONcategories(internetJSON, DbAdapter.mDb);
						}
						catch (Exception e) {
							e.printStackTrace();
						}

					}
					else {
						// offline: fill the categories from local data if the table is empty
						if (DbAdapter.checkCategoriesCount(DbAdapter.mDb) <= 0) {
							try {
								DbAdapter.parseJSONcategories(null, DbAdapter.mDb);
							}
							catch (Exception e) {
								e.printStackTrace();
							}
						}
						dialog.dismiss();
					}

					// The dismiss and the preference write are posted to the UI thread. The stored
					// timestamp is whatever came back, which is "" when offline.
					view.post(new Runnable() {
						@Override
						public void run() {
							dialog.dismiss();
							SharedPreferences.Editor ed = prefs.edit();
							ed.putString("categoriestimestamp", internetJSONcheck);

							if (ed.commit()) {
								Log.v("SAVE PREFERENCES", "OK");
							}
						}
					});

				}
			}).start();

			break;
		}

		}
	}

	private DbAdapter mDbHelper;
	private Cursor mHomescreenCursor;

	/**
	 * Empties mIcons through the old adapter first, then creates a new adapter and closes the
	 * previous cursor before querying again. Example: three database rows give four list rows,
	 * with the logo at position 3.
	 */
	private void fillData() {

		if (mAdapter != null) {
			mAdapter.clearIcons();
		}

		mAdapter = new IconAdapter(this);

		// Get all of the homescreen items from the database and create the item list
		if (mHomescreenCursor != null) {
			mHomescreenCursor.close();
		}
		mHomescreenCursor = mDbHelper.fetchAllHomescreenItems();
		// On an empty cursor, moveToFirst leaves it after the last row, so the loop is skipped and
		// only the logo row shows.
		mHomescreenCursor.moveToFirst();
		while (!mHomescreenCursor.isAfterLast()) {
			mAdapter.addItem(mHomescreenCursor.getString(mHomescreenCursor
					.getColumnIndexOrThrow("title")));
			mHomescreenCursor.moveToNext();
		}

		mAdapter.addItem(KEY_FUERTELOGO);

		lv.setAdapter(mAdapter);
		lv.setEmptyView(findViewById(R.id.empty));

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The cursor stays open while the activity lives because getModuleByModulePos reads it.
		if (mHomescreenCursor != null) {
			mHomescreenCursor.close();
		}
	}

	/**
	 * Rows come from the outer activity's mIcons; getItem and getItemId both return the position,
	 * not the module name.
	 */
	public class IconAdapter extends BaseAdapter {

		/**
		 * R.array.desc and R.array.index line up by position with the titles and with mIconPool.
		 */
		String[] mydescriptions = getResources().getStringArray(R.array.desc);
		String[] myindex = getResources().getStringArray(R.array.index);

		/**
		 * Holds seven icons, so every index derived from getIndexByModuleName must be below 7.
		 */
		private Integer[] mIconPool = { R.drawable.i1, R.drawable.i2, R.drawable.i3, R.drawable.i4, R.drawable.i5,
				R.drawable.i6, R.drawable.i7 };

		private Context mContext;
		private LayoutInflater mInflater;

		public IconAdapter(Context c) {
			mContext = c;
			mInflater = LayoutInflater.from(c);
		}

		@Override
		public int getCount() {
			return mIcons.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			String module = mIcons.get(position);

			// A new view is inflated on every call and convertView is ignored; the holder is
			// filled only for normal rows.
			ViewHolder holder = new ViewHolder();

			View view;

			if (!module.equalsIgnoreCase(KEY_FUERTELOGO)) {
				view = mInflater.inflate(R.layout.homescreen_item, null);
				holder.text = (TextView) view.findViewById(R.id.homescreenitemtitle);
				holder.desc = (TextView) view.findViewById(R.id.homescreenitemdesc);
				holder.icon = (ImageView) view.findViewById(R.id.homescreenitemicon);
				view.setTag(holder);
			}
			else {
				view = mInflater.inflate(R.layout.homescreen_fuertelogo, null);
				view.setTag(holder);
			}

			if (!module.equalsIgnoreCase(KEY_FUERTELOGO)) {
				// getIndexByModuleName is 1-based, hence the -1. Example: a module at myindex[2]
				// gives 3, so row 2 uses mytitles[2], mydescriptions[2] and mIconPool[2]. A name
				// missing from myindex also maps to 0.
				int Index = getIndexByModuleName(module) - 1;

				holder.text.setText(mytitles[Index].toUpperCase());
				holder.desc.setText(mydescriptions[Index].toUpperCase());
				holder.icon.setImageResource(mIconPool[Index]);
			}

			return view;
		}

		public void clearIcons() {
			mIcons.clear();
			notifyDataSetChanged();
		}

		/**
		 * Linear search that returns the first match's index plus one, or 1 when nothing matches.
		 */
		public int getIndexByModuleName(String whichmodule) {
			int index = 0;

			for (int i = 0; i < myindex.length; i++) {
				if (myindex[i].equals(whichmodule)) {
					index = i;
					break;
				}
			}
			++index;
			return index;
		}

		/**
		 * Takes a 1-based row number in the shared cursor: 1 returns the first row's title. It
		 * returns null for 0, negative numbers or numbers past the last row, and it moves the
		 * cursor's position.
		 */
		public String getModuleByModulePos(int whichmodule) {
			String index = null;
			int count = 0;
			mHomescreenCursor.moveToFirst();
			while (!mHomescreenCursor.isAfterLast()) {

				++count;

				if (whichmodule == count) {
					index = mHomescreenCursor.getString(mHomescreenCursor
							.getColumnIndexOrThrow("title"));

					break;
				}
				mHomescreenCursor.moveToNext();
			}
			return index;
		}

		public void addItem(String module) {
			mIcons.add(module);
			notifyDataSetChanged();
		}
	}

	static class ViewHolder {
		TextView text;
		TextView desc;
		ImageView icon;
	}

}

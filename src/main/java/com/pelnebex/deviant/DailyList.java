/*
 * Shows the daily feed items stored in the local cache under this screen's tag. On resume it
 * compares the newest cached date with now, and either schedules a refresh or builds the list from
 * the cache. A refresh puts up a single loading row and runs DOMparse on the background thread t1.
 * DOMparse downloads the RSS feed and rewrites the cache in one database transaction. A runnable
 * posted back through the view then drops the loading row and rebuilds the rows from the cache
 * with fillData2. Item clicks and onPause interrupt t1; DOMparse checks the interrupt flag at set
 * points and records it in canceledThread.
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

public class DailyList extends BaseActivity
{
	/**
	 * Used both as the log tag and as the cache key passed to DbAdapter and to ShowDetail, so
	 * changing it separates this screen's cache rows.
	 */
	private static String TAG ="_daily";
	public String DATAFEED = "http://backend.deviantart.com/rss.xml?q=special:dd";
	
	CustomListAdapter mAdapter;
	private ListView lv;
	private MenuItem refresh;
	private DbAdapter mDbHelper;
	private Cursor mCachedItemsCursor;
	/**
	 * Maximum characters ShortenString keeps for a row's description before appending "...".
	 */
	public static int STRIP_DESC_LIMIT = 70;
	private SharedPreferences prefs = null;
	/**
	 * Read once in onCreate with a default of true; while set, clicks on adult rows show a toast
	 * instead of opening the detail screen.
	 */
	private boolean adultlock;


	private static final int FAV_ADD = Menu.FIRST;
	private static final int FAV_REMOVE = Menu.FIRST + 1;

	/**
	 * t1, count and canceledThread are written by the worker in refreshXml and read by the
	 * runnable it posts to the UI.
	 */
	private Thread t1 = null;
	private Integer count = 0;
	private Boolean canceledThread = false;
	public static int HANDLER_WAIT = 200;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		prefs = PreferenceManager.getDefaultSharedPreferences(DailyList.this);
		adultlock = prefs.getBoolean("adultlock",true);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.categorylist);
		mDbHelper = new DbAdapter(getApplicationContext());
		mDbHelper.open();
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		lv = (ListView)findViewById(android.R.id.list);
		
		Intent startingIntent = getIntent();
		Bundle b = startingIntent.getExtras();
		String title = b.getString("title");
		setTitle(title);
		registerForContextMenu(lv);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// position indexes the adapter's parallel lists, so type and adult status here
				// belong to the clicked row.
				Integer itemtype = mAdapter.mItemsType.get(position);
				Integer adultstatus = mAdapter.mItemsAdult.get(position);
				
				// Stops a running download before leaving, so DOMparse bails out at its next
				// interrupt check.
				if (t1!=null)
					t1.interrupt();
				switch(itemtype)
				{
				// Only deviation rows react; the loading placeholder row falls through the switch
				// with no action.
				case CustomListAdapter.ITEM_TYPE_ITEM://Deviation item
					if (adultstatus > 0 && adultlock) {
						Toast.makeText(getApplicationContext(), getString(R.string.adultcontent), Toast.LENGTH_SHORT).show();
					} else {
						Intent move = new Intent(DailyList.this,ShowDetail.class);
						// Only the row position and cache tag are passed, not the item data.
						move.putExtra("position", position);
						move.putExtra("tag", TAG);
						startActivityForResult(move,0);
					}
					break;
				}
			}
		});
	}
    /** Called when the activity is paused.  */
    @Override
    public void onPause() 
    { 
    	super.onPause();
    	// Interrupting here stops a download from rewriting the cache after the screen leaves the
    	// foreground.
    	if (t1!=null)
    		t1.interrupt();
	}
    
    
	@SuppressLint("NewApi")
	@Override
	public void onResume() 
	{ 
    	super.onResume();
	    String latestcachedate = mDbHelper.getLatestCacheItemDate(TAG);
	    Log.v(TAG, latestcachedate);
	    
	    // Expects the cached date in this pattern; any other text hits the ParseException branch
	    // and keeps the fallback below.
	    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
	    Date cachedate = new Date();
	    // Fallback is now minus twice the threshold in minutes, so an unparsable date yields a
	    // difference of 2×threshold and forces a refresh (threshold 30 gives a date 60 minutes
	    // ago, and 60 > 30).
	    cachedate.setTime(cachedate.getTime()-DbAdapter.cachetimethreshold*2L*60L*1000L);
	    try
	    {
	    	cachedate = formatter.parse(latestcachedate);  
	    }
	    catch (ParseException e)
	    {
			e.printStackTrace();
	    }
	    
		//Get difference between now and latest cached date
	    Date currentDate = new Date();
	    // Integer division truncates to whole minutes: 150000 ms becomes 150 s, then 2 minutes.
	    Long lDifference = currentDate.getTime() - cachedate.getTime(); 
	    lDifference/=1000;//seconds
	    lDifference/=60;//minutes
	    Log.v(TAG, "timedifference: "+lDifference.toString());
	    
	    if (lDifference>DbAdapter.cachetimethreshold)
	    {
			// The handler is created on the UI thread, so the refresh runs there HANDLER_WAIT ms
			// after onResume returns.
			Handler handler = new Handler(); 
		    handler.postDelayed(new Runnable() 
		    { 
		         public void run() 
		         { 
		        	 refreshXml(findViewById(R.id.catbase));
		         } 
		    }, HANDLER_WAIT);//200
	    }
		else
		{
			// An existing adapter is kept, so returning from ShowDetail does not rebuild or
			// duplicate the rows.
			if (mAdapter == null)
			{
				fillData2();
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
	    super.onCreateContextMenu(menu, v, menuInfo);
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
	    int index = info.position;

	    // Entries are added only for directory rows, and which entry appears depends on the row's
	    // favorite flag.
	    if (mAdapter.mItemsType.get(index).equals(CustomListAdapter.ITEM_TYPE_DIR))
	    {
	    	if (mAdapter.mItemsFav.get(index) > 0)
	    	{
			    menu.add(0, FAV_REMOVE, 0, R.string.fav_off);
	    	}
	        else
	        {
			    menu.add(0, FAV_ADD, 0, R.string.fav_on);
	        }
	    }
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    int index = info.position;
	    boolean result = true; 

	    // The database flag is updated and the adapter's in-memory flag mirrored, so the row
	    // redraws without requerying.
	    Integer favitem = mAdapter.mItemsIds.get(index);
	    switch (item.getItemId()) 
	    {
		    case FAV_ADD:
		    	mDbHelper.setFavCategoryStatus(favitem, 1);
			    Toast toastResultAdd = Toast.makeText(this, getString(R.string.fav_add), Toast.LENGTH_LONG);
			    toastResultAdd.show();
			    mAdapter.mItemsFav.set(index, 1);
			    mAdapter.notifyDataSetChanged();
		        break;
		    case FAV_REMOVE:
		    	mDbHelper.setFavCategoryStatus(favitem, 0);
			    Toast toastResultRemove = Toast.makeText(this, getString(R.string.fav_remove), Toast.LENGTH_LONG);
			    toastResultRemove.show();
		        mAdapter.mItemsFav.set(index, 0);
			    mAdapter.notifyDataSetChanged();
		        break;	        
		    default:
		        result =  super.onContextItemSelected(item);
	    }
	    return result;
	}
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
        // Re-captures the refresh item each time the menu is shown; index 0 must be the refresh
        // entry of categorymenu.
        refresh = menu.getItem(0);
    	return true;
    }
 	@Override
 	public boolean onCreateOptionsMenu(Menu menu) 
 	{
 	  	MenuInflater inflater = getMenuInflater();
 		inflater.inflate(R.menu.categorymenu, menu);
 		refresh = menu.getItem(0);
 		return super.onCreateOptionsMenu(menu);
 	}
 	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		 switch (item.getItemId())
		 {
		 	case android.R.id.home:
		 		finish();
		 		break;
		 	case R.id.menu_refresh:
				refreshXml(findViewById(R.id.catbase));
				break;
		 }
	 // Returns true for every item, including ones not handled above.
	 return true;
	}    
    public String ShortenString(String text, int maxLength)
    {
    	// Each tag is replaced non-greedily by a single "." before trimming: "<b>Hi</b> there"
    	// becomes ".Hi. there" (10 chars), then it is cut to maxLength plus "..." only if longer.
    	String s = text.replaceAll("<(.*?)>", ".").trim();
    	if (s.length() > maxLength)
    		return s.substring(0, maxLength)+"...";
    	else
    		return s;
    }

	private void fillData2()
	{
		// Appends to the current adapter, so refreshXml's runnable removes the loading row before
		// calling this.
		if (mAdapter==null)
			mAdapter = new CustomListAdapter(this);

		mCachedItemsCursor = mDbHelper.fetchCachedItems(TAG);
		mCachedItemsCursor.moveToFirst();

		while (!mCachedItemsCursor.isAfterLast())
    	{
			String pubdate = mCachedItemsCursor.getString(mCachedItemsCursor.getColumnIndexOrThrow("pubdate"));
			// datum publikovani
			SimpleDateFormat formatter = new SimpleDateFormat(getString(R.string.date_format));
			String dateString = pubdate;
			try
			{
				// Date.parse reads textual feed dates; if it throws, the raw pubdate string is
				// shown unformatted.
				long time  = Date.parse(pubdate);
				dateString = formatter.format(time);
			}
			catch (Exception e)
			{
				Log.i("INFO","INVALID_DATE");
			}
			int adultstatus = CustomListAdapter.ITEM_NONADULT;
			// The rating is compared case-insensitively, so "Adult" and "ADULT" also mark the row.
			if (mCachedItemsCursor.getString(mCachedItemsCursor.getColumnIndexOrThrow("mediarating")).equalsIgnoreCase("adult"))
			{
				adultstatus = CustomListAdapter.ITEM_ADULT;
			}
			// The formatted date is prefixed before shortening, so it counts toward the
			// STRIP_DESC_LIMIT characters.
			mAdapter.addItem(mDbHelper,
			mCachedItemsCursor.getString(mCachedItemsCursor.getColumnIndexOrThrow("title")),//title
			ShortenString(dateString + ": " + mCachedItemsCursor.getString(mCachedItemsCursor.getColumnIndexOrThrow("mediadescription")),STRIP_DESC_LIMIT),
			mCachedItemsCursor.getString(mCachedItemsCursor.getColumnIndexOrThrow("mediacontentimage")),//image preview
			mCachedItemsCursor.getString(mCachedItemsCursor.getColumnIndexOrThrow("mediathumbnail")),//image thumbnail
			mCachedItemsCursor.getInt(mCachedItemsCursor.getColumnIndexOrThrow("mediathumbnailwidth")),//image thumbnail width
			mCachedItemsCursor.getInt(mCachedItemsCursor.getColumnIndexOrThrow("mediathumbnailheight")),//image thumbnail height
			mCachedItemsCursor.getInt(mCachedItemsCursor.getColumnIndexOrThrow("_id")),//image id
			CustomListAdapter.ITEM_TYPE_ITEM,//image item type
			adultstatus
			);
			mCachedItemsCursor.moveToNext();
		}
		//Finish cursor --> otherwise there would be leaked memory
		mCachedItemsCursor.close();
		lv.setAdapter(mAdapter);
		// The empty view appears whenever the adapter ends up with no rows.
		lv.setEmptyView(findViewById(R.id.emptylist));
	}  

	/**
	 * Runs on the worker thread and returns how many items were stored; it returns 0 and sets
	 * canceledThread on interruption or any download or parse error.
	 */
	public int DOMparse(String sURL)
	{
		int itemcounter = 0;
		Log.i("DOMparse","START");
		// Thread.interrupted clears the flag as it reads it, so each check sees only interrupts
		// since the previous one.
		if (Thread.interrupted()) 
		{
			// We've been interrupted: no more processing.
			Log.i("DOMparse","BREAK");
			canceledThread = true;
			return itemcounter;
	    }
		Document doc = null;
		try
		{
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
			// openStream blocks on the network, so an interrupt during the download is noticed
			// only at the check after parsing.
			doc = db.parse(new InputSource(url.openStream()));
			doc.getDocumentElement().normalize();
		}
		catch (Exception e)
		{
			Log.e(TAG,"XML Parsing Exception = " + e);
			canceledThread = true;
			// Failures here happen before the transaction starts, so the previous cache is left
			// untouched.
			return itemcounter;
		}
		if (Thread.interrupted()) 
		{
			// We've been interrupted: no more processing.
			Log.i("DOMparse","BREAK");
			canceledThread = true;
			return itemcounter;
	    }
		NodeList nodeList = null;
		try
		{
			nodeList = doc.getElementsByTagName("item");
		}
		catch (Exception e)
		{
			Log.e(TAG,"NodeList item exception = " + e);
			canceledThread = true;
			return itemcounter;
		}

		// Clearing and refilling run in one transaction: an early return inside the loop skips
		// setTransactionSuccessful, so endTransaction in finally rolls back and the old cache
		// survives.
		DbAdapter.mDb.beginTransaction();
		try
		{
			// delete old cached items
			mDbHelper.clearOldCacheItems(TAG);

			for (int i = 0; i < nodeList.getLength(); i++) 
			{
				Node currentNode = nodeList.item(i);
				if (Thread.interrupted()) 
				{
					// We've been interrupted: no more processing.
					Log.i("DOMparse","BREAK");
					canceledThread = true;
					// Returns 0 rather than the partial count because the inserted rows are rolled
					// back.
					return 0;
			    }
	    		mDbHelper.createCacheItem(ParseUtil.getDataItemFromElement((Element)currentNode),TAG);
	    		itemcounter++;
			}
			DbAdapter.mDb.setTransactionSuccessful();
		}
		finally
		{
			DbAdapter.mDb.endTransaction();
		}	
		Log.i("DOMparse","END");
		return itemcounter;
	}
    public void refreshXml(final View v)
    {
		Log.i("XMLReader","Refreshing XML Feed");
		if (mAdapter != null)
			mAdapter.clearIcons();
		
		// The outgoing adapter's icons are cleared, then a fresh adapter starts with just one
		// loading placeholder row.
		mAdapter = new CustomListAdapter(this);
		
		// Refresh stays disabled until the posted runnable re-enables it; refresh is null until
		// the options menu has been created.
		if (refresh != null)
			refresh.setEnabled(false);

		lv.setAdapter(mAdapter);
		lv.setEmptyView(findViewById(R.id.emptylist));

		mAdapter.addItem(mDbHelper, null,null,null,null,0,0,0,CustomListAdapter.ITEM_TYPE_LOADING,CustomListAdapter.ITEM_NONADULT);
		mAdapter.notifyDataSetChanged();

		t1 = new Thread(new Runnable() {
			public void run() 
			{
				Log.i("XMLReader","STARTPROCESS:" + DATAFEED);
				// Reset at the start of each run so a previous cancellation does not carry over.
				canceledThread = false;
				count = DOMparse(DATAFEED);
				// Hands back to the UI thread after HANDLER_WAIT ms; this runs after success,
				// failure or cancellation alike, so the list is always rebuilt from whatever the
				// cache holds.
				v.postDelayed(new Runnable() 
				{ 
				     public void run() 
				     {
				    	Log.i("XMLReader","COUNT:" + count.toString());
				    	Log.i("XMLReader","CANCELED:" + canceledThread.toString());
						if (refresh != null)
							refresh.setEnabled(true);
						
						// Drops the loading row before fillData2 appends cached rows to the same
						// adapter.
						mAdapter.clearLastItem();
						fillData2();
						mAdapter.notifyDataSetChanged();
						if (!canceledThread)
						{
							Log.i("XMLReader","ENDPROCESS:" + DATAFEED);
						}
						else
						{
							Log.i("XMLReader","CANCELEDPROCESS:" + DATAFEED);
						}
				    } 
				}, HANDLER_WAIT);//200
			}
		});
		t1.start();
    }
	@Override
	public void onDestroy()
	{
   		super.onDestroy();
		// Holds the last cursor opened by fillData2.
		if (mCachedItemsCursor != null)
	   		mCachedItemsCursor.close();
	}
}

/*
 * Shows the items one user has favourited, using a feed URL built from the "user" extra and cached
 * in the database under the key TAG + "/" + user. onResume checks the newest cached date: if the
 * cache is older than DbAdapter.cachetimethreshold minutes it calls refreshXml, otherwise it fills
 * the list straight from the cache. refreshXml shows a loading row and starts a worker thread that
 * runs DOMparse to replace the cached rows. After a delay it posts back to the UI to drop the
 * loading row and rebuild the list through fillData2. The worker and the posted runnable share
 * count, canceledThread, mAdapter and the refresh menu item, and t1 is interrupted whenever the
 * user leaves or opens an item.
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

import com.pelnebex.deviant.avatar.DataInput;
import com.pelnebex.deviant.avatar.GetAvatarTask;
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

public class UserListFav extends BaseActivity {
    private boolean adultlock;
    private static final int FAV_ADD = Menu.FIRST;
    private static final int FAV_REMOVE = Menu.FIRST + 1;
	private Cursor mCachedItemsCursor;
    private DbAdapter mDbHelper;
	/**
	 * Maximum length of a row's date-plus-description text before ShortenString cuts it and
	 * appends "...".
	 */
	public static int STRIP_DESC_LIMIT = 70;
	private MenuItem refresh;
	private String searchQuery;
	private static String TAG = "_userfav"; 
    /**
     * Base feed URL; onCreate appends the user name once, so the full URL is only valid after
     * onCreate.
     */
    public String DATAFEED = "http://backend.deviantart.com/rss.xml?q=favby%3A";
    /**
     * Background refresh thread; interrupting it makes DOMparse stop at its next
     * Thread.interrupted() check.
     */
    private Thread t1 = null;
    private ListView lv;
    private SharedPreferences prefs = null;
    
    /**
     * Written by the worker thread and read by the runnable it posts back to the UI thread.
     */
    private Integer count = 0;
	private Boolean canceledThread = false;
    CustomListAdapter mAdapter;
	    
	/** Called when the activity is first created. */
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	// The preference is read before super.onCreate and defaults to true, so adult items stay
    	// blocked unless the user turns the lock off.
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
        Bundle extras = startingIntent.getExtras();
        searchQuery = extras.getString("user");
        String userthumb = extras.getString("mediacredit2");
 		Log.v(TAG, searchQuery + " userthumb:"+ userthumb);
        // Extension checks are case-insensitive. JPG, JPEG and PNG thumbnails are loaded from
        // their own URL; any other extension except GIF starts no avatar task.
        if (userthumb.toUpperCase().contains(".JPG") || userthumb.toUpperCase().contains(".JPEG") ||  userthumb.toUpperCase().contains(".PNG")) {
        	DataInput aIn = new DataInput();
        	aIn.sourceURL = userthumb;
        	aIn.ref = this;
        	new GetAvatarTask().execute(aIn);
        } else if (userthumb.toUpperCase().contains(".GIF")){
	        	// For a GIF thumbnail the task gets the user name instead of the URL, with
	        	// ripThumb set.
	        	DataInput aIn = new DataInput();
	        	aIn.sourceURL = searchQuery;
	        	aIn.ripThumb = true;
	        	aIn.ref = this;
	        	new GetAvatarTask().execute(aIn);
        }	
        // Completes the feed URL, e.g. the base followed by "someuser".
        DATAFEED = DATAFEED+searchQuery;
        this.setTitle(getString(R.string.profilefav)+": "+searchQuery);
        registerForContextMenu(lv);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Both lists are indexed by list position, so they must stay in step with the rows
				// the adapter shows.
				Integer dtype = mAdapter.mItemsType.get(position);
				Integer dadult = mAdapter.mItemsAdult.get(position);
				// Stops any running refresh before leaving for the detail screen.
				if (t1!=null) {
					t1.interrupt();
				}
				// Only ordinary item rows react to a click; the loading row and other types fall
				// through and do nothing.
				switch(dtype) {
					case CustomListAdapter.ITEM_TYPE_ITEM:
						// Uses the non-short-circuit &, so both sides are evaluated; the item
						// opens unless it is adult and the lock is on.
						if (dadult > 0 & adultlock) {
							Toast.makeText(getApplicationContext(), getString(R.string.adultcontent) , Toast.LENGTH_SHORT).show();
						} else {
							    Intent intent = new Intent(UserListFav.this, ShowDetail.class);
					            intent.putExtra("position", position);
					            // Passes the same cache key used for the database rows, together
					            // with the row position.
					            intent.putExtra("tag",TAG+"/"+searchQuery);
								startActivityForResult(intent, 0);
						}
						break;						
					}			
				}        	
		});        
     }
    
    @Override
	public void onPause(){
		super.onPause();
		// Interrupts the worker so a refresh does not keep running while the activity is paused.
		if (t1!=null) {
			t1.interrupt();
		}
    }
    
    @Override
	public void onResume(){
		super.onResume();
        // Get latest refresh date
        String latest = mDbHelper.getLatestCacheItemDate(TAG+"/"+searchQuery);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        final Date cachedate = new Date();
        // Fallback date twice the threshold in the past, so a failed parse always makes the cache
        // look stale. For example, with a threshold of 30 this is 60 minutes ago, and 60 > 30
        // triggers a refresh.
        cachedate.setTime(cachedate.getTime() - DbAdapter.cachetimethreshold*2L*60L*1000L);
        try {
        	cachedate.setTime( df.parse(latest).getTime() );
		} catch (ParseException e) {
			e.printStackTrace();
		}
        // Milliseconds to seconds here, then to whole minutes on the next line, to compare against
        // the threshold in minutes.
        Long timediff = (new Date().getTime() - cachedate.getTime())/1000;
        timediff = timediff/60;
		Log.v(TAG,"timedifference: "+timediff.toString());
        if (timediff > DbAdapter.cachetimethreshold) {
			// The refresh is posted with a delay (DailyList.HANDLER_WAIT) instead of running
			// inline.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
			  public void run() {
				refreshXml(findViewById(R.id.catbase));
			  }
			}, DailyList.HANDLER_WAIT);
        } else {
            // Builds the list from cache only the first time; on later resumes with a fresh cache
            // the existing adapter is kept.
            if (mAdapter == null) {
                fillData2();
                mAdapter.notifyDataSetChanged();    
            }        	
        }
    }
    
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position; 
		// The favourite toggle is offered only for directory rows, choosing "remove" when the
		// row's fav flag is above 0.
		if (mAdapter.mItemsType.get(position).equals(CustomListAdapter.ITEM_TYPE_DIR)) { //categoria pridame fav
			if (mAdapter.mItemsFav.get(position)>0) {
				menu.add(0, FAV_REMOVE, 0, R.string.fav_off);
			} else {
				menu.add(0, FAV_ADD, 0, R.string.fav_on);
			}
		} 
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    Integer cat_id;
	    int position = info.position;	    
	    cat_id = mAdapter.mItemsIds.get(position);
	    
	    switch (item.getItemId()) {
	        case FAV_ADD:
		    	// Updates the stored flag, then mirrors it in the adapter's list so the row
		    	// redraws without reloading from the database.
		    	mDbHelper.setFavCategoryStatus(cat_id, 1); 
		    	Toast.makeText(this, getString(R.string.fav_add), Toast.LENGTH_LONG).show(); 
		    	mAdapter.mItemsFav.set(position, 1);
            	mAdapter.notifyDataSetChanged();
	            return true;
	        case FAV_REMOVE:
	        	mDbHelper.setFavCategoryStatus(cat_id, 0);
	        	Toast.makeText(this, getString(R.string.fav_remove), Toast.LENGTH_LONG).show(); 
	        	mAdapter.mItemsFav.set(position, 0);
            	mAdapter.notifyDataSetChanged();
	            return true;
	        default:
	            return super.onContextItemSelected(item);
        }
	}
    
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Keeps a reference to the first menu item (the refresh action) so refreshXml and its
		// posted runnable can disable and re-enable it.
		refresh = menu.getItem(0);
		return true;
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.categorymenu, menu);
		refresh = menu.getItem(0);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		
        // Respond to the action bar's Up/Home button
        case android.R.id.home:
            finish();
            break;
		
		case R.id.menu_refresh:
			refreshXml(findViewById(R.id.catbase));
			break;
		default:
			break;
		}
		// Returns true for every item, including unhandled ones, so no selection reaches the
		// superclass.
		return true;
    }

    public String ShortenString(String text, int maxLength) {
		// Replaces each tag-like span with "." (non-greedy), then trims. For example, "<b>Hi</b>
		// there" becomes ".Hi. there". Text longer than maxLength is cut to maxLength characters
		// plus "...", so at most maxLength + 3 characters are returned.
		text = text.replaceAll("<(.*?)\\>",".").trim();
		if (text.length() > maxLength) { 	
			return new StringBuilder(text.substring(0,maxLength)).append("...").toString(); 
		} else { 
			return text; 
		}
	}
		      
    /**
     * Appends one item row per cached database row to mAdapter, creating the adapter only if none
     * exists. Callers with an adapter that already holds rows get these rows added after them.
     */
    private void fillData2() {
    	if (mAdapter == null) {
    		mAdapter = new CustomListAdapter(this);
    	}
        mCachedItemsCursor = mDbHelper.fetchCachedItems(TAG+"/"+searchQuery);
        mCachedItemsCursor.moveToFirst();
        /* Now populate the data */
        while (mCachedItemsCursor.isAfterLast() == false) {
	            String pubdatefull = mCachedItemsCursor.getString(mCachedItemsCursor.getColumnIndexOrThrow("pubdate"));
	            SimpleDateFormat formatter = new SimpleDateFormat(getString(R.string.date_format));
	            String pubdate =pubdatefull;
	            try {
	                // Date.parse reads the feed's date text. If it fails, the row keeps the raw
	                // pubdate string instead of the formatted one.
	                long dateTimeInMli = Date.parse(pubdatefull);
	                pubdate = formatter.format(dateTimeInMli);
	            } catch (Exception e) { 
	            	Log.i("INFO", "INVALID_DATE"); 
	            }
	            int dadult=CustomListAdapter.ITEM_NONADULT;
	            // An item counts as adult only when its mediarating column equals "adult",
	            // ignoring case.
	            if (mCachedItemsCursor.getString(mCachedItemsCursor.getColumnIndexOrThrow("mediarating")).equalsIgnoreCase("adult")) {
	            	dadult = CustomListAdapter.ITEM_ADULT; 
	            }
                mAdapter.addItem(mDbHelper, mCachedItemsCursor.getString(mCachedItemsCursor.getColumnIndexOrThrow("title")),
	            		ShortenString(pubdate +": "+mCachedItemsCursor.getString(mCachedItemsCursor.getColumnIndexOrThrow("mediadescription")), STRIP_DESC_LIMIT) ,
	            		mCachedItemsCursor.getString(mCachedItemsCursor.getColumnIndexOrThrow("mediacontentimage")),
	            		mCachedItemsCursor.getString(mCachedItemsCursor.getColumnIndexOrThrow("mediathumbnail")),
	            		mCachedItemsCursor.getInt(mCachedItemsCursor.getColumnIndexOrThrow("mediathumbnailwidth")),
	            		mCachedItemsCursor.getInt(mCachedItemsCursor.getColumnIndexOrThrow("mediathumbnailheight")),
	            		mCachedItemsCursor.getInt(mCachedItemsCursor.getColumnIndexOrThrow("_id")),
	                    CustomListAdapter.ITEM_TYPE_ITEM, dadult); 
                mCachedItemsCursor.moveToNext();
	       }
        // The cursor is closed once every row has been copied into the adapter.
        mCachedItemsCursor.close();
        lv.setAdapter(mAdapter);
        lv.setEmptyView(findViewById(R.id.emptylist));
	}
  
	/**
	 * Downloads and parses the feed and replaces the cached rows for this user. It returns the
	 * number of items stored, and 0 on any failure or interruption, which also sets
	 * canceledThread. Thread.interrupted() clears the interrupt flag, so each check consumes the
	 * interrupt it sees.
	 */
	public int DOMparse(String sURL) {
		int temp = 0;
		Integer localcounter = 0;
		Log.i("DOMparse", "START");
		if(Thread.interrupted()) {
			Log.i("DOMparse", "BREAK");
			canceledThread = true;
		} else {
		Document doc;
		try {
			URL url = new URL(sURL);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// The factory does not expand entity references, and external general and parameter
			// entities are turned off where the parser supports those features.
			dbf.setExpandEntityReferences(false);
			try {
				// the parser does not fetch or expand external entities referenced by the feed
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// the parser does not support these features
			}
		    DocumentBuilder db = dbf.newDocumentBuilder();
		    // Opens the network stream and builds the whole document in memory before any cache
		    // row is touched.
		    doc = db.parse(new InputSource(url.openStream()));
		    doc.getDocumentElement().normalize();
		} catch (Exception theException) {
			Log.e(TAG, "XML Parsing Exception = " + theException);
			canceledThread = true;
			return temp;
		}
		// Checked again after the download, which can take long, so an interrupt during fetching
		// still stops before the cache is cleared.
		if(Thread.interrupted()) {
			Log.i("DOMparse", "BREAK");
			canceledThread = true;
		} else {
		NodeList itemNodes;
    	try {
    		itemNodes = doc.getElementsByTagName("item");
    	} catch (Exception theException) {
    		Log.e(TAG, "NodeList item exception = " + theException);
    		canceledThread = true;
			return temp;
    	}
		//Transaction
    	DbAdapter.mDb.beginTransaction();
    	try {
    		mDbHelper.clearOldCacheItems(TAG+"/"+searchQuery);
                for (int i = 0; i < itemNodes.getLength(); i++) {
                	Node currentItemNode = itemNodes.item(i);
                	// Interrupt checked per item, so a long feed can stop partway through.
                	if(Thread.interrupted()) {
        				Log.i("DOMparse", "BREAK");
        				canceledThread = true;
        				return temp;
        			}
                	// add RSS item to database
                	mDbHelper.createCacheItem(ParseUtil.getDataItemFromElement((Element) currentItemNode),TAG+"/"+searchQuery);
                	localcounter++;
                }
           DbAdapter.mDb.setTransactionSuccessful();
    	} finally {
    		DbAdapter.mDb.endTransaction();
    	}
                Log.i("DOMparse", "END");
                // The count is returned only when the whole loop finished and the transaction was
                // marked successful.
                temp = localcounter;
		}
		}
        return temp;
    }
    
    public void refreshXml(final View v) {
    	Log.i("XMLReader", "Refreshing XML Feed");
    	// Releases the old adapter's icons before a new adapter replaces it.
    	if (mAdapter != null) {mAdapter.clearIcons();}
        mAdapter = new CustomListAdapter(this);
    	// Disables refresh until the posted runnable re-enables it, so two workers are not started
    	// from the menu at once.
    	if (refresh!=null) {refresh.setEnabled(false);}
    	lv.setAdapter(mAdapter);
    	lv.setEmptyView(findViewById(R.id.emptylist));
		// Placeholder loading row; it is the adapter's last item and is removed by clearLastItem
		// when the worker finishes.
		mAdapter.addItem(mDbHelper, null , null , null , null, 0 , 0, 0, CustomListAdapter.ITEM_TYPE_LOADING, CustomListAdapter.ITEM_NONADULT);
		mAdapter.notifyDataSetChanged();
		t1 = new Thread(new Runnable() {
			public void run() {
		        Log.i("XMLReader", "STARTPROCESS:" + DATAFEED);
		        // Reset at the start of each run so the flag only reports this refresh.
		        canceledThread = false;
		        count = DOMparse(DATAFEED);
				// Posts back through the view so adapter, list and menu changes run on the UI
				// thread, after DailyList.HANDLER_WAIT.
				v.postDelayed(new Runnable() {
				  public void run() {
				        Log.i("XMLReader", "COUNT:" + count.toString());
				        Log.i("XMLReader", "CANCELED:" + canceledThread.toString());        
				        refresh.setEnabled(true);        
				        // Removes the loading row first; fillData2 then appends the cached rows to
				        // this same adapter.
				        mAdapter.clearLastItem();
				        // Rebuilds from the cache whether or not parsing succeeded; after a failed
				        // or interrupted run the list shows whatever rows the cache still holds.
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
        // A cursor is held only after fillData2 has run at least once.
        if (mCachedItemsCursor != null) {
        	mCachedItemsCursor.close();
        }

    }
}

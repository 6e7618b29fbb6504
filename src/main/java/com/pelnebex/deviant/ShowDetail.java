/*
 * Shows a swipeable, full-screen detail view of the cached feed rows for one tag, read from the
 * local database into a pager. onCreate reads preferences, screen metrics and the intent's tag and
 * start position. onResume opens the cursor, builds the adapter and wires the page indicator, and
 * each page change runs initData to refresh the title, share entity and menu state. Pages are
 * fragments built from the shared static cursor; each shows either an image with tap-to-toggle
 * chrome or an HTML page in a WebView. Menu actions open the profile or link, share, run a
 * slideshow, or download the image and can chain a task that sets it as wallpaper.
 */
package com.pelnebex.deviant;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.pelnebex.deviant.downloadimage.DownloadInput;
import com.pelnebex.deviant.downloadimage.DownloadOutput;
import com.pelnebex.deviant.util.CustomViewPager;
import com.pelnebex.deviant.util.DbAdapter;
import com.pelnebex.deviant.util.ImageDownloaderSmall;
import com.socialize.ShareUtils;
import com.socialize.entity.Entity;
import com.socialize.ui.actionbar.ActionBarOptions;
import com.socialize.ui.actionbar.ActionBarView;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;
import java.util.HashMap;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Activity that also listens for page changes. Its view and data state live in static fields so
 * the static nested adapter and fragment classes can reach the pager, cursor, menu, listener and
 * screen sizes without an instance reference. Each new instance overwrites those statics in
 * onCreate and onResume.
 */
public class ShowDetail extends BaseActivity implements
        ViewPager.OnPageChangeListener  {

    // VIEW
    private static TestAdapter mAdapter;

    /**
     * Pager that holds the slideshow state; image taps, WebView taps and link clicks stop it, and
     * the slideshow menu item toggles it.
     */
    private static CustomViewPager mPager;
    /**
     * Cursor over the cached rows for the current tag. The adapter moves it on every getItem call,
     * so its position is not stable between calls. onResume replaces it and onDestroy closes it.
     */
    private static Cursor mCacheItemCursor;

    // "globals"
    static boolean socializeShow = true;


    /**
     * Options menu captured in onCreateOptionsMenu and null until then, which is why callers check
     * it. Items are addressed by index: 0 carries the play/pause icon, 2 is disabled around
     * sharing, and 3 and 4 follow enabledMenuItems.
     */
    private static Menu mMenu = null;
    private static ImageDownloaderSmall imageDownloader;

    /**
     * Page currently shown. It is set from the intent extra in onCreate and by initData on every
     * page change, and menu handlers and task callbacks read it to look up the current row.
     */
    private static int position;
    /**
     * Tap listener shared by every image page. onResume builds it before creating the adapter, so
     * fragments created afterwards attach it in onCreateView.
     */
    private static PhotoViewAttacher.OnPhotoTapListener myListener;

    public static final String KEY_POSITION = "position";
    public static final String KEY_PREF_SOCIALIZE = "socializeshow";


    /**
     * Display density and the reduced screen size in pixels (screen_*). The wscreen_* fields hold
     * the same size divided by density, and they are used for the CSS limits in HTML pages.
     */
    private static Float density;
    private static Integer screen_height;
    private static Integer screen_width;
    private static Integer wscreen_height;
    private static Integer wscreen_width;
    /**
     * Bar at the bottom of the layout whose visibility switchSocialize and hideSocialize control
     * together with the action bar.
     */
    private static ActionBarView socializeActionBarView;
    /**
     * Set from the external storage state in onCreate.
     */
    boolean mExternalStorageAvailable = false;
    boolean mExternalStorageWriteable = false;
    private ProgressDialog pDialog;

    /**
     * Share entity for the current page, rebuilt by initData and passed to the share dialog.
     */
    private Entity entity;

    private static UnderlinePageIndicator indicator;
    private static View rootView;

    private boolean noconnection = false;
    /**
     * Whether the current row's URL contains .png or .jpg. initData recomputes it, and it enables
     * menu items 3 and 4.
     */
    private Boolean enabledMenuItems = false;

    private static SharedPreferences prefs = null;
    private Bundle extras;
    private String tag;
    private static ActionBar ab;

    /**
     * Read in onCreate with default true. When it is true, adult-rated rows show a lock image
     * instead of their content.
     */
    private static boolean adultlock;

    private DbAdapter mDbHelper;

    private final String TAG = "ShowDetail";

    /**
     * Returns a power-agnostic subsample factor from stored dimensions rather than decoded bounds.
     * If both sides fit within the request, or either side is 0 (unknown), the result is 1.
     */
    public static int calculateInSampleSize2(int inX, int inY,
                                             int reqWidth, int reqHeight) {

        int inSampleSize = 1;
        if (inX != 0 && inY != 0) {
            if (inY > reqHeight || inX > reqWidth) {

                // Landscape images divide by height and others by width. Example: inX 800, inY
                // 3000, request 462x700. The height exceeds 700 and inX is not greater than inY,
                // so the result is round(800/462) = round(1.73) = 2.
                if (inX > inY) {
                    inSampleSize = Math.round((float) inY / (float) reqHeight);
                } else {
                    // Calculate ratios of height and width to requested height and
                    // width
                    inSampleSize = Math.round((float) inX / (float) reqWidth);


                }


            }
            Log.v("calculateSampleSize", "inX:" + inX + " inY:" + inY + " reqX:" + reqWidth + " reqY:" + reqHeight + " return:" + inSampleSize);

        }
        return inSampleSize;
    }

    /**
     * Same rule as calculateInSampleSize2, but it reads the bounds already decoded into options
     * with inJustDecodeBounds. Example: a 4000x3000 file against 960x800 exceeds the request and
     * is wider than tall, so the result is round(3000/800) = round(3.75) = 4.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            if (width>height) {
                inSampleSize = Math.round((float)height / (float)reqHeight);

            } else {
                // Calculate ratios of height and width to requested height and
                // width
                inSampleSize = Math.round((float) width / (float) reqWidth);


            }
        }
        return inSampleSize;
    }


    @SuppressLint("NewApi")
    private static void switchSocialize(boolean realswitch) {
        // With realswitch true the saved state is flipped and committed. With false the stored
        // state is only re-applied, which onResume relies on.
        if (realswitch) {
            socializeShow = !socializeShow;
            SharedPreferences.Editor ed = prefs.edit();
            ed.putBoolean(KEY_PREF_SOCIALIZE, socializeShow);
            // commit writes synchronously, so the choice is on disk before the next onCreate reads
            // it with default true.
            if (ed.commit()) {
                Log.v("SAVE PREFERENCES", "OK");
            }

        }
        // Shown: the 2dp indicator strip sits directly above the social bar, and the action bar
        // and system UI are visible.
        if (socializeShow) {
            socializeActionBarView.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (2 * density));
            params.addRule(RelativeLayout.ABOVE, socializeActionBarView.getId());
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            indicator.setLayoutParams(params);
            ab.show();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }

        } else {
            // Hidden: the social bar is removed from layout, the indicator pins to the parent's
            // bottom edge, the action bar hides and system UI dims to low profile on API 14 and
            // above.
            socializeActionBarView.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (2 * density));
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
            indicator.setLayoutParams(params);
            ab.hide();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }

        }

    }

    /**
     * Forces the hidden state whatever the current one is and commits it. It then applies the same
     * layout as switchSocialize; onOptionsItemSelected uses it when a slideshow starts.
     */
    @SuppressLint("NewApi")
    private static void hideSocialize() {
        socializeShow = false;
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean(KEY_PREF_SOCIALIZE, socializeShow);
        if (ed.commit()) {
            Log.v("SAVE PREFERENCES", "OK");
        }


        if (socializeShow) {
            socializeActionBarView.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (2 * density));
            params.addRule(RelativeLayout.ABOVE, socializeActionBarView.getId());
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            indicator.setLayoutParams(params);
            ab.show();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }

        } else {
            socializeActionBarView.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (2 * density));
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
            indicator.setLayoutParams(params);
            ab.hide();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }

        }


    }

    /**
     * Builds a new fragment for a cursor row each time getItem is called. The pager calls it when
     * it needs a page. The activity also calls it directly to read the current row's fields, so
     * each such call moves the shared cursor and allocates a fragment that is never shown.
     */
    static final class TestAdapter extends FragmentStatePagerAdapter {

        public TestAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {

            // Page count follows the cursor, so the cursor must be open whenever the pager asks.
            return mCacheItemCursor.getCount();
        }

        @Override
        public TestFragment getItem(int thisposition) {
            TestFragment fragment = new TestFragment();
            // Column values are copied into the fragment at once, because the next getItem call
            // will move the shared cursor elsewhere.
            mCacheItemCursor.moveToPosition(thisposition);
            fragment.itemURL = mCacheItemCursor.getString(mCacheItemCursor.getColumnIndexOrThrow("mediacontentimage"));
            fragment.itemLink = mCacheItemCursor.getString(mCacheItemCursor.getColumnIndexOrThrow("link"));
            fragment.itemTitle = mCacheItemCursor.getString(mCacheItemCursor.getColumnIndexOrThrow("title"));
            fragment.itemUser = mCacheItemCursor.getString(mCacheItemCursor.getColumnIndexOrThrow("mediacredit"));
            fragment.itemUserThumb = mCacheItemCursor.getString(mCacheItemCursor.getColumnIndexOrThrow("mediacredit2"));
            fragment.itemRating = mCacheItemCursor.getString(mCacheItemCursor.getColumnIndexOrThrow("mediarating"));
            fragment.itemX = mCacheItemCursor.getInt(mCacheItemCursor.getColumnIndexOrThrow("mediacontentwidth"));
            fragment.itemY = mCacheItemCursor.getInt(mCacheItemCursor.getColumnIndexOrThrow("mediacontentheight"));
            // A row counts as an image only by extension text in its URL, case-insensitively.
            // Because contains is used, ".../a.JPEG?x=1" matches, while a .gif URL or a null URL
            // does not.
            fragment.isImage = fragment.itemURL!=null && (fragment.itemURL.toUpperCase().contains(".JPG") || fragment.itemURL.toUpperCase().contains(".JPEG") || fragment.itemURL.toUpperCase().contains(".PNG"));
            fragment.position = thisposition;

            // Rating comparison ignores case, so "Adult" and "ADULT" both mark the row as adult.
            if (!fragment.itemRating.equalsIgnoreCase("adult")) {
                fragment.adultcontent = false;
            } else {
                fragment.adultcontent = true;
            }
            // Non-image rows get a complete HTML page built by concatenation, with values inserted
            // as they are, and the WebView later loads it.
            if (!fragment.isImage) {

                String itemText = mCacheItemCursor.getString(mCacheItemCursor.getColumnIndexOrThrow("mediatext"));
                String itemThumb = mCacheItemCursor.getString(mCacheItemCursor.getColumnIndexOrThrow("mediathumbnail"));
                String itemDesc = mCacheItemCursor.getString(mCacheItemCursor.getColumnIndexOrThrow("mediadescription"));
                fragment.itemContent = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />";
                // Image size limits in the CSS come from the density-independent sizes computed in
                // onCreate.
                fragment.itemContent += "<style type=\"text/css\">#mainimage {align:center;max-width:" + wscreen_width.toString() + "px;max-height:" + wscreen_height.toString() + "px;}#wrapper {text-align:center;width:100%;border:0px solid #999999;}#textonly {font-family: times, Times New Roman, times-roman, georgia, serif;font-size:larger;}#info {background-color:#ff0000;color:white;padding:3px;display:block;font-size:smaller;margin-bottom:3px;}</style>";

                fragment.itemContent += "</head><body>";

                //if NOT TEXT
                if (fragment.itemURL != null && itemText == null) {
                    fragment.adultcontent = false;
                    Log.v("TARGET FILE:", fragment.itemURL);
                    // For "/download/" URLs the thumbnail is shown wrapped in a link to the full
                    // URL, so a tap goes through shouldOverrideUrlLoading to an external viewer.
                    // Other URLs are embedded directly as the image.
                    if (fragment.itemURL.contains("/download/")) {
                        fragment.itemContent += "<div id=\"wrapper\"><a href=\"" + fragment.itemURL + "\"><img id=\"mainimage\" src=\"" + itemThumb + "\" /></a></div>";
                    } else {
                        fragment.itemContent += "<div id=\"wrapper\"><img id=\"mainimage\" src=\"" + fragment.itemURL + "\" /></div>";

                    }
                }

                // Text rows show their text in a paragraph; all others append the description
                // after a line break.
                if (itemText != null) {
                    fragment.itemContent += "<p id=\"textonly\">" + itemText + "</p>";
                } else {

                    fragment.itemContent += "<br/>" + itemDesc;
                }
                fragment.itemContent += "</body></html>";

            }


            return fragment;
        }

    }

    @Override
    public void onResume() {

        super.onResume();
        // The cache is re-read every time the activity resumes; the previous cursor is closed
        // first so it is not leaked.
        if (mCacheItemCursor != null) mCacheItemCursor.close();
        mCacheItemCursor = mDbHelper.fetchCachedItems(tag);
        mCacheItemCursor.moveToFirst();

        indicator = (UnderlinePageIndicator) findViewById(R.id.pageindicator);
        socializeActionBarView = (ActionBarView) findViewById(R.id.socializeActionBar);

        ab = getSupportActionBar();

        // An image tap toggles and persists the chrome state, stops any slideshow and resets the
        // first menu icon to play.
        myListener = new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {

                Log.v("SingleTAP listener", "CLICK!");

                switchSocialize(true);
                mPager.stopSlideshow();
                if (mMenu != null) {
                    mMenu.getItem(0).setIcon(R.drawable.ic_media_play);
                }


            }

        };

        // Order matters here: the adapter must be set before setCurrentItem, and initData needs
        // mAdapter. An offscreen limit of 1 keeps one neighbour page on each side built.
        mAdapter = new TestAdapter(getSupportFragmentManager());
        mPager = (CustomViewPager) findViewById(R.id.pager);
        mPager.setOffscreenPageLimit(1);
        mPager.setAdapter(mAdapter);
        mPager.setCurrentItem(position);
        Log.v("ShowDetail", "initPosition:" + position);
        // initData is called directly because the indicator's page listener is only attached
        // below, so selecting the start page does not reach onPageSelected.
        initData(position);

        indicator.setViewPager(mPager);
        // From here on, page changes reach onPageSelected through the indicator rather than the
        // pager.
        indicator.setOnPageChangeListener(this);

        // Applies the saved show/hide state without flipping it.
        switchSocialize(false);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Both flags default to true when never saved, so adult rows start locked and the social
        // bar starts visible.
        prefs = PreferenceManager.getDefaultSharedPreferences(ShowDetail.this);
        adultlock = prefs.getBoolean("adultlock", true);
        socializeShow = prefs.getBoolean(KEY_PREF_SOCIALIZE, true);

        // Mounted means read-write; read-only mounted means readable only; any other state leaves
        // both flags false.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageWriteable = true;
            mExternalStorageAvailable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            mExternalStorageWriteable = false;
            mExternalStorageAvailable = false;
        }
        super.onCreate(savedInstanceState);

        imageDownloader = new ImageDownloaderSmall(this);

        mDbHelper = new DbAdapter(this.getApplicationContext());
        // The helper opens on the application context and backs fetchCachedItems in onResume.
        mDbHelper.open();

        Intent startingIntent = getIntent();
        extras = startingIntent.getExtras();
        // The starting intent must carry extras; its tag selects which cached rows onResume loads.
        tag = extras.getString("tag");
        Log.v("ShowDetail", "getting cache items for:" + tag);

        setContentView(R.layout.showdetail);

        // The decor view is kept so switchSocialize can change system UI visibility.
        rootView = getWindow().getDecorView();

        socializeActionBarView = (ActionBarView) findViewById(R.id.socializeActionBar);
        // Translucent colours for the social bar, which overlays the page content.
        ActionBarOptions options = new ActionBarOptions();
        options.setStrokeColor(Color.parseColor("#66333333"));
        options.setAccentColor(Color.parseColor("#01000000"));
        options.setFillColor(Color.parseColor("#01000000"));
        options.setBackgroundColor(Color.parseColor("#66000000"));
        options.setHighlightColor(Color.parseColor("#01333333"));
        socializeActionBarView.setActionBarOptions(options);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Usable size is the display less fixed margins, then divided by density. Example: 480x800
        // px at density 1.5 gives 462x700 px, then round(462/1.5) = 308 and round(700/1.5) = 467
        // for the CSS limits.
        screen_width = this.getBaseContext().getResources().getDisplayMetrics().widthPixels;
        screen_width = screen_width - 18;
        screen_height = this.getBaseContext().getResources().getDisplayMetrics().heightPixels;
        screen_height = screen_height - 100;

        density = this.getBaseContext().getResources().getDisplayMetrics().density;
        wscreen_width = Math.round(screen_width / density);
        wscreen_height = Math.round(screen_height / density);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A missing position extra yields 0, the first row.
        position = extras.getInt(KEY_POSITION);

    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the cursor last opened by onResume.
        if (mCacheItemCursor != null) mCacheItemCursor.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        // The menu is stored before any index-based access, so later page changes can update the
        // icon and enabled states.
        inflater.inflate(R.menu.itemimagemenu, menu);
        mMenu = menu;


        // The first icon mirrors the pager: pause while a slideshow runs, play otherwise.
        if (mPager.isSlideshow()) {
            mMenu.getItem(0).setIcon(R.drawable.ic_media_pause);
        } else {
            mMenu.getItem(0).setIcon(R.drawable.ic_media_play);
        }
        // Download and set-as items follow the flag initData computed for the current page.
        mMenu.getItem(3).setEnabled(enabledMenuItems);
        mMenu.getItem(4).setEnabled(enabledMenuItems);

        return true;
    }


    /**
     * Copies src to dst in 1 KB chunks until read returns no bytes.
     */
    void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }


    @SuppressLint("DefaultLocale")
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        Intent intent;
        HashMap<String, String> parameters = new HashMap<String, String>();
        // Every branch returns true, including unknown items and the break paths below.
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        case R.id.menuslideshow:

        	// Stopping only re-shows the action bar and leaves the social bar hidden until a tap
        	// toggles it. Starting hides both bars and commits the hidden state.
        	if (mPager.isSlideshow()) {
        		Log.v("slideshow","stop");
        		mPager.stopSlideshow();
        		getSupportActionBar().show();
                mMenu.getItem(0).setIcon(R.drawable.ic_media_play);
            } else {
                Log.v("slideshow","start");
        		mPager.startSlideshow();
        		hideSocialize();
        		getSupportActionBar().hide();
                mMenu.getItem(0).setIcon(R.drawable.ic_media_pause);

            }


            return true;


        case R.id.menuprofile:
        	
        	// Each mAdapter.getItem call builds a fresh fragment from the row at position; here it
        	// is used only to read that row's fields.
        	parameters.put("user",  mAdapter.getItem(position).itemUser);
            FlurryAgent.logEvent("userlist",parameters);

            intent = new Intent(this, UserList.class);
        	intent.putExtra("user", mAdapter.getItem(position).itemUser);
        	intent.putExtra("mediacredit2", mAdapter.getItem(position).itemUserThumb);

        	// The user name and thumbnail of the current row are passed to the profile screen.
        	startActivityForResult(intent, 0);            

        	return true;
        	
        case R.id.menugotoweb:

            // Opens the row's link in an external viewer.
            Uri uri = Uri.parse(mAdapter.getItem(position).itemLink);
            intent = new Intent(Intent.ACTION_VIEW, uri);

            parameters.put("title",  mAdapter.getItem(position).itemTitle);
            parameters.put("adult",  mAdapter.getItem(position).adultcontent.toString());
            FlurryAgent.logEvent("detailgotoweb",parameters);

            startActivity(intent);
            return true;

        case R.id.menushare:

            // The share item is disabled for one second after the dialog opens; a runnable posted
            // on the pager turns it back on.
            mMenu.getItem(2).setEnabled(false);

        	parameters.put("title",  mAdapter.getItem(position).itemTitle);
        	parameters.put("adult",  mAdapter.getItem(position).adultcontent.toString());
            FlurryAgent.logEvent("detailshare",parameters);

            // Uses the entity that initData set for the current page.
            ShareUtils.showShareDialog(ShowDetail.this, entity);

            mPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mMenu.getItem(2).setEnabled(true);
                }
            }, 1000);
            return true;

        case R.id.menusetas:
        case R.id.menudownload:

            Calendar c = Calendar.getInstance();
            Integer mYear = c.get(Calendar.YEAR);
            Integer mMonth = c.get(Calendar.MONTH);
            Integer mDay = c.get(Calendar.DAY_OF_MONTH);

            Integer mHour = c.get(Calendar.HOUR_OF_DAY);
            Integer mMinute = c.get(Calendar.MINUTE);
            Integer mSec = c.get(Calendar.MILLISECOND);

            // The file name joins day, Calendar's zero-based month, year, hour, minute and the
            // millisecond field with hyphens.
            String timestamp = mDay.toString() + "-" + mMonth.toString() + "-" + mYear.toString() + "-" + mHour.toString() + "-" + mMinute.toString() + "-" + mSec.toString();
            String filename = timestamp;
            // The extension comes from the URL. .png is checked first, so a URL containing both
            // gets .png. Anything else breaks out of the switch and returns true without
            // downloading.
            if (mAdapter.getItem(position).itemURL.toLowerCase().contains(".png")) {
                filename += ".png";
            } else if (mAdapter.getItem(position).itemURL.toLowerCase().contains(".jpg")) {
                filename += ".jpg";
            } else {
                break;
            }

            // Creates the target folder on external storage before the download task writes into
            // it.
            new File(Environment.getExternalStorageDirectory() + "/iDeviant/").mkdirs();
            String targetFilename = Environment.getExternalStorageDirectory() + "/iDeviant/" + filename;

            DownloadInput di = new DownloadInput();
            di.context = this;
            di.sourceURL = mAdapter.getItem(position).itemURL;
            di.targetFilename = targetFilename;

            // One task serves both menu items; this flag decides whether its onPostExecute chains
            // SetWallpaperTask.
            di.setAsWallpaper = R.id.menusetas == item.getItemId();

            new DownloadImageTask().execute(di);


            return true;
        default:
            break;
        }
        
        return true;
    }

    @Override
	public void onPause() {
		super.onPause();

	}    

	/**
	 * Refreshes everything tied to the current page: the stored position, the title, the share
	 * entity, the social bar, the menu states and an analytics event. Both onResume and
	 * onPageSelected call it.
	 */
	private void initData(int thisposition) {

        Log.v("initData","position:"+thisposition);
        ShowDetail.position = thisposition;
		Log.v("ShowDetail","onPageSelected position:"+thisposition);

            String title = "";
            try {
                // The title is "user: title". If reading the row throws IllegalStateException, a
                // running slideshow is stopped and the rest is skipped. Without a pager it carries
                // on with an empty title.
                title = mAdapter.getItem(thisposition).itemUser + ": " + mAdapter.getItem(thisposition).itemTitle;
            } catch (IllegalStateException e) {
                if (mPager!=null) {
                    mPager.stopSlideshow();
                    return;
                }
            }

		    getSupportActionBar().setTitle(title);


            String entityKey = mAdapter.getItem(thisposition).itemLink;
            // The share entity is keyed by the row's link and named by the title; the social bar
            // refreshes against it.
            entity = Entity.newInstance(entityKey, title);

            ActionBarView socializeActionBarView = (ActionBarView) findViewById(R.id.socializeActionBar);

            socializeActionBarView.setEntity(entity);
            socializeActionBarView.refresh();

            // Only .png and .jpg enable download and set-as, which are the same extensions
            // onOptionsItemSelected accepts.
            enabledMenuItems = false;
            if (mAdapter.getItem(position).itemURL!=null) {
                enabledMenuItems = mAdapter.getItem(position).itemURL.toLowerCase().contains(".png") || mAdapter.getItem(position).itemURL.toLowerCase().contains(".jpg");
            }
            Log.v("enabledMenuItems:",enabledMenuItems.toString());
            // The menu may not exist yet on the first call from onResume, so these updates wait
            // for onCreateOptionsMenu in that case.
            if (mMenu != null) {
                if (mPager.isSlideshow()) {
                    mMenu.getItem(0).setIcon(R.drawable.ic_media_pause);
                } else {
                    mMenu.getItem(0).setIcon(R.drawable.ic_media_play);
                }
                mMenu.getItem(3).setEnabled(enabledMenuItems);
                mMenu.getItem(4).setEnabled(enabledMenuItems);
            }
            HashMap<String, String> parameters = new HashMap<String, String>();
            // An analytics event with the title and adult flag is recorded for every page shown.
            parameters.put("title",  mAdapter.getItem(thisposition).itemTitle);
            parameters.put("adult",  mAdapter.getItem(thisposition).adultcontent.toString());
            FlurryAgent.logEvent("detail",parameters);


    }
	
	/**
	 * One pager page. Its fields are assigned directly by TestAdapter.getItem, and it renders
	 * either a WebView page or a PhotoView image. Taps and link clicks become handler messages so
	 * a link click can cancel a pending tap.
	 */
	public static class TestFragment extends Fragment implements View.OnTouchListener,  Handler.Callback {

        private static final int CLICK_ON_WEBVIEW = 1;
        private static final int CLICK_ON_URL = 2;
        private GestureDetector mDetector;


        /**
         * These defaults are overwritten by TestAdapter.getItem right after construction; the
         * fragment takes no arguments bundle.
         */
        Integer position = 0;
		String itemLink ="";
		String itemTitle ="";
		String itemUser ="";
		String itemURL ="";
		String itemRating ="";
		String itemContent ="";
		int itemX = 0;
		int itemY = 0;
		String itemUserThumb ="";
		boolean isImage = true;
		Boolean adultcontent = false;
        /**
         * Bound to the looper of the thread constructing the fragment, which is the UI thread via
         * the adapter; messages dispatch to handleMessage.
         */
        final Handler handler = new Handler(this);

        /**
         * Retained so the directly assigned fields survive configuration changes; a fragment
         * rebuilt through this constructor would hold only the defaults above.
         */
        public TestFragment() {
            setRetainInstance(true);
        }

        @Override public boolean handleMessage(Message msg) {
            boolean handled = false;
            if (msg.what == CLICK_ON_URL) {
                // A link click removes any pending single-tap message, so tapping a link does not
                // also toggle the chrome.
                handler.removeMessages(CLICK_ON_WEBVIEW);
                mPager.stopSlideshow();
                ((ActionBarActivity) getActivity()).getSupportActionBar().show();
                if (mMenu != null) {
                    mMenu.getItem(0).setIcon(R.drawable.ic_media_play);
                }
                // The clicked URL travels in msg.obj and opens in an external viewer.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse((String) msg.obj));
                startActivity(intent);
                handled = true;
            } else if (msg.what == CLICK_ON_WEBVIEW) {
                mPager.stopSlideshow();

                ((ActionBarActivity) getActivity()).getSupportActionBar().show();
                if (mMenu != null) {
                    mMenu.getItem(0).setIcon(R.drawable.ic_media_play);
                }

                // The action bar is shown first, but switchSocialize then flips the saved state
                // and may hide it again, so the final visibility follows the toggle.
                switchSocialize(true);
                handled = true;
            }
            return handled;
        }



        @Override public boolean onTouch(View v, MotionEvent event) {
            Log.v("WEBVIEW", "ONTOUCH");
            // Only the WebView's touches go to the gesture detector. Returning false lets the
            // WebView still scroll, zoom and follow links.
            if (v.getId() == R.id.webView1) mDetector.onTouchEvent(event);
            return false;
        }

        class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
            @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                Log.i("MyGestureDetector", "onSingleTapConfirmed");
                // The 200 ms delay leaves room for a link click, whose CLICK_ON_URL removes this
                // message before it fires.
                handler.sendEmptyMessageDelayed(CLICK_ON_WEBVIEW, 200);
                return true;
            }
        }



        @Override public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Lets the fragment take part in the options menu.
            setHasOptionsMenu(true);
        }
        
        
        @SuppressLint("NewApi")
		@Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {

            Log.v("FragmentAdapter", "itemURL:" + itemURL);
            Log.v("FragmentAdapter", "isImage:" + isImage);

            View view;
            // Non-image rows use the web layout unless they are adult and locked. A locked adult
            // row, image or not, falls through to the image layout, which shows the lock.
            if (!isImage && (!adultcontent || !adultlock)) {
            	
            	view = inflater.inflate(R.layout.showdetailpageritemweb, null);
            	final View progress = view.findViewById(R.id.progressBar1);
                final WebView webView = (WebView) view.findViewById(R.id.webView1);
                // The detector reports only confirmed single taps, so double taps used for zoom do
                // not toggle the chrome.
                mDetector = new GestureDetector(new MyGestureDetector());
                webView.setOnTouchListener(this);
            	webView.getSettings().setPluginsEnabled(true);
                // Zoom is built in on all versions; from API 11 the on-screen zoom buttons are
                // hidden.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    webView.getSettings().setBuiltInZoomControls(true);
                    webView.getSettings().setDisplayZoomControls(false);
                } else {
                    webView.getSettings().setBuiltInZoomControls(true);
                }
                webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // The spinner stays visible until the HTML page finishes loading.
                    progress.findViewById(R.id.progressBar1).setVisibility(View.GONE);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // links are handed to the handler, which opens them externally
                    Message msg = new Message();
                    msg.what = CLICK_ON_URL;
                    msg.obj = url;
                    handler.sendMessage(msg);
                    // Returning true stops the WebView from navigating itself; the handler opens
                    // the URL instead.
                    return true;
                }

            });

                // The adapter's HTML is loaded as UTF-8 with no base URL, so the image URLs inside
                // it must be absolute to load.
                webView.loadDataWithBaseURL(null, itemContent, "text/html", "utf-8", null);
            } else {
            	view = inflater.inflate(R.layout.showdetailpageritem, null);

                PhotoView img = (PhotoView) view.findViewById(R.id.timageview);

                // Taps on the image go to the activity's shared listener, which toggles the
                // chrome.
                img.setOnPhotoTapListener(myListener);

            	ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
	            // Locked adult content: the spinner is hidden and a centred lock image with a
	            // message replaces the download.
	            if (adultcontent && adultlock) {
	            	progressBar.setVisibility(View.GONE);
                    img.setImageResource(R.drawable.idev_lock_alone);
                    img.setScaleType(ImageView.ScaleType.CENTER);

	            	view.findViewById(R.id.relativeLayout1).setBackgroundColor(Color.parseColor("#f3f3f3"));
	            	view.findViewById(R.id.adultmessage).setVisibility(View.VISIBLE);
	            } else {
                    // The sample size compares the row's stored dimensions with the reduced pixel
                    // screen size; stored zeros give 1.
                    int sampleSize = calculateInSampleSize2(itemX, itemY, screen_width, screen_height);
                    Log.v("imageDownloader", "calling samplesize:" + sampleSize);
                    // The downloader fills the view and drives the progress bar with this factor.
                    imageDownloader.download(itemURL, img, progressBar, sampleSize);
	            }
            }            
            return view;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int thisposition) {

        // Every page change, by swipe, slideshow or indicator, refreshes the page state through
        // initData.
        initData(thisposition);

    }


    @SuppressWarnings("deprecation")
	@Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Id 0: a determinate 0-100 bar that DownloadImageTask updates.
            case 0:
                pDialog = new ProgressDialog(this);
                pDialog.setMessage(getString(R.string.loading));
                pDialog.setIndeterminate(false);
                pDialog.setMax(100);
                pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pDialog.setCancelable(true);
                pDialog.show();
                return pDialog;
            // Id 1: an indeterminate spinner shown while SetWallpaperTask runs.
            case 1:
                pDialog = new ProgressDialog(this);
                pDialog.setMessage(getString(R.string.wait));
                pDialog.setIndeterminate(true);
                pDialog.setCancelable(true);
                pDialog.show();
                return pDialog;
            default:
                return null;
        }
    }    

	/**
	 * Downloads the current image to the target file on a background thread. It reports a
	 * percentage to dialog 0, then toasts the result, logs an analytics event and can start
	 * SetWallpaperTask.
	 */
	class DownloadImageTask extends AsyncTask<DownloadInput, String, DownloadOutput> {
    	String TAG = "DownloadImage";
    
    	/**
		 * Before starting background thread Show Progress Bar Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Dialog 0 must exist before onProgressUpdate writes to pDialog.
			showDialog(0);
		}
    	
		@Override
	    protected DownloadOutput doInBackground(DownloadInput... di) {
	    	boolean success = true;
	    	publishProgress("0"); 
	    	String imageURL = di[0].sourceURL;
	        Log.v(TAG, imageURL);
	        try {
	            URL url = new URL(imageURL);
	            // This first connection only reads the content length. url.openStream below opens
	            // a separate connection for the body.
	            URLConnection conection = url.openConnection();
	            conection.connect();
	            // this will be useful so that you can show a tipical 0-100% progress bar
	            int lenghtOfFile = conection.getContentLength();
	
	            // download the file
	            InputStream input = new BufferedInputStream(url.openStream(), 8192);
	            // Overwrites any file already at the target name.
	            OutputStream output = new FileOutputStream(di[0].targetFilename);
	
	            byte data[] = new byte[1024];
	
	            long total = 0;
	            int count;
	            while ((count = input.read(data)) != -1) {
	                // Progress is total*100/length in long arithmetic, so 50000 of 200000 bytes
	                // gives 25. It is sent as a string and parsed back in onProgressUpdate.
	                total += count;
	                // publishing the progress....
	                publishProgress(""+(int)((total*100)/lenghtOfFile)); 
	                output.write(data, 0, count);
	            }
	
	            output.flush();
	            output.close();
	            input.close();
	        } catch (Exception e) {
	            // Any exception ends the transfer and marks the result failed; the output still
	            // carries the target name and the wallpaper flag.
	            Log.e("Error: ", e.getMessage());
	            success = false;
	        }
	    	DownloadOutput output = new DownloadOutput();
	    	// Context, file name and flag are passed through so onPostExecute can toast and chain
	    	// the wallpaper task.
	    	output.context = di[0].context;
	    	output.targetFilename = di[0].targetFilename;
	    	output.setAsWallpaper = di[0].setAsWallpaper;
	    	output.success = success;

	    	return output;
	    }
		/**
		 * Updating progress bar
		 * */
		@Override
		protected void onProgressUpdate(String... progress) {
            // setting progress percentage
       		pDialog.setProgress(Integer.parseInt(progress[0]));
       	}
	
	    @Override
	    protected void onPostExecute(DownloadOutput result) {
	    	// removeDialog discards the cached dialog, so the next showDialog(0) builds a fresh
	    	// one starting at zero.
	    	removeDialog(0);

	    	if (!result.success) {
	    		if (result.context!=null) Toast.makeText(result.context, result.context.getResources().getString(R.string.download)+"FAIL", Toast.LENGTH_SHORT).show();
	    		Log.v(TAG, "FAIL DOWNLOAD IMAGE");
	    	} else {
		        if (result.context!=null) Toast.makeText(result.context, result.context.getResources().getString(R.string.downloaded), Toast.LENGTH_SHORT).show();
		        
		        HashMap<String, String> parameters = new HashMap<String, String>();
		        // Reads the page that is current when the download finishes, which may differ from
		        // the one that started it.
		        parameters.put("title",  mAdapter.getItem(position).itemTitle);
		        parameters.put("adult",  mAdapter.getItem(position).adultcontent.toString());
		        FlurryAgent.logEvent("detaildownload",parameters);	        
		        
		        // The wallpaper task gets only the saved file name and context.
		        if (result.setAsWallpaper) {
		        	DownloadInput di = new DownloadInput();
			    	di.targetFilename = result.targetFilename;
			    	di.context = result.context;
		        	// start async 
		    		new SetWallpaperTask().execute(di);
		        	
		        }
	    		
	    	}

	    }
	}

	/**
	 * Decodes the downloaded file at a size close to the wallpaper manager's desired dimensions
	 * and installs it as wallpaper, with dialog 1 shown meanwhile.
	 */
	class SetWallpaperTask extends AsyncTask<DownloadInput, String, DownloadOutput> {
    	String TAG = "DownloadImage";
    
    	/**
		 * Before starting background thread Show Progress Bar Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(1);
		}
    	
		@Override
	    protected DownloadOutput doInBackground(DownloadInput... di) {
	    	boolean success = true;
 		    WallpaperManager wallpaperManager = WallpaperManager.getInstance(di[0].context);
		    Integer dx = wallpaperManager.getDesiredMinimumWidth();
		    Integer dy = wallpaperManager.getDesiredMinimumHeight();

		    Log.v("DESIRED_SIZE",dx.toString()+"x"+dy.toString());

		    // These locals shadow the static fields and use the full display pixels, without the
		    // margins subtracted in onCreate.
		    Integer screen_width = getBaseContext().getResources().getDisplayMetrics().widthPixels;
		    Integer screen_height = getBaseContext().getResources().getDisplayMetrics().heightPixels;
		    // Fallback when no desired size is reported: twice the screen width by the screen
		    // height, for example 960x800 on a 480x800 display.
		    if (dx<=0) dx=screen_width*2;
		    if (dy<=0) dy=screen_height;

		    Log.v("SCREEN_SIZE",screen_width.toString()+"x"+screen_height.toString());
		    
		    BitmapFactory.Options opts = new BitmapFactory.Options();
		    // Two-pass decode: the first pass fills only the bounds in opts, and the second
		    // decodes with the sample factor. A 4000x3000 file against 960x800 decodes with factor
		    // 4.
		    opts.inJustDecodeBounds = true;
		    BitmapFactory.decodeFile(di[0].targetFilename, opts);
		    opts.inJustDecodeBounds = false;
		    opts.inSampleSize = calculateInSampleSize(opts, dx, dy);
		    Bitmap UseThisImage = BitmapFactory.decodeFile(di[0].targetFilename,opts);
		    	
		    try {
				// Only an IOException from setBitmap marks failure here.
				wallpaperManager.setBitmap(UseThisImage);
			} catch (IOException e) {
				success = false;
				e.printStackTrace();
			}
	    	DownloadOutput output = new DownloadOutput();
	    	output.context = di[0].context;
	    	output.success = success;
	    	return output;

	    }


	    @Override
	    protected void onPostExecute(DownloadOutput result) {
	    	// dismissDialog keeps dialog 1 cached for reuse by a later showDialog(1).
	    	dismissDialog(1);

	    	if (!result.success) {
	    		if (result.context!=null) Toast.makeText(result.context, result.context.getResources().getString(R.string.wallpaperset)+"FAIL", Toast.LENGTH_SHORT).show();
	    		Log.v(TAG, "FAIL SET WALLPAPER");
	    	} else {
		        if (result.context!=null) Toast.makeText(result.context, result.context.getResources().getString(R.string.wallpaperset), Toast.LENGTH_SHORT).show();
		        
		        HashMap<String, String> parameters = new HashMap<String, String>();
		        // Like the download task, this logs the page current at completion time.
		        parameters.put("title",  mAdapter.getItem(position).itemTitle);
		        parameters.put("adult",  mAdapter.getItem(position).adultcontent.toString());
		        FlurryAgent.logEvent("detailsetaswallpaper",parameters);	        
    			
	    	}


	    }
	}

}

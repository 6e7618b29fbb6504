/*
 * Manages the app's SQLite file with three tables: a homescreen list with a sort order, a category
 * tree with favourite flags, and a cache of feed items grouped by a cache path. Before use, open()
 * has the inner helper copy a bundled database from assets into the databases directory when the
 * file is missing or the version kept in shared preferences differs. That copy carries favourites
 * and homescreen sort order over by matching complete paths and titles, and the file is then
 * reopened read-write. The connection lives in the static mDb, shared by every instance, and the
 * static context is set by the constructor, so a DbAdapter must be constructed before open() or
 * parseJSONcategories run. The category table can also be rebuilt from a JSON tree, with
 * favourites restored afterwards by complete path.
 */
package com.pelnebex.deviant.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;

public class DbAdapter {

	public static final String KEY_TAG = "tag";

	public static final String KEY_NAME = "title";
	public static final String KEY_DESC = "desc";
	public static final String KEY_ROWID = "_id";

	public static final String KEY_CACHE_PATH = "cachepath";
	public static final String KEY_CACHE_TIMESTAMP = "cachetimestamp";
	public static final String KEY_MDESCRIPTION = "mediadescription";
	public static final String KEY_MTEXT = "mediatext";
	public static final String KEY_MTHUMB = "mediathumbnail";
	public static final String KEY_MTHUMBWIDTH = "mediathumbnailwidth";
	public static final String KEY_MTHUMBHEIGHT = "mediathumbnailheight";
	public static final String KEY_MTHUMB2 = "mediathumbnail2";
	public static final String KEY_LINK = "link";
	public static final String KEY_PUBDATE = "pubdate";
	public static final String KEY_MCONTENTIMAGE = "mediacontentimage";
	public static final String KEY_MCONTENTDOCUMENT = "mediacontentimagedownload";
	public static final String KEY_MCONTENTIMAGEWIDTH = "mediacontentwidth";
	public static final String KEY_MCONTENTIMAGEHEIGHT = "mediacontentheight";
	public static final String KEY_MRATING = "mediarating";
	public static final String KEY_MCATEGORYLABEL = "mediacategorylabel";
	public static final String KEY_MCATEGORY = "mediacategory";
	public static final String KEY_MCOPYRIGHT = "mediacopyright";
	public static final String KEY_MCOPYRIGHT2 = "mediacopyright2";
	public static final String KEY_MCREDIT = "mediacredit";
	public static final String KEY_MCREDIT2 = "mediacredit2";

	public static final String KEY_SORTINDEX = "sortindex";
	public static final String KEY_ROWID2 = "original_id";
	public static final String KEY_PATH = "path";
	public static final String KEY_COMPLETEPATH = "completepath";
	public static final String KEY_ROOTID = "root_id";
	public static final String KEY_FAV = "fav";
	
	public static final String JSON_NAME = "name";
	public static final String JSON_PATH = "path";
	public static final String JSON_SUB = "subcategories";

	public static final Long cachetimethreshold = 15L;

	private static final String TAG = "DbAdapter";

	/**
	 * Shared by all instances and replaced by openDataBase; every instance method and the helper's
	 * close act on whichever connection was opened last.
	 */
	public static SQLiteDatabase mDb;

	/**
	 * Holds the default shared preferences, where createDataBase keeps the key dbversion.
	 */
	private static SharedPreferences prefs = null;

	/**
	 * Passed to SQLiteOpenHelper; the copy decision instead compares DATABASE_VERSION2 with the
	 * dbversion preference, so changing DATABASE_VERSION2 is what makes the asset replace an
	 * installed file.
	 */
	private static final Integer DATABASE_VERSION = 1000;
	private static final Integer DATABASE_VERSION2 = 1030;

	private static final String DATABASE_CREATE = "create table homescreen "
			+ "(_id integer primary key autoincrement, " +
			"title text," +
			"sortindex integer DEFAULT 0);";
	
	/**
	 * fav defaults to 0 and the queries treat any fav > 0 as a favourite; original_id is the
	 * number listJSONcategories assigns, root_id is the parent's original_id or 0 at the top, and
	 * completepath is the slash-joined path from the root.
	 */
	public static final String DATABASE_CREATE2 = "create table categories "
			+ "(_id integer primary key autoincrement, " +
			"original_id integer," +
			"root_id integer," +
			"title text," +
			"path text," +
			"completepath text," +
			"fav integer DEFAULT 0);";
	
	/**
	 * cachepath groups the rows from one source; cachetimestamp holds text in the yyyy-MM-dd
	 * HH:mm:ss form written by createCacheItem.
	 */
	private static final String DATABASE_CREATE3 = "create table items "
			+ "(_id integer primary key autoincrement, "
			+ "title text,"
			+ "link text,"
			+ "cachetimestamp text,"
			+ "cachepath text,"
			+ "pubdate text,"
			+ "mediadescription text,"
			+ "mediatext text,"
			+ "mediathumbnail text,"
			+ "mediathumbnailwidth integer,"
			+ "mediathumbnailheight integer,"
			+ "mediacontentwidth integer,"
			+ "mediacontentheight integer,"
			+ "mediathumbnail2 text,"
			+ "mediacontentimage text,"
			+ "mediacontentimagedownload text,"
			+ "mediacategorylabel text,"
			+ "mediacategory text,"
			+ "mediarating text,"
			+ "mediacredit text,"
			+ "mediacredit2 text,"
			+ "mediacopyright text,"
			+ "mediacopyright2 text);";	

	private DatabaseHelper mDbHelper;
	private static final String DATABASE_NAME = "deviant.db";
	/**
	 * Appended to getFilesDir(), this resolves to the databases directory beside the files
	 * directory, where the file is checked, copied and opened.
	 */
	private static final String DATABASE_PATH = "/../databases/";	
	private static final String DATABASE_TABLE = "homescreen";
	public static final String DATABASE_TABLE2 = "categories";	
	private static final String DATABASE_TABLE3 = "items";
	private static final String DATABASE_TRUNCATE = "delete from " + DATABASE_TABLE + ";";
	private static final String DATABASE_TRUNCATE2 = "delete from " + DATABASE_TABLE2 + ";";
	private static final String DATABASE_TRUNCATE3 = "delete from " + DATABASE_TABLE3 + ";";
	/**
	 * SQLite random() gives each row its own 64-bit integer, and since fetchAllHomescreenItems
	 * orders by sortindex this shuffles the list order.
	 */
	private static final String DATABASE_RANDOMIZE = "update " + DATABASE_TABLE + " set " + KEY_SORTINDEX + " = random()";


	/**
	 * Its onCreate and onOpen do nothing, so the tables come from the asset file that
	 * createDataBase copies into place.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {	
		}

		@Override
		public void onOpen(SQLiteDatabase db){
		}
	

		/**
		 * onCreate is empty, so an upgrade only logs the two versions and leaves the tables as
		 * they are.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.i(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion);			
			onCreate(db);
		}


		/**copy the bundled database into the app data dir when missing or outdated, keeping favs and sort order*/
		public SQLiteDatabase createDataBase() throws IOException{
			boolean dbExist = checkDataBase();
			Integer dbversion = DATABASE_VERSION;
			Cursor db_categories = null;
			Cursor db_homescreen = null;
			prefs = PreferenceManager.getDefaultSharedPreferences(mCtx);
			// An install with no stored value reads 1, which differs from DATABASE_VERSION2, so
			// the first run always copies the asset.
			dbversion  = prefs.getInt("dbversion", 1); //get stored dbversion

			if(dbExist){
				Log.v("DB","EXISTS");
				Log.v("STORED-DB-VERSION",dbversion.toString());
				Log.v("NEW----DB-VERSION",DATABASE_VERSION2.toString());
				//prepare backup db if old
				if(!dbversion.equals(DATABASE_VERSION2)){
					Log.v("DB-BACKUP","START");			
					// Opened through the helper so the cursors below read the old file; the counts
					// logged here make each cursor load its rows before copyDataBase replaces the
					// file underneath.
					mDb = getWritableDatabase();
					try {			
						db_categories = mDb.query(DATABASE_TABLE2, new String[] {
								KEY_ROWID, KEY_ROWID2, KEY_ROOTID, KEY_NAME, KEY_PATH, KEY_COMPLETEPATH, KEY_FAV }, KEY_FAV + "> 0", null, null, null, null);
						Log.v("DB-BACKUP-CATEGORIES-COUNT",Integer.valueOf(db_categories.getCount()).toString());

						db_homescreen = mDb.query(DATABASE_TABLE, new String[] {
								KEY_ROWID, KEY_NAME, KEY_SORTINDEX }, null, null, null, null, KEY_SORTINDEX);
						Log.v("DB-BACKUP-HOMESCREEN-COUNT",Integer.valueOf(db_homescreen.getCount()).toString());
						}
					catch (SQLiteException e) {
							Log.v("DB","OLD");
					}
				}
			}
			// Example: a file present with stored version 1030 skips both copy and restore; a file
			// present with stored 1 is backed up, copied over and restored; no file at all is
			// copied, with nothing to restore.
			if(!dbExist || !(dbversion.equals(DATABASE_VERSION2)) ){
				// Opening through the helper first creates the databases directory and an empty
				// file for the copy to overwrite.
				if (mDb == null)
					mDb = getWritableDatabase();
		 		try {
					copyDataBase();
					} 
				catch (IOException e) {
					// A copy failure becomes an Error, which callers catching Exception will not
					// catch.
					throw new Error("Error copying database");
					}
			}
			if(!(dbversion.equals(DATABASE_VERSION2))){
				if(db_categories != null){
					Log.v("DB-RESTORE-CATEGORIES","START");
					Log.v("DB-RESTORE-CATEGORIES",Integer.valueOf(db_categories.getCount()).toString());
					if(db_categories.getCount() > 0) {
						db_categories.moveToFirst();
						while (db_categories.isAfterLast() == false) { 
							ContentValues initialValues = new ContentValues();	
							// true is stored as 1, which the fav > 0 filter matches.
							initialValues.put(KEY_FAV, true);
							// Categories are matched by complete path, not by id, so a favourite
							// survives only while the new file has a category with the same path;
							// otherwise the update touches no row.
							String update_sql = KEY_COMPLETEPATH + "=" + DatabaseUtils.sqlEscapeString(db_categories.getString(db_categories
									.getColumnIndexOrThrow(KEY_COMPLETEPATH)));
							Log.v("DB-CATEGORIES-RESTORE", update_sql); 
							mDb.update(DATABASE_TABLE2, initialValues, update_sql, null);
							db_categories.moveToNext(); 
						}
					}
					db_categories.close();
				}
				if(db_homescreen != null){
					Log.v("DB-RESTORE-HOMESCREEN","START");
					if(db_homescreen.getCount() > 0) {
						db_homescreen.moveToFirst();
						while (db_homescreen.isAfterLast() == false) { 
							ContentValues initialValues = new ContentValues();	
							initialValues.put(KEY_SORTINDEX, db_homescreen.getString(db_homescreen
									.getColumnIndexOrThrow(KEY_SORTINDEX)));
							// Homescreen rows are matched by title, and the old sort index, read
							// as a string, is written to every row carrying that title.
							String update_sql = KEY_NAME + "=" + DatabaseUtils.sqlEscapeString(db_homescreen.getString(db_homescreen
									.getColumnIndexOrThrow(KEY_NAME)));
							Log.v("DB-HOMESCREEN-RESTORE", update_sql);
							mDb.update(DATABASE_TABLE, initialValues, update_sql, null);
							db_homescreen.moveToNext(); 
						}
						}
					db_homescreen.close();
				}
			}
			// The version is written last, so later opens skip the copy only once this point has
			// been reached.
			if(!(dbversion.equals(DATABASE_VERSION2))){
				SharedPreferences.Editor editprefs = prefs.edit();
				editprefs.putInt("dbversion",DATABASE_VERSION2);
					if(editprefs.commit()){	
					Log.v("SAVE-DB-VERSION", "OK");
					}
			}
			dbversion = DATABASE_VERSION2;
			// May be null when nothing was copied and no connection was open; open() replaces it
			// with openDataBase's result in any case.
			return mDb; //returns mDb
		}

		/**Check it the database exists; @return true if it exists, false if it doesn't*/	 
		private boolean checkDataBase(){
			SQLiteDatabase checkDB = null;
			Log.v("DB-CHECK",mCtx.getFilesDir().toString());
			try{
				String myPath = mCtx.getFilesDir().toString() + DATABASE_PATH + DATABASE_NAME;
				checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
			}catch(SQLiteException e){}
			if(checkDB != null){
				checkDB.close();
 
			}
				// Any SQLiteException, such as for a missing or unreadable file, yields false,
				// which makes createDataBase copy the asset.
				return checkDB == null ? false : true;
		} 
		/**
		 * Copies your database from your local assets-folder to the just created empty database in the
		 * system folder, from where it can be accessed and handled.
		 * This is done by transfering bytestream.
		 */
		private void copyDataBase() throws IOException{
			//Open your local db as the input stream
			InputStream myInput = mCtx.getAssets().open(DATABASE_NAME);
			// Path to the just created empty db
			String outFileName = mCtx.getFilesDir().toString() + DATABASE_PATH + DATABASE_NAME;
			//Open the empty db as the output stream
			OutputStream myOutput = new FileOutputStream(outFileName);
			//transfer bytes from the input file to the output file
			byte[] buffer = new byte[1024];
			// read returns -1 at the end of the stream, which ends the loop; each pass writes only
			// the bytes actually read, at most 1024.
			int length;
			while ((length = myInput.read(buffer))>0){
				myOutput.write(buffer, 0, length);
			}
			//Close the streams
			myOutput.flush();
			myOutput.close();
			myInput.close();		

		}

		/**open the database*/
		public SQLiteDatabase openDataBase() throws SQLException { 
			String myPath = mCtx.getFilesDir().toString() + DATABASE_PATH + DATABASE_NAME;
			// The helper's connection from createDataBase is closed first, then the file is opened
			// read-write by path, so later calls use a connection opened outside the helper.
			if(mDb != null){
			mDb.close();
			}
			mDb = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
			return mDb;
		}
		
		@Override
		public synchronized void close() {

			if(mDb != null)
				mDb.close();

			super.close();

		}
}

	public DbAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	/**
	 * Builds a new helper on every call, makes sure the file is present and current, then reopens
	 * it; returning this lets construction and open be chained.
	 */
	public DbAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);

		try {
			mDb = mDbHelper.createDataBase();
		} catch (IOException e) {
			throw new Error("Unable to create database");
		}
		try {
			mDb = mDbHelper.openDataBase();
		} catch(SQLException sqle){
			throw sqle;	
		}

		return this;
	}

	public void close() {
		mDbHelper.close();
	}

	public long createHomescreenItem(String name, int sortindex) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_NAME, name);
		initialValues.put(KEY_SORTINDEX, sortindex);

		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}
	
	/**
	 * Copies each DataItem field to its column, tags the row with cachepath and stamps it with the
	 * local time; returns the new row id, or -1 when insert fails.
	 */
	public long createCacheItem(DataItem curObj, String cachepath) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_NAME, curObj.ititle);
		initialValues.put(KEY_LINK, curObj.ilink);
		initialValues.put(KEY_PUBDATE, curObj.ipubdate);
		initialValues.put(KEY_MDESCRIPTION, curObj.idescription);
		initialValues.put(KEY_MTEXT, curObj.itext);
		initialValues.put(KEY_MTHUMB, curObj.ithumb);
		initialValues.put(KEY_MTHUMBWIDTH, curObj.ithumbwidth);
		initialValues.put(KEY_MTHUMBHEIGHT, curObj.ithumbheight);
		initialValues.put(KEY_MTHUMB2, curObj.ithumb2);
		initialValues.put(KEY_MCONTENTIMAGE, curObj.icontent);
		initialValues.put(KEY_MCONTENTIMAGEWIDTH, curObj.icontentwidth);
		initialValues.put(KEY_MCONTENTIMAGEHEIGHT, curObj.icontentheight);
		initialValues.put(KEY_MCONTENTDOCUMENT, curObj.icontent2);
		initialValues.put(KEY_MCATEGORYLABEL, curObj.icategorylabel);
		initialValues.put(KEY_MCATEGORY, curObj.icategory);
		initialValues.put(KEY_MRATING, curObj.irating);
		initialValues.put(KEY_MCREDIT, curObj.icredit);
		initialValues.put(KEY_MCREDIT2, curObj.icredit2);
		initialValues.put(KEY_MCOPYRIGHT, curObj.icopy);
		initialValues.put(KEY_MCOPYRIGHT2, curObj.icopy2);
		//cache fields
		initialValues.put(KEY_CACHE_PATH, cachepath);
		// This fixed-width pattern sorts as text in time order, which getLatestCacheItemDate
		// relies on when it orders the timestamp column descending.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
		initialValues.put(KEY_CACHE_TIMESTAMP, dateFormat.format(date));

		return mDb.insert(DATABASE_TABLE3, null, initialValues);
	}

	public boolean deleteMenuItem(long rowId) {

		// Returns true when at least one row with that _id was removed.
		return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	public boolean deleteIcon2(long rowId) {

		// Deletes a category by its _id, not by original_id.
		return mDb.delete(DATABASE_TABLE2, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	/**
	 * Always returns true; a failure comes back as an SQLException from execSQL instead.
	 */
	public boolean truncateTable() {
		mDb.execSQL(DATABASE_TRUNCATE);
		return true;
	}
	
	public boolean randomizeSortOrder() {
		mDb.execSQL(DATABASE_RANDOMIZE);
		return true;
	}
	
	/**
	 * Static, taking the database as an argument, so parseJSONcategories can run it inside its own
	 * transaction on the connection it was given.
	 */
	public static boolean truncateTable2(SQLiteDatabase db) {
		db.execSQL(DATABASE_TRUNCATE2);
		return true;
	}
	
	public boolean truncateTable3() {
		mDb.execSQL(DATABASE_TRUNCATE3);
		return true;
	}
	
	/**
	 * sqlEscapeString wraps the path in single quotes and doubles any quote inside it, so a path
	 * such as a'b matches literally; returns true if any row was deleted.
	 */
	public boolean clearOldCacheItems(String cachepath) {
		Log.v(TAG, "clearing old items from " + cachepath);
		return mDb.delete(DATABASE_TABLE3, KEY_CACHE_PATH
				+ " = " + DatabaseUtils.sqlEscapeString(cachepath)
				+ "", null) > 0;
	}

	public Cursor fetchAllHomescreenItems() {

		return mDb.query(DATABASE_TABLE, new String[] {
				KEY_ROWID, KEY_NAME, KEY_SORTINDEX }, null, null, null, null, KEY_SORTINDEX);
	}

	/**
	 * Ordered by _id, so rows come back in the order createCacheItem inserted them.
	 */
	public Cursor fetchCachedItems(String cachepath) {
		return mDb.query(DATABASE_TABLE3, new String[] {
				KEY_ROWID, KEY_NAME, KEY_MDESCRIPTION, KEY_MTEXT, KEY_MTHUMB, KEY_MTHUMBWIDTH, KEY_MTHUMBHEIGHT, KEY_MTHUMB2, KEY_LINK, KEY_PUBDATE, KEY_MCONTENTIMAGE,
				KEY_MRATING, KEY_MCREDIT, KEY_MCOPYRIGHT2, KEY_MCREDIT2, KEY_CACHE_PATH, KEY_MCONTENTIMAGEWIDTH, KEY_MCONTENTIMAGEHEIGHT}, 
				KEY_CACHE_PATH + "= " + DatabaseUtils.sqlEscapeString(cachepath), null, null, null, KEY_ROWID);
	}

	public Cursor fetchOneCacheItem(long rowId) {
		return mDb.query(DATABASE_TABLE3, new String[] {
				KEY_ROWID, KEY_NAME, KEY_MDESCRIPTION, KEY_MTEXT, KEY_MTHUMB, KEY_MTHUMBWIDTH, KEY_MTHUMBHEIGHT, KEY_MTHUMB2, KEY_LINK, KEY_PUBDATE, KEY_MCONTENTIMAGE,
				KEY_MRATING, KEY_MCREDIT, KEY_MCOPYRIGHT2, KEY_MCREDIT2, KEY_MCONTENTIMAGEWIDTH, KEY_MCONTENTIMAGEHEIGHT}, 
				KEY_ROWID + "=" + rowId, null, null, null, null);
	}
	
	/**
	 * Orders this path's rows by timestamp text, descending, with a limit of 1, and returns the
	 * newest stamp, or the string none when the path has no rows; the cursor is closed before
	 * returning.
	 */
	public String getLatestCacheItemDate(String cachepath) {

		Cursor latesttimestamp = mDb.query(DATABASE_TABLE3, new String[] {
				 KEY_ROWID, KEY_CACHE_TIMESTAMP }, KEY_CACHE_PATH + "= " + DatabaseUtils.sqlEscapeString(cachepath), null, null, null, KEY_CACHE_TIMESTAMP + " DESC", "1");
		String latestdate = "none";
		if(latesttimestamp.getCount() > 0) {
			latesttimestamp.moveToFirst();
			latestdate = latesttimestamp.getString(
					latesttimestamp.getColumnIndexOrThrow(KEY_CACHE_TIMESTAMP));
			}
		latesttimestamp.close();
		return latestdate;
	}
	
	/**
	 * id is matched against root_id, so 0 returns the top-level categories and a category's
	 * original_id returns its direct children.
	 */
	public Cursor fetchCategories(long id) {

		return mDb.query(DATABASE_TABLE2, new String[] {
				 KEY_ROWID, KEY_ROWID2, KEY_ROOTID, KEY_NAME, KEY_PATH, KEY_FAV }, KEY_ROOTID + "=" + id, null, null, null, null);
	}
	
	/**
	 * Static, taking the database as an argument, so parseJSONcategories can read the favourites
	 * before it empties the table.
	 */
	public static Cursor fetchFavCategories(SQLiteDatabase db) {
		return db.query(DATABASE_TABLE2, new String[] {
				 KEY_ROWID, KEY_ROWID2, KEY_ROOTID, KEY_NAME, KEY_PATH, KEY_COMPLETEPATH, KEY_FAV }, KEY_FAV + "> 0", null, null, null, null);
	}
	
	public long checkCacheCount() {
		long cachecount=0;
		// Counts every cached row across all cache paths.
		SQLiteStatement cs = mDb.compileStatement("SELECT COUNT(*) FROM " + DATABASE_TABLE3);
		cachecount = cs.simpleQueryForLong();
		return cachecount;
	}
public static long checkHomeScreenCount(SQLiteDatabase db) {
	long screencount=0;
	SQLiteStatement cs = db.compileStatement("SELECT COUNT(*) FROM " + DATABASE_TABLE);
	screencount = cs.simpleQueryForLong();
	return screencount;
}

public static long checkCategoriesCount(SQLiteDatabase db) {
	long catcount=0;
	SQLiteStatement cs = db.compileStatement("SELECT COUNT(*) FROM " + DATABASE_TABLE2);
	catcount = cs.simpleQueryForLong();
	return catcount;
}

/**
 * Looks the category up by original_id; simpleQueryForLong throws SQLiteDoneException when no
 * category has that id.
 */
public int getFavCategoryStatus(int category_id) {
	int favstatus=0;
	SQLiteStatement cs = mDb.compileStatement("SELECT " + KEY_FAV + " FROM " + DATABASE_TABLE2 + " WHERE " + KEY_ROWID2 + " = " + category_id);
	favstatus = (int) cs.simpleQueryForLong();
	return favstatus;

}

/**
 * An id with no matching row leaves the table unchanged.
 */
public void setFavCategoryStatus(int category_id, int curval) {
	SQLiteStatement cs = mDb.compileStatement("UPDATE " + DATABASE_TABLE2 + " SET " + KEY_FAV + " = " + curval + " WHERE " + KEY_ROWID2 + " = " + category_id);
	cs.execute();
}

private String getCategoryPath(int category_id) {
	String categorypath="";
	SQLiteStatement cs = mDb.compileStatement("SELECT " + KEY_PATH + " FROM " + DATABASE_TABLE2 + " WHERE " + KEY_ROWID2 + " = " + category_id);
	categorypath = cs.simpleQueryForString();
	cs.close();
	return categorypath;

}
private int getCategoryRoot(int category_id) {
	int categoryroot=0;
	SQLiteStatement cs = mDb.compileStatement("SELECT " + KEY_ROOTID + " FROM " + DATABASE_TABLE2 + " WHERE " + KEY_ROWID2 + " = " + category_id);
	categoryroot = (int) cs.simpleQueryForLong();
	cs.close();
	return categoryroot;
}

/**
 * Example: category 5 with path b and root_id 2, whose parent 2 has path a and root_id 0, yields
 * a/b; the loop stops at the first ancestor whose root_id is 0, and each step costs two queries.
 */
public String getCategoryCompletePath(int category_id) {
	String completepath="";
	int rootcat;
	completepath = getCategoryPath(category_id);
	rootcat = getCategoryRoot(category_id);
	// walk up the parent chain, prefixing each parent's path
	while(rootcat != 0){
		completepath = getCategoryPath(rootcat) + "/" + completepath;
		rootcat = getCategoryRoot(rootcat);
	}
	return completepath;
}


	private static final String CATEGORIES_JSON_RESOURCE = "categories";
	private static Context mCtx = null;
	
	/**
	 * Looks up the raw resource by name within the app package and returns its bytes as a string
	 * in the platform default charset; the buffer is sized by what available() reports on the
	 * freshly opened stream.
	 */
	private static String LoadFileFromResource(String tempFileName)
			throws IOException {
		Resources mResources = mCtx.getResources();
		final String path = "com.pelnebex.deviant:raw/"
				+ tempFileName;

		int id = mResources.getIdentifier(path, null, null);

		mResources.openRawResource(id);

		InputStream in_s = mResources.openRawResource(id);

		byte[] b = new byte[in_s.available()];
		in_s.read(b);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		baos.write(b);
		baos.close();
		in_s.close();

		return baos.toString();
	}	

	/**
	 * counter and mDbValues are shared between listJSONcategories and parseJSONcategories, which
	 * resets and clears them before each parse.
	 */
	public static int counter = 0;
	public static ArrayList<ContentValues> mDbValues = new ArrayList<ContentValues>();


	/**
	 * Walks the tree depth first, numbering categories in visit order, so a parent receives its
	 * number before its children. Example: [{a, sub [{b}]}, {c}] gives a=1 with root 0 and path a,
	 * b=2 with root 1 and path a/b, and c=3 with root 0.
	 */
	private static void listJSONcategories (String which, String currentPath, long parent_id, SQLiteDatabase db) throws Exception{
		//Enumerate JSON categories recursively and collect them into mDbValues
		ContentValues initialValues;
        JSONArray jArray = new JSONArray(which);

		for (int i = 0; i < jArray.length(); i++) {
			initialValues = new ContentValues();
            counter++;
			// getString throws JSONException when name, path or subcategories is missing;
			// subcategories is read as text and parsed again below as an array.
			String name = 	 jArray.getJSONObject(i).getString(JSON_NAME);
			String path = 	 jArray.getJSONObject(i).getString(JSON_PATH);
			String sub =    jArray.getJSONObject(i).getString(JSON_SUB);
			String completepath ="";
			
			initialValues.put(KEY_ROWID2, counter);
			initialValues.put(KEY_NAME, name);
			initialValues.put(KEY_PATH, path);
			// A null currentPath marks the top level, where the complete path is just the
			// element's own path.
			if(currentPath != null){
				completepath = currentPath + "/" + path;
			}else{
                completepath = path;
			}
			initialValues.put(KEY_ROOTID, parent_id);
			initialValues.put(KEY_COMPLETEPATH, completepath);
			
			mDbValues.add(initialValues);
            JSONArray jArray2 = new JSONArray(sub);
			
			if(jArray2.length() > 0){
				// the current counter is the original_id of this category, used as parent of its subcategories
				listJSONcategories(sub,completepath, counter, db);
			}
        }
        
	}
	

	/**
	 * Reads the current favourites, parses the whole JSON into mDbValues, then empties and refills
	 * the categories table in one transaction, and finally marks as favourite each new row whose
	 * complete path matches an old favourite. A null jString uses the categories raw resource.
	 */
	public static void parseJSONcategories(String jString, SQLiteDatabase db) throws Exception {
		Log.v(TAG, "parsing JSON categories");
		Cursor mFavs;
        mFavs = fetchFavCategories(db);
        mFavs.getCount(); // a cursor reads its rows on first use: read them now
		if (jString==null) {
			jString = LoadFileFromResource(CATEGORIES_JSON_RESOURCE);
			Log.v(TAG, "using build-in JSON categories");
		}
		// Restarting at 0 makes the first category's original_id 1, leaving 0 to mean no parent.
		counter=0;
		mDbValues.clear();
		listJSONcategories(jString,null, 0, db);
		Log.v("mDbValues", Integer.valueOf(mDbValues.size()).toString());
		// A single transaction makes the many inserts fast, and if it fails none of them are kept.
		// The truncate runs only once the JSON has parsed, inside it, so a failure keeps the old rows.
		db.beginTransaction();
		try {
			truncateTable2(db);
			//insert all records in one transaction
			for (int i = 0; i<mDbValues.size(); i++ ) {
					db.insert(DATABASE_TABLE2, null, mDbValues.get(i));
			}
			db.setTransactionSuccessful();
			} finally { 
				db.endTransaction();
			}


		
		// Frees the collected rows now that they are inserted.
		mDbValues.clear();
		//Now restore favs by matching the complete paths of the previous favs
		if(mFavs != null){
			Log.v("DB-UPGRADE","START");
			if(mFavs.getCount() > 0) {
				mFavs.moveToFirst();
				while (mFavs.isAfterLast() == false) { 
					ContentValues initialValues = new ContentValues();	
					// Paths that no longer exist in the new tree match no row, so those favourites
					// are dropped.
					initialValues.put(KEY_FAV, true);
					String update_sql = KEY_COMPLETEPATH + "=" + DatabaseUtils.sqlEscapeString(mFavs.getString(mFavs
							.getColumnIndexOrThrow(KEY_COMPLETEPATH)));
					Log.v("DB-UPGRADE", update_sql);
					db.update(DATABASE_TABLE2, initialValues, update_sql, null);
					mFavs.moveToNext(); 
				}
						
			}
			mFavs.close();
		}
	}

}

/*
 * Lists the categories marked as favorites in the database and rebuilds the list on every resume.
 * Clicking a row opens CategoryList with the row's id, its path joined to this screen's path, and
 * its title. The context menu toggles the favorite flag in the database. Removing a favorite
 * reloads the list so the row disappears; adding one only updates the in-memory flag.
 */
package com.pelnebex.deviant;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.pelnebex.deviant.util.CustomListAdapter;
import com.pelnebex.deviant.util.DbAdapter;

public class FavList extends BaseActivity
{
	CustomListAdapter mAdapter;
	private DbAdapter mDbHelper;
	private ListView lv;
	private Cursor mCategoriesCursor;
	/**
	 * Taken from the launching intent's "path" extra; when null, the row's own path is passed
	 * unchanged.
	 */
	private String currentpath;
	private static final int FAV_ADD = Menu.FIRST;
	private static final int FAV_REMOVE = Menu.FIRST + 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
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
		currentpath = b.getString("path");
		setTitle(title);
		
		registerForContextMenu(lv);
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				String category = mAdapter.mItems.get(position);
				String categoryPath = mAdapter.mItemsPath.get(position);
				// Example: currentpath "Art" and row path "Digital" give "Art/Digital".
				if (currentpath != null)
				categoryPath = currentpath.concat("/" + categoryPath);
				Integer itemid = mAdapter.mItemsIds.get(position);
				
				Intent categorylist = new Intent(FavList.this,CategoryList.class);
				// The item id is widened and sent as a long extra under "root_id".
				categorylist.putExtra("root_id", (long) itemid);
				categorylist.putExtra("path", categoryPath);
				categorylist.putExtra("title", category);
				FavList.this.startActivityForResult(categorylist,0);
			}
		});
	}
	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
	    super.onCreateContextMenu(menu, v, menuInfo);
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
	    int index = info.position;
	  
	    // fillData adds only directory rows, so every row here gets exactly one entry.
	    if (mAdapter.mItemsType.get(index).equals(CustomListAdapter.ITEM_TYPE_DIR))
	    {
	    	if (mAdapter.mItemsFav.get(index) >0)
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
	public boolean onContextItemSelected(MenuItem item)
	{
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    int index = info.position;
	    boolean result = true; 
	    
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
		        // fillData requeries the favorites, so the unfavorited category leaves the list;
		        // the flag set above belongs to the adapter being replaced.
		        fillData();
		        break;
		    
		    default:
		        result =  super.onContextItemSelected(item);
	    }
	    return result;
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
		 		fillData();
		 		break;
		 }
	 return true;
	}  
    /**
     * Each tag becomes one "." before trimming and truncation to maxLength plus "...".
     */
    public String ShortenString(String text, int maxLength)
    {
    	String s = text.replaceAll("<(.*?)>", ".").trim();
    	if (s.length() > maxLength)
    		return s.substring(0, maxLength)+"...";
    	else
    		return s;
    }

	private void fillData()
	{
		// Icons of the outgoing adapter are cleared before it is replaced.
		if (mAdapter != null)
			mAdapter.clearIcons();
		mAdapter = new CustomListAdapter(this);

		// Each fill opens a new cursor, so the previous one is closed first; the last one stays
		// open until the next fill or onDestroy.
		if (mCategoriesCursor != null)
			mCategoriesCursor.close();
		mCategoriesCursor = DbAdapter.fetchFavCategories(DbAdapter.mDb);
		mCategoriesCursor.moveToFirst();
	    while (mCategoriesCursor.isAfterLast() == false) 
    	{
			mAdapter.addItem(mDbHelper,
			mCategoriesCursor.getString(mCategoriesCursor.getColumnIndexOrThrow("title")),//title
			mDbHelper.getCategoryCompletePath(mCategoriesCursor.getInt(mCategoriesCursor.getColumnIndexOrThrow("original_id"))),//description
			null,//image preview
			null,//image thumbnail
			0,//image thumbnail width
			0,//image thumbnail height
			mCategoriesCursor.getInt(mCategoriesCursor.getColumnIndexOrThrow("original_id")),//image id
			CustomListAdapter.ITEM_TYPE_DIR,//image item type
			CustomListAdapter.ITEM_NONADULT
			);
	    mCategoriesCursor.moveToNext();
		}
		lv.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
		lv.setEmptyView(findViewById(R.id.emptylist));
	}  
	@Override
	public void onDestroy()
	{
   		super.onDestroy();
		if (mCategoriesCursor != null)
	   		mCategoriesCursor.close();
	}
	@Override
	public void onResume() 
	{ 
		super.onResume(); 
		// Reloading on every resume makes the list match the current favorite flags whenever the
		// screen returns.
		fillData();
	}
}

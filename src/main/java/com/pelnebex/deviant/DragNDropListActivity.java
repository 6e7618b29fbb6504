/*
 * Lets the user reorder and remove home-screen entries by dragging. onCreate copies the title
 * column of the home-screen rows into a list and gives it to a DragNDropAdapter. It then wires
 * three listeners into the DragNDropListView. Drop and remove pass positions to the adapter and
 * redraw the rows; the drag listener hides the dragged row and restores it when the drag stops.
 */
package com.pelnebex.deviant;

import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelnebex.deviant.util.DbAdapter;
import com.pelnebex.deviant.util.DragListener;
import com.pelnebex.deviant.util.DragNDropAdapter;
import com.pelnebex.deviant.util.DragNDropListView;
import com.pelnebex.deviant.util.DropListener;
import com.pelnebex.deviant.util.RemoveListener;

import java.util.ArrayList;

public class DragNDropListActivity extends BaseActivity
{
	private DragNDropListView lv;
	private DragNDropAdapter myAdapter;
	private Cursor mHomescreenCursor;
	private DbAdapter mDbHelper;
	
    /**
     * Parallel string arrays from resources; myindex is searched by getIndexByModuleName.
     */
    String[] mytitles;
    String[] myindex;
	
    @Override
	public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dragndroplistview);
 		getSupportActionBar().setHomeButtonEnabled(true);
 		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        lv = (DragNDropListView)findViewById(android.R.id.list);

        mytitles = getResources().getStringArray(R.array.titles);
        myindex = getResources().getStringArray(R.array.index);

		mDbHelper = new DbAdapter(this);
		mDbHelper.open(); 
		mHomescreenCursor = mDbHelper.fetchAllHomescreenItems();
		mHomescreenCursor.moveToFirst();
        // Titles are collected in cursor order, which becomes the list's initial order.
        ArrayList<String> content = new ArrayList<String>(mHomescreenCursor.getCount());
        while (mHomescreenCursor.isAfterLast() == false) 
        {
            content.add(mHomescreenCursor.getString(
                    mHomescreenCursor.getColumnIndexOrThrow("title")));
            mHomescreenCursor.moveToNext();
        }
        // Closed right after copying, so the adapter holds only the title strings.
        mHomescreenCursor.close();
        
        myAdapter = new DragNDropAdapter(this,
        new int[] {R.layout.dragitem},
        new int[] {R.id.TextView01},
        content);
        
        lv.setAdapter(myAdapter);

        // instanceof is false when findViewById returned null, so the listeners are set only on an
        // existing view.
        if (lv instanceof DragNDropListView)
        {
        	lv.setDropListener(mDropListener);
        	lv.setRemoveListener(mRemoveListener);
        	lv.setDragListener(mDragListener);
        }
    }
	
    /**
     * Returns the 1-based position of the first match: with myindex {"a","b"}, "b" gives 2. A name
     * not found leaves counter at 0 and also gives 1, the same as the first entry.
     */
    public int getIndexByModuleName(String whichmodule)
    {
    	int counter = 0;
      	for (int i=0;i<myindex.length;i++) 
    	{
    		if (myindex[i].equals(whichmodule))
    		{
    			counter = i;
    			break;
    		}
    	}
    	return (counter+1);
    }


	private DropListener mDropListener =  new DropListener() 
	{
       	public void onDrop(int from, int to) 
       	{
           	ListAdapter adapter = myAdapter;
           	if (adapter instanceof DragNDropAdapter) 
           	{
               ((DragNDropAdapter)adapter).onDrop(from, to);
               // Redraws every visible row so the moved or removed titles show at their new
               // positions.
               lv.invalidateViews();
           	}
       	}
	};
	private RemoveListener mRemoveListener = new RemoveListener() 
	{
       	public void onRemove(int which) 
       	{
           	ListAdapter adapter = myAdapter;
           	if (adapter instanceof DragNDropAdapter) 
           	{
               ((DragNDropAdapter)adapter).onRemove(which);
               lv.invalidateViews();
           	}
       	}
	};
	private DragListener mDragListener = new DragListener() 
	{
    	// A mostly transparent white in ARGB, applied while a row is dragged.
    	int backgroundColor = 0x0EFFFFFF;
    	int defaultBackgroundColor;
        public void onDrag(int x, int y, ListView listView) 
        {
           // do nothing
        }
        public void onStartDrag(View itemView) 
        {
            itemView.setVisibility(View.INVISIBLE);
            // Saved in a listener field for onStopDrag to restore, so only one drag's original
            // colour is kept at a time.
            defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
            itemView.setBackgroundColor(backgroundColor);
            ImageView iv = (ImageView)itemView.findViewById(R.id.ImageView01);
            // The null check lets rows without ImageView01 be dragged.
            if (iv != null) iv.setVisibility(View.INVISIBLE);
        }
        public void onStopDrag(View itemView) 
        {
            itemView.setVisibility(View.VISIBLE);
            itemView.setBackgroundColor(defaultBackgroundColor);
            ImageView iv = (ImageView)itemView.findViewById(R.id.ImageView01);
            if (iv != null) iv.setVisibility(View.VISIBLE);
        }
    };
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		 switch (item.getItemId())
		 {
		 	case android.R.id.home:
		 		finish();
		 		break;
		 }
	 // Returns true for every item, handled or not.
	 return true;
	}  
}

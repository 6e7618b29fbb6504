/*
 * Backs a ListView with four kinds of row: directories, content items, category titles and a
 * loading row. Row data sits in parallel ArrayLists that share one index per row. addItem appends
 * to every list, clearLastItem removes the last entry from each and clearIcons empties them all,
 * so the lists keep equal lengths and getView reads one position across them. Every row inflates
 * one layout holding all four sub-layouts, and getView shows only the one for the row's type.
 * Thumbnails load through ImageDownloader. The adultlock preference, read once in the constructor
 * and defaulting to true, decides whether adult items get a thumbnail.
 */
package com.pelnebex.deviant.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnebex.deviant.R;

import java.util.ArrayList;

public class CustomListAdapter extends BaseAdapter {

	/**
	 * Row titles; its size is the row count, so every parallel list must hold the same number of
	 * entries.
	 */
	public ArrayList<String> mItems = new ArrayList<String>();
	/**
	 * Second text line of item rows; addItem turns it from HTML into plain text for rows that are
	 * not directories.
	 */
	public ArrayList<String> mItemsPath = new ArrayList<String>();
	public ArrayList<String> mItemsURL = new ArrayList<String>();
	public ArrayList<String> mItemsThumb = new ArrayList<String>();
	public ArrayList<Integer> mItemsThumbWidth = new ArrayList<Integer>();
	public ArrayList<Integer> mItemsThumbHeight = new ArrayList<Integer>();
	public ArrayList<Integer> mItemsIds = new ArrayList<Integer>();
	/**
	 * Favourite status per row; above zero shows the star on directory rows, and every other row
	 * stores 0.
	 */
	public ArrayList<Integer> mItemsFav = new ArrayList<Integer>();
	
	/**
	 * One ITEM_TYPE_ constant per row, selecting which sub-layout getView shows.
	 */
	public ArrayList<Integer> mItemsType = new ArrayList<Integer>();
	/**
	 * ITEM_NONADULT or ITEM_ADULT per row; any value other than ITEM_NONADULT is treated as adult.
	 */
	public ArrayList<Integer> mItemsAdult = new ArrayList<Integer>();
	
	private Context mContext;
	private LayoutInflater  mInflater;
	private final ImageDownloader imageDownloader;
	 
	public static final int ITEM_TYPE_DIR = 0;
    public static final int ITEM_TYPE_ITEM = 1;
    public static final int ITEM_TYPE_LOADING = 2;
    public static final int ITEM_TYPE_CATTITLE = 3;
    
    public static final int ITEM_NONADULT = 0;
    public static final int ITEM_ADULT = 1;
    
    /**
     * Read only at construction, so a later preference change does not reach an existing adapter.
     */
    private boolean adultlock;
    
    private SharedPreferences prefs = null;

	/**
	 * Caches the child views of the shared row layout, grouped by row type, so recycled rows skip
	 * findViewById.
	 */
	static class ViewHolder {
		
		//generic
		int type = -1;
		//type 0
		LinearLayout l1;
		TextView title;
		ImageView favstar;
		//type 1
		LinearLayout l2;
		TextView title2;
		TextView desc;
        ImageView thumb;
        ImageView arrow;
        //type 3
        LinearLayout l3;
        TextView title3;
        
        //type 2
        LinearLayout l4;
        TextView title4;
        ProgressBar pb;
        
    }
	
	public CustomListAdapter(Context c) {
		mContext = c;
		imageDownloader = new ImageDownloader(c);
		mInflater = LayoutInflater.from(c);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		adultlock = prefs.getBoolean("adultlock", true);
	}
	
	@Override
	public int getCount() {
        return mItems.size();
    }
	
	/**
	 * Returning false makes the list ask isEnabled for each row, which disables category titles
	 * and the loading row.
	 */
	@Override
	public boolean areAllItemsEnabled() { return false; }
	@Override
    public boolean isEnabled(int position) {
    	
        if (mItemsType.get(position)==ITEM_TYPE_CATTITLE || mItemsType.get(position)==ITEM_TYPE_LOADING) return false;
        else return true;
        
    }
	
	@Override
	public Object getItem(int position) {
        // Returns the position itself, not row data; callers read the parallel lists by index.
        return position;
    }
	
	@Override
    public long getItemId(int position) {
        return position;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		if (convertView == null) { 
			
			holder = new ViewHolder();
			// Since every row holds all four sub-layouts, any recycled view fits any row type and
			// only visibility changes.
			convertView = mInflater.inflate(R.layout.categorylist_master , null); //use same layout for all item types

			//type 0
			holder.l1=(LinearLayout)convertView.findViewById(R.id.dir);
			holder.title = (TextView)convertView.findViewById(R.id.categorydirtitle);
			holder.favstar = (ImageView)convertView.findViewById(R.id.categoryitem_star);
			//type 1
			holder.l2=(LinearLayout)convertView.findViewById(R.id.listitem);
			holder.title2 = (TextView)convertView.findViewById(R.id.mdirtitle);
	        holder.desc = (TextView)convertView.findViewById(R.id.mdescription);
	        holder.thumb = (ImageView)convertView.findViewById(R.id.mitemicon);
	        holder.arrow = (ImageView)convertView.findViewById(R.id.categoryarrow);
	        
	        //type 3
	        holder.l3=(LinearLayout)convertView.findViewById(R.id.cattitle);
	        holder.title3 = (TextView)convertView.findViewById(R.id.categoryitemtitle);
	        
	        //type 2
	        holder.l4=(LinearLayout)convertView.findViewById(R.id.loadingitem);
	        holder.title4 = (TextView)convertView.findViewById(R.id.categoryitemloading);
	        holder.pb = (ProgressBar)convertView.findViewById(R.id.progressBar1);
	        
	        convertView.setTag(holder);
	        
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Each case sets all four sub-layout visibilities, because a recycled view may still show
		// another type's layout.
		switch (mItemsType.get(position)) {
			case ITEM_TYPE_DIR:

						String dirtitle = mItems.get(position);
		                holder.title.setText(dirtitle);
		                
		                int star = mItemsFav.get(position);
		                if (star>0) holder.favstar.setVisibility(View.VISIBLE);
		                else holder.favstar.setVisibility(View.GONE);

				        holder.l1.setVisibility(View.VISIBLE);
						holder.l2.setVisibility(View.GONE);
						holder.l3.setVisibility(View.GONE);
						holder.l4.setVisibility(View.GONE);
		    			break;
		    			
		    	case ITEM_TYPE_ITEM:
		        		String fname = mItems.get(position);
		                holder.title2.setText(fname);
		                
		                String picpath = mItemsPath.get(position);
		                holder.desc.setText(picpath);
		                
		            	int adultstatus = mItemsAdult.get(position);
		            	if (adultstatus==ITEM_NONADULT) {
		            	
			                holder.arrow.setImageResource(R.drawable.deviantarrow);
			                
			                Boolean isImage;
			                // The extension test ignores case and matches anywhere in the URL,
			                // e.g. ".../a.PNG?x=1" counts as an image.
			                if (mItemsURL.get(position) != null && 
			                	   (mItemsURL.get(position).toUpperCase().contains(".JPG") ||
			                		mItemsURL.get(position).toUpperCase().contains(".JPEG") ||
			                		mItemsURL.get(position).toUpperCase().contains(".PNG"))) isImage = true;
			               else isImage = false;

			                if (isImage) {
			                	
				                int max_thumb_capacity = 40000;
				                // Only thumbnails under 40000 pixels download: 150x150 = 22500
				                // loads, while 200x200 = 40000 shows the unknown icon.
				                int thumb_capacity = mItemsThumbWidth.get(position)*mItemsThumbHeight.get(position);
				                if (thumb_capacity<max_thumb_capacity) imageDownloader.download(mItemsThumb.get(position), holder.thumb, holder.pb);
				                else {
				                	//thumbnail too large
				                	holder.thumb.setImageResource(R.drawable.unknown);
				                	holder.pb.setVisibility(View.GONE);
				                }
			                } else {
			                	// Rows that are not images get the text-only icon, and the
			                	// progress bar is hidden because nothing loads.
			                	holder.pb.setVisibility(View.GONE);
			                	holder.thumb.setImageResource(R.drawable.textonly);
			                }
		            	} else { //adult set
		            		// With the lock on, adult rows show placeholder images and download
		            		// nothing; with it off, the thumbnail always downloads, with no size
		            		// limit.
		            		if (adultlock) {
		            			holder.arrow.setImageResource(R.drawable.x);
		            			holder.thumb.setImageResource(R.drawable.adultlock);
		            		} else {
		            			holder.arrow.setImageResource(R.drawable.heart);
		            			//thumbs always
		            			imageDownloader.download(mItemsThumb.get(position), holder.thumb, holder.pb);
		            		}
		            	}
		                
		                holder.l1.setVisibility(View.GONE);
						holder.l2.setVisibility(View.VISIBLE);
						holder.l3.setVisibility(View.GONE);
						holder.l4.setVisibility(View.GONE);
		    			break;
		    			
		    	case ITEM_TYPE_CATTITLE:
		    			
		    			holder.title3.setText(mItems.get(position));
		    			
		    			holder.l1.setVisibility(View.GONE);
						holder.l2.setVisibility(View.GONE);
						holder.l3.setVisibility(View.VISIBLE);
						holder.l4.setVisibility(View.GONE);
						
		    			break;
		    			
		    	case ITEM_TYPE_LOADING:
		    		
		    			// The loading row reads no list data, so its stored name, URL and other
		    			// values are never shown.
		    			holder.l1.setVisibility(View.GONE);
						holder.l2.setVisibility(View.GONE);
						holder.l3.setVisibility(View.GONE);
						holder.l4.setVisibility(View.VISIBLE);
						
		    			break;
		    			
		}
        
		return convertView;
	}	
	
	/**
	 * Empties all ten parallel lists together, then refreshes the list.
	 */
	public void clearIcons() {
		mItems.clear();
		mItemsPath.clear();
		mItemsURL.clear();
		mItemsThumb.clear();
		mItemsThumbWidth.clear();
		mItemsThumbHeight.clear();
		mItemsIds.clear();
		mItemsType.clear();
		mItemsAdult.clear();
		mItemsFav.clear();
		notifyDataSetChanged();
	}
	
	/**
	 * Drops the final row from every list at once; it does nothing when there are no rows.
	 */
	public void clearLastItem() {
		if (mItems.size()>0) {
			mItems.remove(mItems.size()-1);
			mItemsPath.remove(mItemsPath.size()-1);
			mItemsURL.remove(mItemsURL.size()-1);
			mItemsThumb.remove(mItemsThumb.size()-1);
			mItemsThumbWidth.remove(mItemsThumbWidth.size()-1);
			mItemsThumbHeight.remove(mItemsThumbHeight.size()-1);
			mItemsIds.remove(mItemsIds.size()-1);
			mItemsType.remove(mItemsType.size()-1);
			mItemsAdult.remove(mItemsAdult.size()-1);
			mItemsFav.remove(mItemsFav.size()-1);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Appends one row to every parallel list. Directory rows look up their favourite status in the
	 * database by id. It does not call notifyDataSetChanged, so callers must notify after adding.
	 */
	public void addItem(DbAdapter db, String name, String path, String url, String thumb, int thumbwidth, int thumbheight, Integer id, int type, int adult) {
		
		if (type==ITEM_TYPE_DIR) {
			Integer extra = db.getFavCategoryStatus(id);
			mItemsFav.add(extra);
		} else {
			mItemsFav.add(0);
			// Decodes tags and entities, e.g. "a &amp; b" becomes "a & b".
			if (path!=null) path = Html.fromHtml(path).toString();
		}
		
		mItems.add(name);
		mItemsPath.add(path);
		mItemsURL.add(url);
		mItemsThumb.add(thumb);
		mItemsThumbWidth.add(thumbwidth);
		mItemsThumbHeight.add(thumbheight);
		mItemsIds.add(id);
		mItemsType.add(type);
		mItemsAdult.add(adult);
	}
}

package com.pelnebex.deviant.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelnebex.deviant.R;

import java.util.ArrayList;

/**
 * Lists the home screen modules by title for sorting; every drop or removal writes the new order
 * to the homescreen table.
 */
public class DragNDropAdapter extends BaseAdapter {

	private int[] mLayouts;
	private int[] mIds;
	private ArrayList<String> mContent;
	private LayoutInflater mInflater;
	private String[] mytitles;
	private String[] myindex;
	/**
	 * DragNDropListActivity has opened the shared database before it builds this adapter.
	 */
	private DbAdapter mDbHelper;

	public DragNDropAdapter(Context context, int[] itemLayouts, int[] itemIDs, ArrayList<String> content) {
		mLayouts = itemLayouts;
		mIds = itemIDs;
		mContent = content;
		mInflater = LayoutInflater.from(context);
		mytitles = context.getResources().getStringArray(R.array.titles);
		myindex = context.getResources().getStringArray(R.array.index);
		mDbHelper = new DbAdapter(context);
	}

	@Override
	public int getCount() {
		return mContent.size();
	}

	@Override
	public String getItem(int position) {
		return mContent.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(mLayouts[0], null);
		}
		String module = mContent.get(position);
		for (int i = 0; i < myindex.length; i++) {
			if (myindex[i].equals(module)) {
				((TextView) convertView.findViewById(mIds[0])).setText(mytitles[i]);
			}
		}
		return convertView;
	}

	public void onDrop(int from, int to) {
		mContent.add(to, mContent.remove(from));
		saveOrder();
	}

	public void onRemove(int which) {
		mContent.remove(which);
		saveOrder();
	}

	private void saveOrder() {
		mDbHelper.truncateTable();
		for (int i = 0; i < mContent.size(); i++) {
			mDbHelper.createHomescreenItem(mContent.get(i), i);
		}
	}
}

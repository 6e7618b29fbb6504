package com.pelnebex.deviant.util;

import android.support.v7.app.ActionBarActivity;
import android.view.View;

public class MySherlockActivity extends ActionBarActivity {

	/**
	 * Never assigned or read in this class.
	 */
	private View mRefreshIndeterminateProgressView = null;
}

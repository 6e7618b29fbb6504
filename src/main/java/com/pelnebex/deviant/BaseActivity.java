/*
 * Support-library ActionBarActivity base class holding one private View field that starts as null.
 */
package com.pelnebex.deviant;

import android.support.v7.app.ActionBarActivity;
import android.view.View;

public class BaseActivity extends ActionBarActivity {

	private View mRefreshIndeterminateProgressView = null;
}

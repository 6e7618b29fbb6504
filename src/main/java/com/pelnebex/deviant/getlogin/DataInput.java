/*
 * Carries the login page address and the activity that will receive the keys.
 */
package com.pelnebex.deviant.getlogin;

import android.app.Activity;

public class DataInput {
	
	public String sourceURL;
	public Activity ref;

}

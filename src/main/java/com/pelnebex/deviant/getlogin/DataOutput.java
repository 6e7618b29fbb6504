/*
 * Carries the two extracted form values and the session cookie back to the activity.
 */
package com.pelnebex.deviant.getlogin;

import android.app.Activity;

import org.apache.http.cookie.Cookie;

public class DataOutput {
	
	public String key1;
	public String key2;
	public Activity ref;
	public Cookie cookie;

}

/*
 * Carries the avatar task's decoded bitmap back with the activity that asked for it.
 */
package com.pelnebex.deviant.avatar;

import android.app.Activity;
import android.graphics.Bitmap;

public class DataOutput {
	
	public Bitmap result;
	public Activity ref;

}

/*
 * Carries the avatar task's input: source string, thumbnail-ripping flag and owning activity.
 */
package com.pelnebex.deviant.avatar;

import android.app.Activity;

public class DataInput {
	
	public String sourceURL;
	public boolean ripThumb = false;
	public Activity ref;

}

/*
 * Reports a download's target file, success flag and wallpaper flag along with the activity.
 */
package com.pelnebex.deviant.downloadimage;

import android.app.Activity;

public class DownloadOutput {

	public String targetFilename;
	public boolean success;
	public boolean setAsWallpaper = false;
	public Activity context;

}

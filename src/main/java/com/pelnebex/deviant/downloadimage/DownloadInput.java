/*
 * Carries a download request: source, target file name, wallpaper flag and activity.
 */
package com.pelnebex.deviant.downloadimage;

import android.app.Activity;

public class DownloadInput {

	public String targetFilename;
	public String sourceURL;
	public boolean setAsWallpaper = false;
	public Activity context;

}

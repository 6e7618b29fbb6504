package com.pelnebex.deviant.util;

import android.content.Context;

/**
 * The detail page's downloader; it asks for the image sampled down to the screen.
 */
public class ImageDownloaderSmall extends ImageDownloader {

	public ImageDownloaderSmall(Context context) {
		super(context);
	}
}

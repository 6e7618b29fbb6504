package com.pelnebex.deviant.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads an image from its url off the main thread and shows it in an ImageView. The url is kept as
 * the view's tag, so a recycled row shows only the image last asked for it.
 */
public class ImageDownloader {

	private static final String TAG = "ImageDownloader";

	public ImageDownloader(Context context) {
	}

	public void download(String url, ImageView imageView, ProgressBar progressBar) {
		download(url, imageView, progressBar, 1);
	}

	public void download(final String url, final ImageView imageView, final ProgressBar progressBar, final int sampleSize) {
		imageView.setTag(url);
		imageView.setImageDrawable(null);
		progressBar.setVisibility(View.VISIBLE);
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = sampleSize;
					InputStream in = new URL(url).openStream();
					Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
					in.close();
					return bitmap;
				} catch (Exception e) {
					Log.v(TAG, "failed: " + url);
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (imageView.getTag() == url) {
					progressBar.setVisibility(View.GONE);
					if (bitmap != null) imageView.setImageBitmap(bitmap);
				}
			}
		}.execute();
	}
}

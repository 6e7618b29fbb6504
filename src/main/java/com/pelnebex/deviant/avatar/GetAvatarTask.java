/*
 * Fetches an icon image in the background, saves it to a hidden file in the app's external files
 * directory, decodes it to a bitmap and sets it as the calling activity's action bar icon. When
 * ripThumb is set, sourceURL is treated as a user name: that user's profile page is downloaded and
 * parsed with Jsoup for its apple-touch-icon link. Otherwise sourceURL is used directly as the
 * image address. doInBackground passes the bitmap and activity to onPostExecute in a DataOutput,
 * and onPostExecute applies the icon on the UI thread.
 */
package com.pelnebex.deviant.avatar;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;

import com.pelnebex.deviant.util.DownloadText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class GetAvatarTask extends AsyncTask<DataInput, Integer, DataOutput> {

	String TAG = "GetAvatarTask";
	
	DownloadText downloader = new DownloadText();
	String html;
	
	@Override
	protected DataOutput doInBackground(DataInput... dat) {
		
		String iconURL;
		if (dat[0].ripThumb) { //take the apple-touch-icon
			String url = "http://"+dat[0].sourceURL+".deviantart.com";
			DownloadText.ReturnData download = downloader.DownloadText(url);
			// A null download falls back to empty HTML, so Jsoup still parses and the icon lookup
			// finds no element.
			html = download == null ? "" : download.body;
		
			Document doc = Jsoup.parse(html);
			Elements icon = doc.getElementsByAttributeValue("rel", "apple-touch-icon");
			
			// attr takes the href of the first matching element that has one, so extra icon links
			// are ignored.
			iconURL = icon.attr("href");
		} else {
			iconURL = dat[0].sourceURL; //take the url we received 
		}
		Log.v(TAG, iconURL);
		URL myFileUrl = null;
		
		try {
			myFileUrl = new URL(iconURL);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} 
		
		InputStream is = null;
		try {
			is = (InputStream) myFileUrl.getContent();
			Log.v("Dowload:", myFileUrl.toString());
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	    
		// Every run writes to the same hidden file name, so each fetch overwrites the previous
		// icon.
		File file = new File(dat[0].ref.getExternalFilesDir(null), ".icon.jpg");
		
		OutputStream os;
		try {
			os = new FileOutputStream(file);
			// A 64 KB buffer; the copy loop ends once read returns 0 or -1.
			byte data[] = new byte[1024*64];
			//*****START OF READ SECTION*****
			int n;
			try {
			while((n=is.read(data))>0) {
				os.write(data, 0, n);
			}
			} catch (NullPointerException e) {
				Log.v("READ", "no connection!");
			}
			//*****END OF READ SECTION*****
			if(is!=null) is.close(); 
			os.close();

		} catch (IOException e) {
			Log.w("ExternalStorage", "Error writing " + file, e);
		}
		
		DataOutput send = new DataOutput();
		// Decodes from the same path the bytes were written to; decodeFile yields null when the
		// file holds no decodable image.
		send.result = BitmapFactory.decodeFile(dat[0].ref.getExternalFilesDir(null).toString()+"/.icon.jpg", null);
		send.ref = dat[0].ref;
		
	     return send;
	     
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
   		
   	 }
 
	@Override
	protected void onPostExecute(DataOutput result) {
		
		// Wrapping with the activity's resources lets the drawable scale for the screen density.
		BitmapDrawable ob = new BitmapDrawable(result.ref.getResources(), result.result);
		if (result.ref!=null) ((ActionBarActivity)result.ref).getSupportActionBar().setIcon(ob);
		
   }

}

/*
 * Loads a login page in the background, pulls the values of the validate_token and validate_key
 * form inputs, and copies the returned session cookie into the WebView CookieManager. The results
 * travel in a DataOutput to onPostExecute, which on the UI thread passes the keys and cookie to
 * the LoginScreen activity through setKeys. When the download returns null, output stays null and
 * onPostExecute does nothing.
 */
package com.pelnebex.deviant.getlogin;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.pelnebex.deviant.LoginScreen;
import com.pelnebex.deviant.util.DownloadText;

import org.apache.http.cookie.Cookie;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class GetLoginTask extends AsyncTask<DataInput, Integer, DataOutput> {

	String TAG = "GetLoginTask";
	
	DownloadText downloader = new DownloadText();
	String html;

	@Override
	protected void onPreExecute() {

	}
	
	@Override
	protected DataOutput doInBackground(DataInput... di) {

		DownloadText.ReturnData rd = downloader.downloadWithCookie(di[0].sourceURL);
		
		DataOutput output = null;
		
		if (rd!=null) {
				html = rd.body;
				
				Document doc = Jsoup.parse(html);
				
				//hidden form inputs holding the login validation keys
				Elements key1 = doc.getElementsByAttributeValue("name", "validate_token");
				Elements key2 = doc.getElementsByAttributeValue("name", "validate_key");
				
				// When an input is absent, attr returns an empty value instead of throwing, so
				// setKeys still runs.
				String validateTokenValue = key1.attr("value");
				String validateKeyValue = key2.attr("value");
				
				Log.v(TAG, "validation keys received");
				
				output = new DataOutput();
				output.key1 = validateTokenValue;
				output.key2 = validateKeyValue;
				output.cookie = rd.cookie;
				output.ref = di[0].ref;
				
				Cookie sessionCookie = output.cookie;
				CookieManager cookieManager = CookieManager.getInstance();
				
				if (sessionCookie!=null) {
					Log.v("LoginScreen", "sync cookies");
					// removeSessionCookie works in the background; the one-second pause lets it
					// finish so it cannot wipe the cookie set next.
					cookieManager.removeSessionCookie();
					SystemClock.sleep(1000);
								  
					  // E.g. name sid, value 42 and domain .x.com give "sid=42; domain=.x.com".
					  String cookieString = sessionCookie.getName() + "=" + sessionCookie.getValue() + "; domain=" + sessionCookie.getDomain();
					  cookieManager.setCookie(sessionCookie.getDomain(), cookieString);
					  // sync flushes the in-memory cookies to storage so WebViews read the new
					  // session.
					  CookieSyncManager.getInstance().sync();
				}
		} 
		
		return output;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
   		
   	 }
 
	@Override
	protected void onPostExecute(DataOutput r) {
		
		// r is null after a failed download, and the cast requires the ref activity to be a
		// LoginScreen.
		if (r!=null && r.ref!=null) ((LoginScreen)r.ref).setKeys(r.key1, r.key2, r.cookie);
		
   }

}

/*
 * Signs the user in through an embedded web view by posting the login form to the site, using the
 * username, password, remember flag, validate token and validate key passed as intent extras. When
 * a page finishes loading, the progress indicator stops and cookies are synced. The back key walks
 * the web history before it leaves the screen.
 */
package com.pelnebex.deviant;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.http.util.EncodingUtils;

@SuppressLint("SetJavaScriptEnabled")
public class CustomWebView extends BaseActivity {

	/**
	 * Names of the extras that carry the validate token and the validate key.
	 */
	public static final String KEY_KEY1 = "key1";
	public static final String KEY_KEY2 = "key2";

	private static String LOGINURL = "https://www.deviantart.com/users/login";
	private WebView wb = null;

	@Override
	public void onCreate(Bundle icicle) {
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(icicle);
		setContentView(R.layout.customwebview);

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		wb = (WebView) findViewById(R.id.customwebView1);
		wb.getSettings().setJavaScriptEnabled(true);
		wb.getSettings().setPluginsEnabled(false);
		wb.getSettings().setBuiltInZoomControls(false);

		Intent startingIntent = getIntent();
		Bundle b = startingIntent.getExtras();

		String loginusername = b.getString("loginusername");
		String loginpassword = b.getString("loginpassword");
		boolean loginremember = b.getBoolean("loginremember");

		String validateToken = b.getString(KEY_KEY1);
		String validateKey = b.getString(KEY_KEY2);

		// Username and password are URL-encoded, while the token and key are appended as given;
		// remember_me is sent only when requested.
		String rememberme = loginremember ? "&remember_me=checked" : "";
		String postData = "username=" + Uri.encode(loginusername) + "&password=" + Uri.encode(loginpassword) + rememberme + "&validate_token=" + validateToken + "&validate_key=" + validateKey + "&ref=https://www.deviantart.com/users/loggedin";

		Log.v("CustomWebView", "posting login form to " + LOGINURL);

		wb.postUrl(LOGINURL, EncodingUtils.getBytes(postData, "BASE64"));

		setProgressBarIndeterminate(true);
		setSupportProgressBarIndeterminate(true);

		// Each finished page syncs the cookie store, so the session cookies set by the login
		// response are persisted.
		wb.setWebViewClient(new WebViewClient() {

			public void onPageFinished(WebView view, String url) {
				setProgressBarIndeterminate(true);
				setSupportProgressBarIndeterminate(false);
				CookieSyncManager.getInstance().sync();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}

	/**
	 * Back steps through the web view's history first and leaves the screen only when there is no
	 * history left.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Check if the key event was the BACK key and if there's history

		if ((keyCode == KeyEvent.KEYCODE_BACK) && wb.canGoBack()) {
			wb.goBack(); // got to the previous page
			return true;
		}
		// If it wasn't the BACK key or there's no web page history, bubble up
		// to the default
		// system behavior (probably exit the activity)
		return super.onKeyDown(keyCode, event);
	}
}

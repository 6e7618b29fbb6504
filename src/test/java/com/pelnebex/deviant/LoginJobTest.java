package com.pelnebex.deviant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.pelnebex.deviant.getlogin.DataInput;
import com.pelnebex.deviant.getlogin.DataOutput;
import com.pelnebex.deviant.getlogin.GetLoginTask;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.TimeUnit;

@Config(shadows = LoginJobTest.PostRecordingWebView.class)
public class LoginJobTest extends AppTestCase {

	/** Records what a WebView posts, which Robolectric's own WebView does not keep. */
	@Implements(WebView.class)
	public static class PostRecordingWebView extends ShadowWebView {
		static String url;
		static byte[] body;

		@Implementation
		protected void postUrl(String postUrl, byte[] postData) {
			url = postUrl;
			body = postData;
		}
	}

	private LoginScreen login;
	private EditText name;
	private EditText password;
	private Button button;

	private void openLogin() {
		login = open(LoginScreen.class, tapHome(home(), "login"));
		name = (EditText) login.findViewById(R.id.editTextlogin);
		password = (EditText) login.findViewById(R.id.editTextpassword);
		button = (Button) login.findViewById(R.id.loginbutton);
	}

	@Test
	public void loginFetchesTheKeysAndPostsTheForm() throws Exception {
		openLogin();
		name.setText("joe");
		password.setText("abc");
		waitFor(button::isEnabled);
		button.performClick();

		Intent web = shadowOf(login).getNextStartedActivity();
		String key1 = web.getStringExtra("key1");
		String key2 = web.getStringExtra("key2");
		assertTrue(key1.matches("[0-9a-f]{40}") && key2.matches("[0-9a-f]{32}"));
		assertEquals("joe", PreferenceManager.getDefaultSharedPreferences(login).getString("loginusername", null));
		assertTrue(CookieManager.getInstance().getCookie(".deviantart.com").contains("userinfo="));

		open(CustomWebView.class, web);
		assertEquals("https://www.deviantart.com/users/login", PostRecordingWebView.url);
		assertTrue(new String(PostRecordingWebView.body).startsWith("username=joe&password=abc&remember_me=checked&validate_token="
				+ key1 + "&validate_key=" + key2));
	}

	@Test
	public void buttonNeedsTheKeysANameAndThreeCharacters() throws Exception {
		openLogin();
		name.setText("joe");
		password.setText("abc");
		waitFor(button::isEnabled);
		password.setText("ab");
		assertFalse(button.isEnabled());
		password.setText("abc");
		name.setText("");
		assertFalse(button.isEnabled());
		name.setText("joe");
		assertTrue(button.isEnabled());
		login.setKeys("", "key", null);
		password.setText("ab");
		assertFalse(button.isEnabled());
		login.setKeys("key", "key", null);
		assertFalse(button.isEnabled());
		login.setKeys("", "key", null);
		password.setText("abc");
		assertFalse(button.isEnabled());
		login.setKeys("key", "key", null);
		assertTrue(button.isEnabled());
	}

	@Test
	public void aPageWithoutTheKeysGivesEmptyKeys() throws Exception {
		openLogin();
		DataInput page = new DataInput();
		page.sourceURL = "http://inkfox.deviantart.com/";
		page.ref = login;
		DataOutput keys = new GetLoginTask().execute(page).get(10, TimeUnit.SECONDS);
		assertEquals("", keys.key1);
		assertEquals("", keys.key2);
	}

	@Test
	public void withoutRememberMeTheCredentialsAreCleared() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication());
		prefs.edit().putString("loginusername", "old").putString("loginpassword", "secret").commit();
		openLogin();
		assertEquals("old", name.getText().toString());
		((ToggleButton) login.findViewById(R.id.toggleButton1)).setChecked(false);
		waitFor(button::isEnabled);
		button.performClick();
		assertNull(prefs.getString("loginusername", null));
		assertNull(prefs.getString("loginpassword", null));
		assertFalse(prefs.getBoolean("loginremember", true));
		open(CustomWebView.class, shadowOf(login).getNextStartedActivity());
		assertFalse(new String(PostRecordingWebView.body).contains("remember_me"));
	}
}

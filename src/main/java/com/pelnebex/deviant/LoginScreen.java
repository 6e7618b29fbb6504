/*
 * Login form. onResume disables the login button, restores saved credentials and the remember flag
 * from default preferences, and starts GetLoginTask with this activity as ref. The button enables
 * only when the username is non-empty, the password has at least 3 characters, and enabled is
 * true; setKeys sets enabled when both keys are non-empty. buttonhandler saves or clears the
 * credentials according to the toggle, then opens CustomWebView.
 */
package com.pelnebex.deviant;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.pelnebex.deviant.getlogin.DataInput;
import com.pelnebex.deviant.getlogin.GetLoginTask;

import org.apache.http.cookie.Cookie;

public class LoginScreen extends BaseActivity {

	Typeface tf;
	private Button b;
	private EditText e1;
	private EditText e2;
	private String key1;
	private String key2;
	private ToggleButton tb;
	private Cookie cookie;

	private SharedPreferences prefs = null;
	private boolean enabled = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		tf = Typeface.createFromAsset(getAssets(), "HelveticaNeueLTPro-LtCn.otf");

		e1 = (EditText) findViewById(R.id.editTextlogin);
		e2 = (EditText) findViewById(R.id.editTextpassword);
		b = (Button) findViewById(R.id.loginbutton);
		tb = (ToggleButton) findViewById(R.id.toggleButton1);

		b.setTypeface(tf);

		// Both watchers apply the same rule: "ab" with password "xyz" enables the button only
		// after the keys are set, while a 2-character password keeps it off.
		TextWatcher e1Watcher = new TextWatcher() {

			@Override
			public void afterTextChanged(Editable theWatchedText) {
				int loginLength = e1.length();
				int passwordLength = e2.length();
				if (loginLength > 0 && passwordLength > 2 && enabled) {
					b.setEnabled(true);
				}
				else {
					b.setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
		};

		TextWatcher e2Watcher = new TextWatcher() {

			@Override
			public void afterTextChanged(Editable theWatchedText) {
				int loginLength = e1.length();
				int passwordLength = e2.length();
				if (loginLength > 0 && passwordLength > 2 && enabled) {
					b.setEnabled(true);
				}
				else {
					b.setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
		};

		e1.addTextChangedListener(e1Watcher);

		e2.addTextChangedListener(e2Watcher);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		// Returns true for every item; only home/up finishes the activity.
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();

		int loginLength = e1.length();
		int passwordLength = e2.length();

		b.setEnabled(false);

		// stays disabled until the login keys arrive through setKeys
		enabled = false;

		// Since enabled was just reset, this check always disables the button here.
		if (loginLength > 0 && passwordLength > 2 && enabled) {
			b.setEnabled(true);
		}
		else {
			b.setEnabled(false);
		}

		// The remember flag defaults to true when it has never been saved.
		tb.setChecked(prefs.getBoolean("loginremember", true));

		// setText fires the watchers, but enabled is false, so the button stays off.
		e1.setText(prefs.getString("loginusername", null));

		e2.setText(prefs.getString("loginpassword", null));

		e2.clearFocus();

		DataInput di = new DataInput();
		di.sourceURL = "https://www.deviantart.com/users/login";
		di.ref = this;

		// Sets up CookieSyncManager before the task runs, because getInstance fails without a
		// prior createInstance.
		CookieSyncManager.createInstance(this);
		new GetLoginTask().execute(di);

	}

	/**
	 * Both keys must be non-null, because length() is called on them. This method can enable the
	 * button but never disables it.
	 */
	public void setKeys(String key1, String key2, Cookie cookie) {
		this.key1 = key1;
		this.key2 = key2;
		this.cookie = cookie;

		enabled = ((this.key1.length() > 0) && (this.key2.length() > 0));

		if (e1 != null && e2 != null) {

			if (enabled && e1.getText().toString().length() > 0 && e2.getText().toString().length() > 2) {
				b.setEnabled(true);
			}
		}

	}

	public void buttonhandler(View view) {
		switch (view.getId()) {
		case R.id.loginbutton:

			SharedPreferences.Editor ed = prefs.edit();
			if (tb.isChecked()) {
				ed.putString("loginusername", e1.getText().toString());
				ed.putString("loginpassword", e2.getText().toString());
				ed.putBoolean("loginremember", tb.isChecked());
			}
			else {
				// Putting null removes the saved entry, so an unchecked toggle clears stored
				// credentials.
				ed.putString("loginusername", null);
				ed.putString("loginpassword", null);
				ed.putBoolean("loginremember", tb.isChecked());
			}

			if (ed.commit()) {
				Log.v("SAVE PREFERENCES", "OK");
			}

			// Credentials and keys are passed to CustomWebView whether or not the remember toggle
			// is checked.
			Intent customweb = new Intent(this, CustomWebView.class);
			customweb.putExtra("loginusername", e1.getText().toString());
			customweb.putExtra("loginpassword", e2.getText().toString());
			customweb.putExtra("loginremember", tb.isChecked());
			customweb.putExtra("key1", key1);
			customweb.putExtra("key2", key2);
			startActivityForResult(customweb, 0);

			break;
		}
	}

}

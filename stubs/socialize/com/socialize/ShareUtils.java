// Stand-in for the social share SDK's ShareUtils (com.socialize), which no registry serves: it
// hands the share to Android's own chooser instead of the SDK's sign-in and share services.
package com.socialize;

import android.app.Activity;
import android.content.Intent;

import com.socialize.entity.Entity;

public class ShareUtils {

	public static void showShareDialog(Activity activity, Entity entity) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, entity.getName());
		send.putExtra(Intent.EXTRA_TEXT, entity.getName() + " " + entity.getKey());
		activity.startActivity(Intent.createChooser(send, entity.getName()));
	}
}

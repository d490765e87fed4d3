package com.jalrolio.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Opened by a push notification: opens the message's link, or else the app with the
 * notification's extras.
 */
public class JalrolioNotificationReceiver extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String target = intent.getStringExtra(JalrolioConstants.EXTRA_ALERT_LAUNCH_PKG_NAME);
		Intent open = openIntent(this, (target == null) ? getPackageName() : target);
		if (!isLink(target)) {
			open.putExtras(intent);
		}
		startActivity(open);
		finish();
	}

	/**
	 * An intent that views the target when it is a link, else launches the package it names.
	 */
	static Intent openIntent(Context context, String target) {
		if (isLink(target)) {
			return new Intent(Intent.ACTION_VIEW, Uri.parse(target));
		}
		return context.getPackageManager().getLaunchIntentForPackage(target);
	}

	private static boolean isLink(String target) {
		return (target != null) && target.startsWith("http");
	}
}

/*
 * Builds an alert dialog from the launching intent's extras and shows it. The view button opens
 * the target named in the launch extra through JalrolioNotificationReceiver.openIntent, and either
 * button finishes the activity.
 */
package com.jalrolio.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * Shows a push message as an alert, with a view button for its link or app, and a close button.
 */
public class JalrolioPushAlertActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(intent.getStringExtra(JalrolioConstants.EXTRA_ALERT_TITLE_TEXT))
				.setMessage(intent.getStringExtra(JalrolioConstants.EXTRA_ALERT_MESSAGE_TEXT));
		int icon = intent.getIntExtra(JalrolioConstants.EXTRA_ALERT_DIALOG_ICON, 0);
		// An icon extra of 0 means no icon is set, and 0 is also the default when the extra is
		// absent.
		if (icon != 0) {
			builder.setIcon(icon);
		}
		String viewButtonText = intent.getStringExtra(JalrolioConstants.EXTRA_ALERT_VIEW_BUTTON_TEXT);
		// Without view-button text, the dialog shows only the close button.
		if (viewButtonText != null) {
			builder.setPositiveButton(viewButtonText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// openIntent views the target when it starts with "http", and otherwise
					// launches the package it names.
					startActivity(JalrolioNotificationReceiver.openIntent(JalrolioPushAlertActivity.this,
							intent.getStringExtra(JalrolioConstants.EXTRA_ALERT_LAUNCH_PKG_NAME)));
					finish();
				}
			});
		}
		builder.setNegativeButton(intent.getStringExtra(JalrolioConstants.EXTRA_ALERT_CLOSE_BUTTON_TEXT),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		builder.show();
	}
}

package com.jalrolio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Push registration and messages, delivered by the push server to JalrolioGCMIntentService in
 * the example app.
 */
@RunWith(RobolectricTestRunner.class)
public class JalrolioGCMIntentServiceTest {
	/**
	 * The example app's package: it is put on top for the foreground case and prefixes the
	 * expected launch activity.
	 */
	private static final String APP = "com.jalrolio.example";
	private Application app;
	private NotificationManager notifications;

	@Before
	public void appInBackground() {
		app = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Host.onTop(app, "com.android.launcher");
		// The popup setting is static and one test turns it on, so it is reset before each test.
		Jalrolio.setAllowPopupInAppPermission(false);
	}

	@Test
	public void registrationIdReachesTheGateway() throws Exception {
		// Stopped in finally so a failed assertion does not leave the gateway running for later
		// tests.
		Gateway gateway = new Gateway("1001:game");
		try {
			Host.online(app, true);
			assertTrue(Jalrolio.startSession(app, 1001, "game", 0));
			// The Start Session event is read first, so the next event read is the one carrying
			// the registration id.
			assertEquals("Start Session", gateway.next().get("p.t"));
			PushServer.register("device-7");
			assertEquals("device-7", gateway.next().get("dv.pn"));
			assertTrue(GCMRegistrar.isRegisteredOnServer(app));
		} finally {
			gateway.stop();
		}
	}

	@Test
	public void messageWithLinkPostsNotificationAndAlertWhoseButtonOpensTheLink() throws Exception {
		// As the asserts show, the trailing URL becomes the link, the word before it the positive
		// button, and the rest the notification text.
		PushServer.send("New level out Play http://example.com/level");
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Jalrolio Example", shadowOf(notification).getContentTitle());
		assertEquals("New level out", shadowOf(notification).getContentText());

		// In the background the message also starts the alert, which is the next started activity.
		showAlert(shadowOf(app).getNextStartedActivity());
		assertEquals("Play", click(AlertDialog.BUTTON_POSITIVE));
		assertEquals(Uri.parse("http://example.com/level"), shadowOf(app).getNextStartedActivity().getData());

		// Opening the notification starts the same link, and the receiver finishes itself.
		Activity receiver = open(notification);
		assertEquals(Uri.parse("http://example.com/level"), shadowOf(app).getNextStartedActivity().getData());
		assertTrue(receiver.isFinishing());
	}

	@Test
	public void sameMessageWithinAMinutePostsNothing() throws Exception {
		PushServer.send("Double XP weekend");
		assertEquals(1, shadowOf(notifications).size());
		// cancelAll empties the shadow's list, so a second post would be counted.
		notifications.cancelAll();
		PushServer.send("Double XP weekend");
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void messageWithoutLinkOpensTheAppFromTheNotification() throws Exception {
		PushServer.send("Bonus week");
		// Drops the alert started by the message, so the next started activity is the receiver's
		// launch.
		shadowOf(app).clearNextStartedActivities();
		Activity receiver = open(shadowOf(notifications).getAllNotifications().get(0));
		Intent launch = shadowOf(app).getNextStartedActivity();
		assertEquals(APP + ".ExampleActivity", launch.getComponent().getClassName());
		assertEquals("Bonus week", launch.getStringExtra(JalrolioConstants.EXTRA_ALERT_MESSAGE_TEXT));
		assertTrue(receiver.isFinishing());
	}

	@Test
	public void alertOfAMessageWithoutLinkShowsItWholeAndOpensTheAppOrCloses() throws Exception {
		PushServer.send("Three new levels");
		assertEquals("Three new levels", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
		// Kept to build the alert twice: once to press View, once to press Close.
		Intent alertIntent = shadowOf(app).getNextStartedActivity();

		showAlert(alertIntent);
		assertEquals("View", click(AlertDialog.BUTTON_POSITIVE));
		assertEquals(APP + ".ExampleActivity", shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		Activity activity = showAlert(alertIntent);
		assertEquals("Close", click(AlertDialog.BUTTON_NEGATIVE));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void inTheForegroundMessagesShowOnlyWithPopupsAllowedAndWithoutViewButton() throws Exception {
		// With the app itself on top, no notification is posted unless popups are allowed.
		Host.onTop(app, APP);
		PushServer.send("Not while playing");
		assertEquals(0, shadowOf(notifications).size());

		Jalrolio.setAllowPopupInAppPermission(true);
		PushServer.send("While playing");
		assertEquals(1, shadowOf(notifications).size());
		// The foreground alert intent carries no view button text.
		assertNull(shadowOf(app).getNextStartedActivity().getStringExtra(JalrolioConstants.EXTRA_ALERT_VIEW_BUTTON_TEXT));
	}

	@Test
	public void blankMessagePostsNothing() throws Exception {
		PushServer.send("   ");
		assertEquals(0, shadowOf(notifications).size());
	}

	private static Activity showAlert(Intent alertIntent) {
		assertEquals(JalrolioPushAlertActivity.class.getName(), alertIntent.getComponent().getClassName());
		return Robolectric.buildActivity(JalrolioPushAlertActivity.class, alertIntent).setup().get();
	}

	/**
	 * Clicks the button of the alert shown last, and gives the button's text.
	 */
	private static String click(int which) {
		Button button = ShadowAlertDialog.getLatestAlertDialog().getButton(which);
		button.performClick();
		// Runs what the click posted to the main thread, so the activity it started, or its
		// finish, is visible to the caller.
		shadowOf(Looper.getMainLooper()).idle();
		return button.getText().toString();
	}

	private static Activity open(Notification notification) {
		// The intent wrapped by the notification's PendingIntent, used to start the receiver as a
		// tap on the notification would.
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		return Robolectric.buildActivity(JalrolioNotificationReceiver.class, intent).setup().get();
	}
}

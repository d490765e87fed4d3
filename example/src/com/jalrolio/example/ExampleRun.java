package com.jalrolio.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.jalrolio.sdk.Gateway;
import com.jalrolio.sdk.Host;
import com.jalrolio.sdk.PushServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the example game under Robolectric against the gateway stand-in (mvn -q test -Pexample).
 * It does the host's part (the network, the running task, the location, the push server) and the
 * player's (three jumps and a purchase).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		Gateway gateway = new Gateway(ExampleActivity.DATASET_ID + ":" + ExampleActivity.GAME_UNIFIER);
		try {
			Application app = RuntimeEnvironment.getApplication();
			Host.online(app, true);
			Host.onTop(app, "com.android.launcher");
			Host.locatedAt(app, 48.8584, 2.2945);

			System.out.println("== The player opens the game, jumps three times, buys gold and leaves");
			// setup() runs onCreate, so the session and the level timer start here.
			ActivityController<ExampleActivity> game = Robolectric.buildActivity(ExampleActivity.class).setup();
			PushServer.register("example-registration-id");
			for (int i = 0; i < 3; i++) {
				game.get().jumpButton.performClick();
				Thread.sleep(20);
			}
			game.get().buyButton.performClick();
			// destroy() runs onDestroy, which queues the timer stop and the session end.
			game.pause().stop().destroy();
			PushServer.send("New level out Play http://example.com/level");

			System.out.println("== What the gateway received");
			// The loop stops at the End Session line, or when nextLine returns null after 20
			// silent seconds.
			for (String line; (line = gateway.nextLine(20)) != null; ) {
				System.out.println(line);
				if (line.contains("p.t=End Session")) {
					break;
				}
			}
			System.out.println("== The notification that was posted");
			NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			// Lists what the push handling posted through Robolectric's shadow of the notification
			// manager.
			for (Notification notification : shadowOf(notifications).getAllNotifications()) {
				System.out.println("title: " + shadowOf(notification).getContentTitle());
				System.out.println("text: " + shadowOf(notification).getContentText());
			}
		} finally {
			gateway.stop();
		}
	}
}

package com.jalrolio.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the push server: delivers the GCM stand-in's intents to JalrolioGCMIntentService and
 * waits until the service has handled them.
 */
public class PushServer {

	public static void register(String registrationId) throws InterruptedException {
		deliver(new Intent(GCMBaseIntentService.ACTION_REGISTRATION)
				.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, registrationId));
	}

	public static void send(String message) throws InterruptedException {
		// The text goes in the "message" extra, among the message's own extras.
		deliver(new Intent(GCMBaseIntentService.ACTION_MESSAGE).putExtra("message", message));
	}

	private static void deliver(Intent intent) throws InterruptedException {
		ServiceController<JalrolioGCMIntentService> service =
				Robolectric.buildService(JalrolioGCMIntentService.class, intent).create().startCommand(0, 1);
		for (int i = 0; (i < 500) && !shadowOf(service.get()).isStoppedBySelf(); i++) {
			Thread.sleep(10);
		}
		service.destroy();
	}
}

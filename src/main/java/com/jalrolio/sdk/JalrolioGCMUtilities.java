package com.jalrolio.sdk;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

import java.util.HashMap;
import java.util.Map;

/**
 * Push registration: registers the device with GCM and sends its registration id to the gateway.
 */
class JalrolioGCMUtilities {
	/**
	 * Set by Jalrolio.startSession: true when the app has a non-empty gcm_sender_id string.
	 */
	protected static boolean validGCMConfiguration = false;

	/**
	 * @return the app's gcm_sender_id string, or null when it has none
	 */
	protected static String getSenderId(Context context) {
		int senderId = context.getResources().getIdentifier("gcm_sender_id", "string", context.getPackageName());
		return (senderId == 0) ? null : context.getString(senderId);
	}

	/**
	 * Registers with GCM when there is no registration id yet, else sends the id to the gateway
	 * if that was not done.
	 */
	protected static void registerGCM(Context context) {
		String registrationId = GCMRegistrar.getRegistrationId(context);
		if (registrationId.isEmpty()) {
			GCMRegistrar.register(context, getSenderId(context));
		} else if (!GCMRegistrar.isRegisteredOnServer(context)) {
			register(context, registrationId);
		}
	}

	/**
	 * Sends the registration id with the current session; without a session it stays unsent, and
	 * the next start sends it.
	 */
	protected static void register(Context context, String registrationId) {
		if (queuePushNotification(registrationId)) {
			GCMRegistrar.setRegisteredOnServer(context, true);
		}
	}

	/**
	 * Tells the gateway that the device no longer takes pushes.
	 */
	protected static void unregister(Context context, String registrationId) {
		if (queuePushNotification("")) {
			GCMRegistrar.setRegisteredOnServer(context, false);
		}
	}

	private static boolean queuePushNotification(String registrationId) {
		Map<String, String> data = new HashMap<String, String>();
		data.put(JalrolioConstants.Key.PUSH_NOTIFICATION, registrationId);
		return Jalrolio.queueApplicationEvent(data);
	}
}

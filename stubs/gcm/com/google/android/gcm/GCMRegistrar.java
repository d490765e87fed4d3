/*
 * STAND-IN for GCM's client library (see GCMBaseIntentService): the registration state, kept in
 * SharedPreferences. register() only records the request; the push server's answer is an
 * intent delivered to the app's GCMBaseIntentService.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

public final class GCMRegistrar {
	private static final String PREFERENCES = "com.google.android.gcm.stub";
	private static final String REGISTRATION_ID = "registrationId";
	private static final String REGISTERED_ON_SERVER = "registeredOnServer";
	private static final String REQUESTED_SENDER_IDS = "requestedSenderIds";

	private GCMRegistrar() {
	}

	/**
	 * @return the registration id, or "" when the device is not registered
	 */
	public static String getRegistrationId(Context context) {
		return preferences(context).getString(REGISTRATION_ID, "");
	}

	/**
	 * Records a registration request for the sender ids, comma separated.
	 */
	public static void register(Context context, String... senderIds) {
		preferences(context).edit().putString(REQUESTED_SENDER_IDS, String.join(",", senderIds)).commit();
	}

	public static boolean isRegisteredOnServer(Context context) {
		return preferences(context).getBoolean(REGISTERED_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		preferences(context).edit().putBoolean(REGISTERED_ON_SERVER, flag).commit();
	}

	static void setRegistrationId(Context context, String registrationId) {
		preferences(context).edit().putString(REGISTRATION_ID, registrationId).commit();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}

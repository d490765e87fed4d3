/*
 * STAND-IN for GCM's client library, which no registry here serves, for Google's push service,
 * which can't be had here. Only what the SDK calls. There is no push server: whoever plays it
 * (a test, the example run) delivers intents to the service:
 *   ACTION_REGISTRATION with EXTRA_REGISTRATION_ID: the device is registered under that id;
 *     with EXTRA_UNREGISTERED: it is unregistered; with EXTRA_ERROR: registering failed, and
 *     ERROR_SERVICE_NOT_AVAILABLE is the retryable error.
 *   ACTION_MESSAGE with the message's own extras, or with EXTRA_TOTAL_DELETED: the server
 *     deleted that many pending messages.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
	public static final String ACTION_REGISTRATION = "com.google.android.gcm.stub.REGISTRATION";
	public static final String ACTION_MESSAGE = "com.google.android.gcm.stub.MESSAGE";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_UNREGISTERED = "unregistered";
	public static final String EXTRA_ERROR = "error";
	public static final String EXTRA_TOTAL_DELETED = "total_deleted";
	public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

	protected GCMBaseIntentService() {
		super("GCMIntentService");
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onDeletedMessages(Context context, int total);

	protected abstract void onError(Context context, String errorId);

	protected abstract String[] getSenderIds(Context context);

	/**
	 * Called for a retryable error; true registers again.
	 */
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if (ACTION_REGISTRATION.equals(intent.getAction())) {
			String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
			String error = intent.getStringExtra(EXTRA_ERROR);
			if (registrationId != null) {
				GCMRegistrar.setRegistrationId(context, registrationId);
				onRegistered(context, registrationId);
			} else if (intent.hasExtra(EXTRA_UNREGISTERED)) {
				String oldId = GCMRegistrar.getRegistrationId(context);
				GCMRegistrar.setRegistrationId(context, "");
				onUnregistered(context, oldId);
			} else if (ERROR_SERVICE_NOT_AVAILABLE.equals(error)) {
				if (onRecoverableError(context, error)) {
					GCMRegistrar.register(context, getSenderIds(context));
				}
			} else if (error != null) {
				onError(context, error);
			}
		} else if (ACTION_MESSAGE.equals(intent.getAction())) {
			if (intent.hasExtra(EXTRA_TOTAL_DELETED)) {
				onDeletedMessages(context, intent.getIntExtra(EXTRA_TOTAL_DELETED, 0));
			} else {
				onMessage(context, intent);
			}
		}
	}
}

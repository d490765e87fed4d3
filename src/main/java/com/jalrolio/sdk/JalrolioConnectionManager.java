/*
 * Keeps one process-wide instance, built from the first context passed, and later contexts are
 * ignored. Through it, reports whether the active network is connected.
 */
package com.jalrolio.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online.
 */
class JalrolioConnectionManager {
	private static JalrolioConnectionManager instance = null;
	private final ConnectivityManager connectivityManager;

	private JalrolioConnectionManager(Context context) {
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	protected static synchronized JalrolioConnectionManager getInstance(Context context) {
		if (instance == null) {
			instance = new JalrolioConnectionManager(context);
		}
		return instance;
	}

	/**
	 * True when the active network is connected.
	 */
	protected boolean isNetworkConnected() {
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// With no active network, getActiveNetworkInfo returns null, which counts as offline.
		return (networkInfo != null) && networkInfo.isConnected();
	}
}

package com.jalrolio.sdk;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The device's last known location, newest among LocationManager's enabled providers.
 */
class JalrolioLocationService {
	private static final String TAG = "Jalrolio SDK / Location";
	private static JalrolioLocationService instance = null;
	private final LocationManager locationManager;
	/**
	 * Set by locationAvailable(); null when there is no location.
	 */
	private Location location = null;

	private JalrolioLocationService(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	protected static synchronized JalrolioLocationService getInstance(Context context) {
		if (instance == null) {
			instance = new JalrolioLocationService(context);
		}
		return instance;
	}

	/**
	 * Reads the last known location; false when there is none or the app may not read it.
	 */
	protected boolean locationAvailable() {
		location = null;
		try {
			for (String provider : locationManager.getProviders(true)) {
				Location last = locationManager.getLastKnownLocation(provider);
				if ((last != null) && ((location == null) || (last.getTime() > location.getTime()))) {
					location = last;
				}
			}
		} catch (SecurityException e) {
			JalrolioLog.w(TAG, "no permission to read the location");
		}
		return location != null;
	}

	protected double getLatitude() {
		return (location == null) ? JalrolioConstants.LOCATION_UNAVAILABLE : location.getLatitude();
	}

	protected double getLongitude() {
		return (location == null) ? JalrolioConstants.LOCATION_UNAVAILABLE : location.getLongitude();
	}
}

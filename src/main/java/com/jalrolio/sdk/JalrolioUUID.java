package com.jalrolio.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * The ids that tell visitors and devices apart.
 */
class JalrolioUUID {
	private static final String TAG = "Jalrolio SDK / UUID";

	/**
	 * A random UUID, made on the first call and kept in the SDK's SharedPreferences.
	 */
	protected static synchronized String getVisitorId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(JalrolioConstants.SHARED_PREFERENCES, Context.MODE_PRIVATE);
		String visitorId = prefs.getString(JalrolioConstants.Key.VISITOR_ID, null);
		if (visitorId == null) {
			visitorId = UUID.randomUUID().toString();
			prefs.edit().putString(JalrolioConstants.Key.VISITOR_ID, visitorId).commit();
		}
		return visitorId;
	}

	/**
	 * The MD5 hex of the device's ANDROID_ID, or null when the device has none.
	 */
	protected static String getAndroidId(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (androidId == null) {
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(androidId.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			JalrolioLog.e(TAG, "MD5 not available", e);
			return null;
		}
	}

	/**
	 * The parameter name under which getAndroidId's value is sent.
	 */
	protected static String getAndroidIdKey() {
		return JalrolioConstants.Key.MD5_ENCRYPTED_ANDROID_ID;
	}
}

/*
 * Provides static helpers for the debug, error, info, verbose, warn and assert levels, each in a
 * plain form and a form that takes a Throwable. Each helper checks isLoggable for its own level
 * first. It then copies the line to Jalrolio.logMessage before writing through android.util.Log,
 * and returns that call's result.
 */
package com.jalrolio.sdk;

/**
 * Mirrors android.util.Log but also copies each line to Jalrolio.logMessage. Both happen only when
 * isLoggable allows the tag at that level, so by default d and v write nothing. Otherwise 0 is
 * returned.
 */
class JalrolioLog {
	/**
	 * The copy passed to Jalrolio.logMessage has the form "tag: msg".
	 */
	public static int d(String tag, String msg) {
		if (android.util.Log.isLoggable(tag, android.util.Log.DEBUG)) {
			Jalrolio.logMessage(tag + ": " + msg);
			return android.util.Log.d(tag, msg);
		}
		return 0;
	}
	
	public static int d(String tag, String msg, Throwable tr) {
		if (android.util.Log.isLoggable(tag, android.util.Log.DEBUG)) {
			// The Throwable overloads append the stack trace text, giving "tag: msg: trace" in the
			// copy, while android.util.Log receives the Throwable itself.
			String sts = android.util.Log.getStackTraceString(tr);
			Jalrolio.logMessage(tag + ": " + msg + ": " + sts);
			return android.util.Log.d(tag, msg, tr);
		}
		return 0;
	}
	
	public static int e(String tag, String msg) {
		if (android.util.Log.isLoggable(tag, android.util.Log.ERROR)) {
			Jalrolio.logMessage(tag + ": " + msg);
			return android.util.Log.e(tag, msg);
		}
		return 0;
	}
	
	public static int e(String tag, String msg, Throwable tr) {
		if (android.util.Log.isLoggable(tag, android.util.Log.ERROR)) {
			String sts = android.util.Log.getStackTraceString(tr);
			Jalrolio.logMessage(tag + ": " + msg + ": " + sts);
			return android.util.Log.e(tag, msg, tr);
		}
		return 0;
	}
	
	public static int i(String tag, String msg) {
		if (android.util.Log.isLoggable(tag, android.util.Log.INFO)) {
			Jalrolio.logMessage(tag + ": " + msg);
			return android.util.Log.i(tag, msg);
		}
		return 0;
	}
	
	public static int i(String tag, String msg, Throwable tr) {
		if (android.util.Log.isLoggable(tag, android.util.Log.INFO)) {
			String sts = android.util.Log.getStackTraceString(tr);
			Jalrolio.logMessage(tag + ": " + msg + ": " + sts);
			return android.util.Log.i(tag, msg, tr);
		}
		return 0;
	}
	
	public static int v(String tag, String msg) {
		if (android.util.Log.isLoggable(tag, android.util.Log.VERBOSE)) {
			Jalrolio.logMessage(tag + ": " + msg);
			return android.util.Log.v(tag, msg);
		}
		return 0;
	}
	
	public static int v(String tag, String msg, Throwable tr) {
		if (android.util.Log.isLoggable(tag, android.util.Log.VERBOSE)) {
			String sts = android.util.Log.getStackTraceString(tr);
			Jalrolio.logMessage(tag + ": " + msg + ": " + sts);
			return android.util.Log.v(tag, msg, tr);
		}
		return 0;
	}
	
	public static int w(String tag, String msg) {
		if (android.util.Log.isLoggable(tag, android.util.Log.WARN)) {
			Jalrolio.logMessage(tag + ": " + msg);
			return android.util.Log.w(tag, msg);
		}
		return 0;
	}
	
	public static int w(String tag, String msg, Throwable tr) {
		if (android.util.Log.isLoggable(tag, android.util.Log.WARN)) {
			String sts = android.util.Log.getStackTraceString(tr);
			Jalrolio.logMessage(tag + ": " + msg + ": " + sts);
			return android.util.Log.w(tag, msg, tr);
		}
		return 0;
	}
	
	public static int wtf(String tag, String msg) {
		// wtf is gated on ASSERT, the highest level, so it is copied only when the tag is loggable
		// at ASSERT.
		if (android.util.Log.isLoggable(tag, android.util.Log.ASSERT)) {
			Jalrolio.logMessage(tag + ": " + msg);
			return android.util.Log.wtf(tag, msg);
		}
		return 0;
	}
	
	public static int wtf(String tag, String msg, Throwable tr) {
		if (android.util.Log.isLoggable(tag, android.util.Log.ASSERT)) {
			String sts = android.util.Log.getStackTraceString(tr);
			Jalrolio.logMessage(tag + ": " + msg + ": " + sts);
			return android.util.Log.wtf(tag, msg, tr);
		}
		return 0;
	}
}

package com.jalrolio.sdk;

/**
 * Thrown when the SDK cannot do what was asked, such as reaching the gateway.
 */
class JalrolioException extends Exception {
	protected JalrolioException(String tag, int code, String message) {
		super(tag + " (" + code + "): " + message);
	}
}

package com.jalrolio.sdk;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP calls to the gateway.
 */
class JalrolioServerUtilities {
	private static final String TAG = "Jalrolio SDK / Server";

	/**
	 * Sends a GET for the url.
	 * @return the HTTP status code of the answer
	 * @throws JalrolioException when the server can't be reached, so the url can be sent later
	 */
	protected static int get(String url) throws JalrolioException {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			return connection.getResponseCode();
		} catch (IOException e) {
			throw new JalrolioException(TAG, 101, "can't reach " + url + ": " + e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}

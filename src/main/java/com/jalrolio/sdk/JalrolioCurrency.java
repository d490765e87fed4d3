package com.jalrolio.sdk;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Converts an in-app purchase's cost to US dollars with the exchange rate service.
 */
class JalrolioCurrency {
	private static final String TAG = "Jalrolio SDK / Currency";

	/**
	 * Reads the currency code and the cost from the url's parameters (the in-app purchase layout
	 * of Jalrolio.CustomEvent.IN_APP_PURCHASE_TABLE) and asks the rate service for the US dollars
	 * of one unit of that currency.
	 * @return the cost in US dollars, or null when the url lacks the code or the cost, or the
	 * service gives no rate
	 */
	protected static String getConvertedCost(Context context, String url) {
		String code = null;
		String cost = null;
		List<NameValuePair> parameters = URLEncodedUtils.parse(url.substring(url.indexOf('?') + 1), StandardCharsets.UTF_8);
		for (NameValuePair nv : parameters) {
			if (nv.getName().equals(JalrolioConstants.Key.CUSTOM_EVENT_DIMENSION + 2)) {
				code = nv.getValue();
			} else if (nv.getName().equals(JalrolioConstants.Key.CUSTOM_EVENT_METRIC + 1)) {
				cost = nv.getValue();
			}
		}
		if ((code == null) || (cost == null)) {
			return null;
		}

		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(JalrolioConstants.EXCHANGE_RATE_URL + "currency="
					+ URLEncoder.encode(code, "UTF-8")).openConnection();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
			BigDecimal rate = new BigDecimal(reader.readLine().trim());
			return new BigDecimal(cost).multiply(rate).toPlainString();
		} catch (IOException | RuntimeException e) {
			JalrolioLog.w(TAG, "no exchange rate for " + code + ": " + e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}

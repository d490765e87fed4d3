package com.jalrolio.sdk;

import android.content.Context;

/**
 * The app's own id for its customer, kept in the SDK's SharedPreferences and sent as dv.cid.
 */
class JalrolioCustomerID {

	protected static String getId(Context context) {
		return context.getSharedPreferences(JalrolioConstants.SHARED_PREFERENCES, Context.MODE_PRIVATE)
				.getString(JalrolioConstants.Key.CUSTOMER_GAME_ID, null);
	}

	protected static void setId(Context context, String customerId) {
		context.getSharedPreferences(JalrolioConstants.SHARED_PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString(JalrolioConstants.Key.CUSTOMER_GAME_ID, customerId).commit();
	}
}

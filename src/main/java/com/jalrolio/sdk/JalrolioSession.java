package com.jalrolio.sdk;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The data of one session that every event of that session carries.
 */
class JalrolioSession {
	protected Context context;
	protected int datasetId;
	protected String gameUnifier;
	protected String visitorId;
	protected long startSessionTimestamp;
	protected String androidId;
	/**
	 * The app's versionName, or null when it has none.
	 */
	protected String gameVersion = null;

	protected JalrolioSession(Context context, int datasetId, String gameUnifier) {
		this.context = context;
		this.datasetId = datasetId;
		this.gameUnifier = gameUnifier;
		visitorId = JalrolioUUID.getVisitorId(context);
		androidId = JalrolioUUID.getAndroidId(context);
		startSessionTimestamp = System.currentTimeMillis();
		try {
			gameVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
	}
}

/*
 * Builds the key-value payload for a session-start event. It holds a page title plus device brand,
 * model, OS name and release, hardware, screen size in pixels and locale language. Game version,
 * Android id and bundled tracking data are added only when present. The map is the inherited
 * eventData, filled in place on each call.
 */
package com.jalrolio.sdk;

import android.util.DisplayMetrics;

import java.util.Map;

class JalrolioStartSessionEvent extends JalrolioEvent {
	
	protected String bundledApTrakData = null;
	
	protected JalrolioStartSessionEvent(JalrolioSession s) {
		super(START_SESSION_EVENT, s);
	}

	@Override
	protected Map<String, String> getEventData() {
		DisplayMetrics dm = session.context.getResources().getDisplayMetrics();
		// Example: a display 1080 pixels wide and 1920 high gives "1080x1920".
		String screenResolution = dm.widthPixels + "x" + dm.heightPixels; 
		String language = session.context.getResources().getConfiguration().locale.getLanguage();
		
		eventData.put("p.t", "Start Session");

		eventData.put("dv.br", android.os.Build.BRAND);
		eventData.put("dv.ml", android.os.Build.MODEL);
		eventData.put("dv.os", "Android");
		eventData.put("dv.ov", android.os.Build.VERSION.RELEASE);
		eventData.put("dv.ty", android.os.Build.HARDWARE);
		eventData.put("s.sr", screenResolution);
		eventData.put("dv.lang", language);

		if (session.gameVersion != null) {
			eventData.put("dv.gv", session.gameVersion);
		}
		
		if (session.androidId != null) {
			// The key for the Android id comes from JalrolioUUID rather than a fixed string.
			String key = JalrolioUUID.getAndroidIdKey();
			eventData.put(key, session.androidId);
		}
		
		if (bundledApTrakData != null) {
			eventData.put("dv.atb", bundledApTrakData);
		}
		
		return eventData;
	}
	
	public void setBundledApTrakData(String atbData) {
		bundledApTrakData = atbData;
	}
}

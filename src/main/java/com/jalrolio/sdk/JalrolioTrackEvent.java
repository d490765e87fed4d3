/*
 * Represents a tracked event that records its creation time. Once bundled tracking data is set,
 * getEventData returns a new map holding only that data under "dv.atb", in place of the event's
 * own data.
 */
package com.jalrolio.sdk;

import java.util.HashMap;
import java.util.Map;

class JalrolioTrackEvent extends JalrolioEvent {
	
	protected String bundledApTrakData = null;
	protected long eventTimestamp = 0;
	
	protected JalrolioTrackEvent(JalrolioSession s, Map<String, String> data) {
		super(TRACK_EVENT, s, data);
		eventTimestamp = System.currentTimeMillis();
	}

	@Override
	protected Map<String, String> getEventData() {
		Map<String, String> data = null;
		if (bundledApTrakData == null) {
			data = eventData;
		} else {
			data = new HashMap<String, String>();
			data.put("dv.atb", bundledApTrakData);
		}
		
		return data;
	}
	
	protected long getEventTimestamp() {
		return eventTimestamp;
	}
	
	public void setBundledApTrakData(String atbData) {
		bundledApTrakData = atbData;
	}
}

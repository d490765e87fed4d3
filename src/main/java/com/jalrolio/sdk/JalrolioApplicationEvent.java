package com.jalrolio.sdk;

import java.util.Map;

/**
 * An application event (custom events, push registration) that sends the data it is given.
 */
class JalrolioApplicationEvent extends JalrolioEvent {

	protected JalrolioApplicationEvent(JalrolioSession s, Map<String, String> data) {
		super(APPLICATION_EVENT, s, data);
	}

	@Override
	protected Map<String, String> getEventData() {
		return eventData;
	}
}

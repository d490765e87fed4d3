package com.jalrolio.sdk;

import java.util.Map;

/**
 * A timer event: START_, STOP_, PAUSE_, RESUME_ or SINCE_GAME_STARTED_TIMER_EVENT.
 * Only stop and since-game-started events are sent, once the thread has set their duration.
 */
class JalrolioTimerEvent extends JalrolioEvent {
	protected String tag;
	/**
	 * System.currentTimeMillis() when the event is made, the clock of the stored timers.
	 */
	protected long time;

	protected JalrolioTimerEvent(int eventType, JalrolioSession session, String tag) {
		super(eventType, session);
		this.tag = tag;
		time = System.currentTimeMillis();
	}

	/**
	 * @param duration the timer's duration in seconds
	 */
	protected void setEventData(long duration) {
		eventData.put(JalrolioConstants.Key.TIMER_TAG, tag);
		eventData.put(JalrolioConstants.Key.TIMER_DURATION, String.valueOf(duration));
	}

	@Override
	protected Map<String, String> getEventData() {
		return eventData;
	}
}

package com.jalrolio.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * The JalrolioEvent class includes information and methods pertinent to all 
 * analytics events.
 * 
 * @see JalrolioDBInterface
 */
abstract class JalrolioEvent {
	protected static final String TAG = "Jalrolio SDK / Event";
	protected JalrolioSession session;
	/**
	 * The constructor copies the caller's map, so later changes to the original do not reach this
	 * event.
	 */
	protected Map<String, String> eventData;
	
	/////Used for eventType constants
	protected static final int START_SESSION_EVENT = 0;
	protected static final int RESTART_SESSION_EVENT = 1;
	protected static final int APPLICATION_EVENT = 2;
	protected static final int END_SESSION_EVENT = 3;
	protected static final int START_TIMER_EVENT = 4;
	protected static final int STOP_TIMER_EVENT = 5;
	protected static final int PAUSE_TIMER_EVENT = 6;
	protected static final int RESUME_TIMER_EVENT = 7;
	protected static final int SINCE_GAME_STARTED_TIMER_EVENT = 8;
	protected static final int TRACK_EVENT = 9;

	/////Stores the type of this event
	protected int eventType;
	
	/**
	 * Super constructor for the JalrolioEvent class.
	 * @param eventType the type of the event
	 * @param session the session the event belongs to
	 */
	protected JalrolioEvent(int eventType, JalrolioSession session) {
		this(eventType, session, null);
	}
	
	/**
	 * Super constructor for the JalrolioEvent class.
	 * @param eventType the type of the event
	 * @param session the session the event belongs to
	 * @param eventData the initial event data, copied if not null
	 */
	protected JalrolioEvent(int eventType, JalrolioSession session, Map<String, String> eventData) {
		this.eventType = eventType;

		this.session = session;
		
		// A null argument gives an empty map, so subclasses can put entries without a null check.
		if (eventData == null) {
			this.eventData = new HashMap<String, String>();
		} else {
			this.eventData = new HashMap<String, String>(eventData);
		}
	}
	
	public int getGamesetId() {
		// These getters read fields of session, so session must not be null.
		return session.datasetId;
	}
	
	public String getGameUnifier() {
		return session.gameUnifier;
	}
	
	public String getVisitorId() {
		return session.visitorId;
	}
	
	public long getStartSessionTime() {
		return session.startSessionTimestamp;
	}
	
	public String getAndroidId() {
		return session.androidId;
	}
	
	/**
	 * Subclasses add their fields to eventData and return that map.
	 */
	protected abstract Map<String, String> getEventData();
}

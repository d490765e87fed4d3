package com.jalrolio.sdk;

import java.util.Map;

/**
 * This class is used to store information and create a "end session" event.
 * 
 * @see JalrolioEvent
 *
 */
class JalrolioEndSessionEvent extends JalrolioEvent {
	/**
	 * Stays null unless set. When set, it is sent under dv.atb in the event data.
	 */
	protected String bundledApTrakData = null;
	
	/**
	 * Creates a new end session event using the JalrolioSession class 
	 * reference in order to obtain certain information.
	 * @param session - the JalrolioSession used for getting data such as
	 * the gameset ID
	 */
	protected JalrolioEndSessionEvent(JalrolioSession session) {
		super(END_SESSION_EVENT, session);
	}

	@Override
	protected Map<String,String> getEventData() {
		// These puts write into the shared eventData map on every call. Setting the bundle back to
		// null does not remove an earlier dv.atb entry.
		eventData.put("p.t", "End Session");
		eventData.put("dv.es", "1");
		if (bundledApTrakData != null) {
			eventData.put("dv.atb", bundledApTrakData);
		}
		return eventData;
	}
	
	/**
	 * Setter method for including apTrak data into the end session event.
	 * @param bundledApTrakData the apTrak bundle data
	 */
	public void setBundledApTrakData(String bundledApTrakData) {
		this.bundledApTrakData = bundledApTrakData;
	}

}

package com.jalrolio.sdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The public entry of the SDK. Start a session first; each call that queues an event returns
 * true, or false and queues nothing: before startSession, once the gateway has refused the
 * dataset (HTTP 400) or the unifier (HTTP 418), or for a refused argument.
 */
public class Jalrolio {
	private static final String TAG = "Jalrolio SDK";

	private static JalrolioSession session = null;
	private static JalrolioThread thread = null;
	private static boolean allowPopupInApp = false;
	private static LogListener logListener = null;

	/**
	 * Receives each line that the SDK logs.
	 */
	public interface LogListener {
		void onLogMessage(String message);
	}

	/**
	 * The tables of customEvent.
	 */
	public enum CustomEvent {
		/**
		 * An in-app purchase: dimension 1 (dimensions[0]) names the item, dimension 2
		 * (dimensions[1]) holds the ISO 4217 currency code, metric 1 (metrics[0]) holds the cost in
		 * that currency. The SDK adds metric 4, the cost in US dollars.
		 */
		IN_APP_PURCHASE_TABLE("in_app_purchase");

		private final String table;

		CustomEvent(String table) {
			this.table = table;
		}

		/**
		 * @return the table's name as sent to the gateway
		 */
		public String valueOf() {
			return table;
		}
	}

	/**
	 * Starts a session and, on the first call, the SDK's thread.
	 * @param context the app's context
	 * @param datasetId the game's dataset
	 * @param gameUnifier the dataset's unifier
	 * @param permissions bits: 7 (all three low bits) child safe, no location is sent; 2 no IP
	 * tracking, dv.child=1 is sent; 8 the location may be sent
	 */
	public static boolean startSession(Context context, int datasetId, String gameUnifier, int permissions) {
		if ((context == null) || !validGame()) {
			return false;
		}
		context = context.getApplicationContext();
		String senderId = JalrolioGCMUtilities.getSenderId(context);
		JalrolioGCMUtilities.validGCMConfiguration = (senderId != null) && !senderId.isEmpty();
		try {
			thread = JalrolioThread.getInstance(context, datasetId, permissions);
		} catch (JalrolioException e) {
			JalrolioLog.e(TAG, "can't start the SDK thread", e);
			return false;
		}
		session = new JalrolioSession(context, datasetId, gameUnifier);
		return queue(new JalrolioStartSessionEvent(session),
				new JalrolioTimerEvent(JalrolioEvent.RESUME_TIMER_EVENT, session, null));
	}

	/**
	 * Ends the session: sends the time played since the first session and pauses the timers.
	 */
	public static boolean endSession() {
		return queue(new JalrolioTimerEvent(JalrolioEvent.SINCE_GAME_STARTED_TIMER_EVENT, session,
						JalrolioConstants.INITIAL_SESSION_START_TIME),
				new JalrolioTimerEvent(JalrolioEvent.PAUSE_TIMER_EVENT, session, null),
				new JalrolioEndSessionEvent(session));
	}

	/**
	 * Sends a row of the table: dimensions and metrics are numbered from 1 in their order.
	 */
	public static boolean customEvent(CustomEvent table, String[] dimensions, double[] metrics) {
		if ((table == null) || (dimensions == null) || (metrics == null)) {
			return false;
		}
		Map<String, String> data = new HashMap<String, String>();
		data.put(JalrolioConstants.Key.CUSTOM_EVENT_TABLE, table.valueOf());
		for (int i = 0; i < dimensions.length; i++) {
			data.put(JalrolioConstants.Key.CUSTOM_EVENT_DIMENSION + (i + 1), dimensions[i]);
		}
		for (int i = 0; i < metrics.length; i++) {
			data.put(JalrolioConstants.Key.CUSTOM_EVENT_METRIC + (i + 1), String.valueOf(metrics[i]));
		}
		return queueApplicationEvent(data);
	}

	/**
	 * Starts, or starts again, the timer of the tag. Timers pause between sessions.
	 */
	public static boolean startTimer(String tag) {
		return validTimerTag(tag) && queue(new JalrolioTimerEvent(JalrolioEvent.START_TIMER_EVENT, session, tag));
	}

	/**
	 * Stops the timer of the tag and sends its duration in seconds. Nothing is sent for a tag
	 * that was not started.
	 */
	public static boolean stopTimer(String tag) {
		return validTimerTag(tag) && queue(new JalrolioTimerEvent(JalrolioEvent.STOP_TIMER_EVENT, session, tag));
	}

	/**
	 * Records an ApTrak event: the SDK sends them in bundles of MAX_AP_TRAK_EVENTS, and sends those
	 * still waiting with the next session's start or end.
	 * @param z left out when null
	 * @param w left out when null
	 */
	public static boolean trackEvent(String name, String location, double x, double y, Double z, Double w) {
		if ((name == null) || (location == null)) {
			return false;
		}
		Map<String, String> data = new HashMap<String, String>();
		data.put(JalrolioConstants.Key.TRAK_EVENT_DIMENSION, name);
		data.put(JalrolioConstants.Key.TRAK_LOCATION_DIMENSION, location);
		data.put(JalrolioConstants.Key.TRAK_X_POS_DIMENSION, String.valueOf(x));
		data.put(JalrolioConstants.Key.TRAK_Y_POS_DIMENSION, String.valueOf(y));
		if (z != null) {
			data.put(JalrolioConstants.Key.TRAK_Z_POS_DIMENSION, String.valueOf(z));
		}
		if (w != null) {
			data.put(JalrolioConstants.Key.TRAK_W_POS_DIMENSION, String.valueOf(w));
		}
		return queue(new JalrolioTrackEvent(session, data));
	}

	/**
	 * Sets the app's own id for its customer, sent with every later event.
	 */
	public static void setCustomerId(Context context, String customerId) {
		JalrolioCustomerID.setId(context, customerId);
	}

	/**
	 * In test mode events go to the development gateway.
	 */
	public static void setTestMode(boolean testMode) {
		JalrolioThread.alternateGateway = testMode ? JalrolioConstants.DEV_GATEWAY : null;
	}

	/**
	 * Whether push alerts may show while the app is in the foreground.
	 */
	public static void setAllowPopupInAppPermission(boolean allow) {
		allowPopupInApp = allow;
	}

	public static boolean getAllowPopupInAppPermission() {
		return allowPopupInApp;
	}

	public static void setLogListener(LogListener listener) {
		logListener = listener;
	}

	/**
	 * Hands a line that the SDK logs to the log listener.
	 */
	static void logMessage(String message) {
		LogListener listener = logListener;
		if (listener != null) {
			listener.onLogMessage(message);
		}
	}

	/**
	 * Queues an application event of the current session with the data.
	 */
	static boolean queueApplicationEvent(Map<String, String> data) {
		return queue(new JalrolioApplicationEvent(session, data));
	}

	private static boolean queue(JalrolioEvent... events) {
		if ((thread == null) || !validGame()) {
			return false;
		}
		// The thread replaces its queue under its own lock when it puts an event back at the head.
		synchronized (thread) {
			for (JalrolioEvent ev : events) {
				if (!thread.queue.offer(ev)) {
					return false;
				}
			}
		}
		return true;
	}

	private static boolean validGame() {
		return JalrolioThread.validGameDataset && JalrolioThread.validGameUnifier;
	}

	private static boolean validTimerTag(String tag) {
		return (tag != null) && !tag.isEmpty() && !tag.startsWith(JalrolioConstants.PREDEFINED_TIMER_EVENT);
	}
}

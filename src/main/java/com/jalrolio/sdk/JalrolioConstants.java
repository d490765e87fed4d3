/*
 * Holds the SDK's shared string and number constants: the settings name, gateway and lookup
 * addresses, result codes, predefined timer event names, and the Intent extra names for push
 * alerts. The inner Key class gathers the short parameter names, and the inner Value class gathers
 * fixed parameter values. Everything is static final, so other classes in the package read the
 * values directly and share no changing state.
 */
package com.jalrolio.sdk;

final class JalrolioConstants {
	/**
	 * The value is the same string as the package name.
	 */
	protected static final String SHARED_PREFERENCES = "com.jalrolio.sdk";
	
	private static final String LIBRARY_VERSION = "1.4.0-android";
	private static final String OPERATING_SYSTEM = "Android";
	
	// Gateway endpoints for sending events
	protected static final String GATEWAY = "https://gw.metrics-gateway.example/gw?";
	/**
	 * Both gateway strings end in "?", so a caller can append query parameters to them directly,
	 * as with EXCHANGE_RATE_URL.
	 */
	protected static final String DEV_GATEWAY = "http://dev.metrics-gateway.example:81/gw?";
	
	
	// External IP lookup URL
	protected static final String EXT_IP_URL = "http://work.metrics-gateway.example/ip.php";
	
	// Exchange Rate URL
	protected static final String EXCHANGE_RATE_URL = "http://work.metrics-gateway.example/rates.php?";
	
	// Latitude/longitude value used when no location is available
	protected static final double LOCATION_UNAVAILABLE = 999;
	
	/**
	 * These two values match SQLite's primary result codes, where 0 means success and 1 means a
	 * generic error.
	 */
	protected static final int SQLITE_OK = 0;

	protected static final int SQLITE_ERROR = 1;

	/* What to stick at the beginning of all the timer
	 * events automatically sent and timed by the library
	 */
	protected static final String PREDEFINED_TIMER_EVENT = "Jalrolio_Predefined_Timer_Event: ";
	/**
	 * The full string is "Jalrolio_Predefined_Timer_Event: Initial Session Start Time", so it
	 * shares the prefix of every predefined timer event.
	 */
	protected static final String INITIAL_SESSION_START_TIME = PREDEFINED_TIMER_EVENT + "Initial Session Start Time";
	/**
	 * This shares the PREDEFINED_TIMER_EVENT prefix too, so one startsWith check on that prefix
	 * matches both this name and INITIAL_SESSION_START_TIME.
	 */
	protected static final String FIRST_IN_APP_PURCHASE = PREDEFINED_TIMER_EVENT + "First In-App Purchase";
	
	/**
	 * An inner class, but it holds only compile-time constants, so members are reached as
	 * JalrolioConstants.Key.NAME without an instance.
	 */
	class Key {
		/**
		 * These are short parameter names, and several share a dotted prefix such as "dv." or
		 * "pv.cu.". Keep each value unchanged, because a name only has meaning where the same
		 * string is read back.
		 */
		protected static final String VISITOR_ID = "v.i";
		protected static final String GAME_IP_ADDRESS = "dv.ip";
		protected static final String INITIAL_SESSION_TIME = "v.fs";
		protected static final String LAST_SESSION_LAST_TIME = "v.ll";
		protected static final String LAST_REQUEST_TIME = "v.cl";
		protected static final String START_SESSION_TIME = "s.s";
		protected static final String END_SESSION = "dv.es";
		protected static final String SESSION_REQUEST_COUNT = "s.sc";
		protected static final String SCREEN_RESOLUTION = "s.sr";
		protected static final String PAGE_NAME = "p.t";
		protected static final String PAGE_VIEW_ATTRIBUTE = "pv.p.a_";
		protected static final String PAGE_VIEW = "pv.p.a_";
		protected static final String TRANSACTION = "p.t";
		protected static final String NAME = "name";
		protected static final String EMAIL = "email";
		protected static final String REG_ID = "regId";
		protected static final String DEVICE_LANGUAGE = "dv.lang";
		protected static final String OPERATING_SYSTEM = "dv.os";
		protected static final String HARDWARE_TYPE = "dv.ty";
		protected static final String ANDROID_ID = "dv.aid";
		protected static final String MD5_ENCRYPTED_ANDROID_ID = "dv.maid";
		protected static final String MODEL = "dv.ml";
		protected static final String BRAND = "dv.br";
		protected static final String BUILD_VERSION = "dv.ov";
		protected static final String FIRST_TIME = "dv.first";
		protected static final String CHILD_SAFE = "dv.child";
		protected static final String LATITUDE = "dv.la";
		protected static final String LONGITUDE = "dv.ln";
		protected static final String GAME_VERSION = "dv.gv";
		
		protected static final String CUSTOM_EVENT_TABLE = "pv.cu.t";
		protected static final String CUSTOMER_GAME_ID = "dv.cid";
		protected static final String GAME_DATASET = "g.d";
		protected static final String GAME_TIME = "g.t";
		protected static final String GAME_RETURN = "g.r";
		protected static final String GAME_LIBRARY_VERSION = "g.i";
		protected static final String PUSH_NOTIFICATION = "dv.pn";
		protected static final String TIMER_TAG = "dv.tt";
		protected static final String TIMER_DURATION = "dv.td";
		protected static final String CLEAR_NOTIFICATION = "dv.cn";
		protected static final String CLEAR_NOTIFICATION_ACTION = "dv.cn.a";
		protected static final String CLEAR_NOTIFICATION_WHERE = "dv.cn.w";
		protected static final String CLEAR_NOTIFICATION_MESSAGE = "dv.cn.m";
		
		// Ap-trak event keys
		protected static final String TRAK_EVENT = "E";
		/**
		 * Each single-letter key except TRAK_TIME has a matching "_DIMENSION" key below, in the
		 * order event, location, then X, Y, Z, W.
		 */
		protected static final String TRAK_LOCATION = "L";
		protected static final String TRAK_TIME = "T";
		protected static final String TRAK_X_POS = "X";
		protected static final String TRAK_Y_POS = "Y";
		protected static final String TRAK_Z_POS = "Z";
		protected static final String TRAK_W_POS = "W";
		
		// Ap-trak event dimension keys that do not change
		protected static final String TRAK_EVENT_DIMENSION = "pv.cu.d_1";
		/**
		 * Each key in this series is CUSTOM_EVENT_DIMENSION with an index appended, so this one is
		 * "pv.cu.d_" + "2" and the series runs from d_1 to d_6.
		 */
		protected static final String TRAK_LOCATION_DIMENSION = "pv.cu.d_2";
		protected static final String TRAK_X_POS_DIMENSION = "pv.cu.d_3";
		protected static final String TRAK_Y_POS_DIMENSION = "pv.cu.d_4";
		protected static final String TRAK_Z_POS_DIMENSION = "pv.cu.d_5";
		protected static final String TRAK_W_POS_DIMENSION = "pv.cu.d_6";
		
		protected static final String AP_TRAK_BUNDLE = "dv.atb";
		
		// Custom events lists
		protected static final String CUSTOM_EVENT_DIMENSION = "pv.cu.d_";
		/**
		 * Like CUSTOM_EVENT_DIMENSION, this ends with an underscore so that an index can follow,
		 * in the way the TRAK dimension keys add 1 to 6.
		 */
		protected static final String CUSTOM_EVENT_METRIC = "pv.cu.m_";
		protected static final String CUSTOM_EVENT_KEY = "pv.cu.k";
	}
	
	/**
	 * Like Key, this is an inner class that holds only compile-time constants, so it is used as
	 * JalrolioConstants.Value.NAME.
	 */
	class Value {
		protected static final String START_SESSION = "Start Session";
		protected static final String END_SESSION = "End Session";
		/**
		 * These two values repeat the private outer constants, which other classes cannot reach,
		 * so other classes read them through this class.
		 */
		protected static final String OPERATING_SYSTEM = "Android";
		protected static final String LIBRARY_VERSION = "1.4.0-android";
	}

	////PUSH////

	// Constants that relate to android broadcast intents			
	protected static final String EXTRA_ALERT_LAUNCH_PKG_NAME = "com.jalrolio.sdk.ALERT_LAUNCH_PKG_NAME";
	/**
	 * Each EXTRA_ name starts with the package name. Android Intent extras are keyed by string, so
	 * the prefix keeps them apart from extras set by other code.
	 */
	protected static final String EXTRA_ALERT_DIALOG_ICON = "com.jalrolio.sdk.ALERT_DIALOG_ICON";
	
	protected static final String EXTRA_ALERT_VIEW_BUTTON_TEXT = "com.jalrolio.sdk.ALERT_VIEWBUTTON_TEXT";
	/**
	 * This is a plain phrase and not a package-prefixed extra name like the constants around it.
	 */
	protected static final String ALLOW_POPUPS_IN_APPLICATION = "Allow popups in application";
	protected static final String EXTRA_ALERT_TITLE_TEXT = "com.jalrolio.sdk.ALERT_TITLE_TEXT";
	protected static final String EXTRA_ALERT_MESSAGE_TEXT = "com.jalrolio.sdk.ALERT_MESSAGE_TEXT";
	protected static final String EXTRA_ALERT_CLOSE_BUTTON_TEXT = "com.jalrolio.sdk.ALERT_CLOSE_BUTTON_TEXT";
	
	// HTTP status code 418
	protected static final int HTTP_SC_IM_A_TEAPOT = 418; 
	
	// Number of different events that can be recorded
	protected static final int MAX_AP_TRAK_EVENTS = 10;
	// Logging noise
	protected static final boolean LOG_DEBUG = false;
	/**
	 * Both flags are compile-time constant false, so javac can drop any block guarded by them.
	 */
	protected static final boolean LOG_ERROR = false;
}

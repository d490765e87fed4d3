package com.jalrolio.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Map;

/**
 * The interface for retrieving or modifying data stored in the Jalrolio SDK database.
 * <p>
 * JalrolioDBInterface simplifies the handling of SQL statements and gives the SDK
 * a clean, object-oriented way of dealing with data-related tasks. This class
 * contains several methods for querying, modifying, and deleting information in the
 * database.
 * <p>
 * There are several methods in this class that use the <code>Cursor</code> object for
 * retrieving data, mainly because of the ability to traverse a series of query results
 * by using a while-loop on the <code>moveToNext()</code> method.
 */
class JalrolioDBInterface {
    /**
     * Holders for query results: each select method writes some of the fields below and the
     * getters return them. A select that finds no row leaves its fields at their earlier values.
     */
    private static final String TAG = "Jalrolio SDK / DBInterface";

    /**
     * Written only by selectUrl(), from the urls row with the lowest _id.
     */
    private int id;
    private String url;
    private int session;
    /**
     * Written by selectLowestUrlSessionFromJoin(). It is 0 when no session number is present in both
     * tables.
     */
    private int lowestUrlSession;
    /**
     * Written by selectLastSessionIdFromSessions() with the smallest lastSessionID.
     */
    private int lowestSession;
    /**
     * sessionCount and packetCount are written by selectCountFromSessionsAndUrls(). They are row
     * counts of the sessions and urls tables.
     */
    private int sessionCount;
    private int packetCount;
    /**
     * These three are written together by selectNextSessionData() from the row with the largest
     * lastSessionID.
     */
    private int lastSessionID;
    private long lastSessionLastTS;
    private long initialSessionTS;
    /**
     * Each selectAll call replaces these references. This class never closes these cursors, so
     * whoever takes them from the getters closes them.
     */
    private Cursor urlsCursor = null;
    private Cursor tracksCursor = null;
    /**
     * Rounded to seconds only when exactly one timer matched the tag. On any other result it keeps
     * whatever was last written to it.
     */
    private long eventDuration;
    /**
     * Values stored in timers.running. updateTimersForResume() counts paused rows with the literal
     * '0', so TIMER_PAUSED has to stay 0.
     */
    private static final int TIMER_PAUSED = 0;
    private static final int TIMER_RUNNING = 1;

    
	/**
	 * The database version passed in is fixed by the outer constructor. onUpgrade runs only when
	 * that number is raised.
	 */
	class DatabaseOpenHelper extends SQLiteOpenHelper {
		private static final String TAG = "Jalrolio SDK / DatabaseOpenHelper";

		private String name = null;
		
	    private int version;
	    
		private String tableName;
		
	    /**
	     * lastSessionID is the primary key and callers supply it explicitly. A replace() with an
	     * existing ID therefore overwrites that session's row instead of adding one.
	     */
	    private static final String CREATE_SESSIONS_TABLE_SQL_STATEMENT = 
	    		"CREATE TABLE IF NOT EXISTS sessions (" +
	    				"lastSessionID INTEGER PRIMARY KEY AUTOINCREMENT, " + 
	    				"lastSessionLastTS TIMESTAMP, " + 
	    				"initialSessionTS TIMESTAMP, " + 
	    				"time TIMESTAMP DEFAULT CURRENT_TIMESTAMP" + 
	    				")";
	    
	    private static final String CREATE_URLS_TABLE_SQL_STATEMENT = 
	    		"CREATE TABLE IF NOT EXISTS urls (" + 
	    				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " + 
	    				"url TEXT NOT NULL, " + 
	    				"time TIMESTAMP DEFAULT CURRENT_TIMESTAMP, " + 
	    				"session INTEGER"  
	    				+ ")";
	    
	    /**
	     * UNIQUE(tag) allows at most one timer per tag. It is also why replace() in
	     * insertOrReplaceTimers() overwrites an earlier timer with the same tag.
	     */
	    private static final String CREATE_TIMERS_TABLE_SQL_STATEMENT = 
	    		"CREATE TABLE IF NOT EXISTS timers (" + 
	    				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " + 
	    				"tag TEXT NOT NULL, " + 
	    				"startTS TIMESTAMP, " +
	    				"duration INTEGER, " +
	    				"running INTEGER, " +
	    				"UNIQUE(tag)" + 
	    				")";
	    
	    /**
	     * UNIQUE(eventTime) rejects a second track with the same timestamp, and insertTracks()
	     * then returns 1. eventName, location, xPos and yPos must be non-null.
	     */
	    private static final String CREATE_TRACKS_TABLE_SQL_STATEMENT = 
	    		"CREATE TABLE IF NOT EXISTS tracks (" +
	    				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
	    				"session INTEGER, " +
	    				"eventName TEXT NOT NULL, " +
	    				"location TEXT NOT NULL, " +
	    				"xPos TEXT NOT NULL, " + 
	    				"yPos TEXT NOT NULL, " +
	    				"zPos TEXT, " +
	    				"wPos TEXT, " + 
	    				"eventTime TIMESTAMP, " +
	    				"UNIQUE(eventTime)" +
	    				")";

	    private static final String DROP_SESSIONS_TABLE_SQL_STATEMENT = 
	    		"DROP TABLE IF EXISTS sessions";
	    
	    private static final String DROP_URLS_TABLE_SQL_STATEMENT = 
	    		"DROP TABLE IF EXISTS urls";
	    
	    private static final String DROP_TIMERS_TABLE_SQL_STATEMENT = 
	    		"DROP TABLE IF EXISTS timers";
	    
	    private static final String DROP_TRACKS_TABLE_SQL_STATEMENT = 
	    		"DROP TABLE IF EXISTS tracks";
	    
	    /**
	     * The constructor for the database open helper class takes a <code>Context</code> object
	     * for use by the <code>SQLiteOpenHelper</code> super class.
	     * @param context	the <code>Context</code> object
	     * @param name		the name of the database
	     * @param version	the version number of the database
	     */
	    public DatabaseOpenHelper(Context context, String name, int version) {
	      // A null cursor factory gives the default SQLite cursors.
	      super(context, name, null, version);
	      this.name = name;
	      this.version = version;
	    }
	      
	    /**
	     * The method responsible for creating the four tables used by the 
	     * SDK system (urls, sessions, timers, and tracks).
	     *
	     * @param db the <code>SQLiteDatabase</code> object to be created
	     */
	    @Override
	    public void onCreate(SQLiteDatabase db) {
	      // IF NOT EXISTS lets these statements run against a file that already has the tables. If
	      // one statement throws, the later ones are skipped and the error is swallowed.
	      try {
	        tableName = "urls";
	        db.execSQL(CREATE_URLS_TABLE_SQL_STATEMENT);
	        tableName = "sessions";
	        db.execSQL(CREATE_SESSIONS_TABLE_SQL_STATEMENT);
	        tableName = "timers";
	        db.execSQL(CREATE_TIMERS_TABLE_SQL_STATEMENT);
	        tableName = "tracks";
	        db.execSQL(CREATE_TRACKS_TABLE_SQL_STATEMENT);
	      }
	      catch(SQLException ex) {
	      }
	    }
	      
	    /**
	     * Drops the urls, sessions, and timers tables and creates them again.
	     *
	     * @param db              The database.
	     * @param oldVersion      The old database version.
	     * @param newVersion      The new database version.
	     */
	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	      // An upgrade discards every stored session, url and timer. The tracks table is not
	      // dropped here.
	      try {
	        tableName = "urls";
	        db.execSQL(DROP_URLS_TABLE_SQL_STATEMENT);
	        tableName = "sessions";
	        db.execSQL(DROP_SESSIONS_TABLE_SQL_STATEMENT);
	        tableName = "timers";
	        db.execSQL(DROP_TIMERS_TABLE_SQL_STATEMENT);
	      }
	      catch(SQLException ex) {
	      }
	      // Runs after the drops, even when a drop threw, so the tables are rebuilt empty.
	      onCreate(db);
	    }
	}
    
    /**
     * Null until open() succeeds and again after close(). Every query method dereferences it, so
     * calling one first throws NullPointerException.
     */
    private SQLiteDatabase db = null;
    private DatabaseOpenHelper dbOpenHelper = null;
    private String dbName = null;
    /**
     * The constructor. Creates the open helper for the database with the given name.
     *
     * @param context	the <code>Context</code> object
     * @param dbNameIn the Jalrolio Database filename
     */
    public JalrolioDBInterface(Context context, String dbNameIn) {
		// Always version 1. Raising it triggers onUpgrade, which wipes the stored data.
		dbOpenHelper = new DatabaseOpenHelper(context, dbNameIn, 1);
		dbName = dbNameIn;

    }

    /**
     * Attempts to open the database. If the database does not exist this will 
     * create the database and prepare it for writing.
     *
     * @return 0 if the database was opened. 1 if getWritableDatabase() was 
     * not successful.
     */
    public int open() {
    	int status = 0;
    	try {
    		//If the database is already open somehow, close and reopen it.
    		if (db != null) {
    			db.close();
    			db = null;
    		}
    		// On the first open of a new file, SQLiteOpenHelper calls onCreate before returning.
    		db = dbOpenHelper.getWritableDatabase();
    	} catch(SQLException e) {
    		status = 1;
    	}
    	return status;
    }
    
    /**
     * Closes the database.
     */
    public void close() {
    	if (db != null) {
    		db.close();
    		db = null;
    	}
    }
    
    /**
     * Removes the row with the chosen id from the urls table.
     *
     * @param id the ID of the row
     * @return 0 if the row was deleted successfully. 1 if an error occurred.
     */
    public int deleteFromUrls(int id) {
    	int status = 1;
    	String tableName = "urls";
    	String whereClause = "_id=?";
    	String whereArgs[] = { String.valueOf(id) };
		// delete() returns the number of rows removed. Zero means no row had that id and is
		// reported as 1.
		if (db.delete(tableName, whereClause, whereArgs) != 0) {
			status = 0;
		}
		return status;
    }
    
    /**
     * Removes the row with the chosen last session id from the sessions table.
     *
     * @param sessionID the last session ID
     * @return 0 if the row was deleted successfully. 1 if an error occurred.
     */
    public int deleteLastSessionIdFromSessions(int sessionID) {
    	int status = 1;
    	String tableName = "sessions";
    	String whereClause = "lastSessionID=?";
    	String whereArgs[] = { String.valueOf(sessionID) };
		// Zero rows removed means no session with that ID, reported as 1.
		if (db.delete(tableName, whereClause, whereArgs) != 0) {
			status = 0;
		}
		return status;
    }
    
    /**
     * Inserts the last session id along with the last session timestamp
     * and the initial session timestamp into the sessions table.
     *
     * @param sessionID		the last session's ID
     * @param lastSessionTS	the last session's last timestamp
     * @param initialSessionTS	the initial session's timestamp
     * @return 0 if the insert command was successful. 1 if an error 
     * occurred during the insert command.
     */
    public int insertOrReplaceSessions(int sessionID, long lastSessionTS, long 
    		initialSessionTS) {
    	int status = 1;
    	String tableName = "sessions";
    	String nullColumnHack = null;
    	ContentValues initialValues = new ContentValues();
    	initialValues.put("lastSessionID", sessionID);
    	initialValues.put("lastSessionLastTS", lastSessionTS);
    	initialValues.put("initialSessionTS", initialSessionTS);
    	// replace() is INSERT OR REPLACE and returns -1 on failure. The replaced row is deleted
    	// and reinserted, so its time column takes CURRENT_TIMESTAMP again.
    	long rowInserted = db.replace(tableName, nullColumnHack, 
    			initialValues);
    	String insertOrReplaceStatement = String.format(
    			"INSERT or REPLACE INTO sessions (lastSessionID, " +
    			"lastSessionLastTS, initialSessionTS) VALUES (%d, %d, %d)", 
    			sessionID, lastSessionTS, initialSessionTS);
		if (rowInserted != -1) {
			status = 0;
		}
		return status;
    }
    
    /**
     * Inserts a new URL and the session ID into the urls table.
     *
     * @param url	the URL recorded
     * @param session the session ID of this URL
     * @return 0 if the insert command was successful. 1 if an error 
     * occurred during the insert command.
     */
    public int insertUrls(String url, int session) {
    	int status = 1;
    	String tableName = "urls";
    	String nullColumnHack = null;
		ContentValues initialValues = new ContentValues();
		initialValues.put("url", url);
		initialValues.put("session", session);
    	// insert() returns -1 on failure. A null url breaks the NOT NULL constraint and lands
    	// here.
    	long rowInserted = db.insert(tableName, nullColumnHack, 
    			initialValues);
    	String insertStatement = String.format("INSERT INTO urls " +
    			"(url, session) VALUES ('%s', %d)", 
    			url, session);
		if (rowInserted != -1) {
			status = 0;
		}
		return status;
    }
    
    /**
     * Updates the last session's timestamp in the session table. Notice that
     * the session number is used as a search parameter in linking to the
     * correct session and NOT the row. Depends on the session number being
     * unique.
     *
     * @param lastRequestTimestamp	the timestamp of the last request to the server
     * @param sessionID	the session ID used to specify which session to update
     * @return 0 if the update was successful. 1 if an error
     * occurred during the update operation.
     */
    public int updateSessions(long lastRequestTimestamp, int sessionID) {
    	int status = 1;
    	String tableName = "sessions";
    	ContentValues newValues = new ContentValues();
    	newValues.put("lastSessionLastTS", lastRequestTimestamp);
    	String whereClause = "lastSessionID = ?";
    	String[] whereArgs = new String[] { String.valueOf(sessionID) };
    	// lastSessionID is the primary key, so at most one row changes. Zero means the session
    	// does not exist and is reported as 1.
    	int rowUpdated = db.update(tableName, newValues, whereClause, whereArgs);
    	String updateStatement = String.format("UPDATE sessions SET " +
    			"lastSessionLastTS = %d WHERE lastSessionID = %d", 
    			lastRequestTimestamp, sessionID);
    	if (rowUpdated != 0) {
			status = 0;
		}
    	return status;
    }
    
    /**
     * Retrieves the last session ID, last timestamp, and the initial session
     * timestamp of the session with the highest ID from the sessions table.
     *
     * @return 0 if a row was found. 1 otherwise.
     */
    public int selectNextSessionData() {
    	int status = 1;
        String tableName = "sessions";
        String columns[] = {"lastSessionID", 
        					"lastSessionLastTS", 
        					"initialSessionTS"};
        String selection = null;
        String selectionArgs[] = null;
        String groupBy = null;
        String having = null;
        // Descending order with limit 1 picks the largest lastSessionID. An empty table returns 1
        // and leaves the fields unchanged.
        String orderBy = "lastSessionID DESC";
        String limit = "1";
        Cursor cursor = db.query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        if (cursor != null) {
        	if (cursor.moveToFirst()) {
        		lastSessionID = cursor.getInt(cursor.getColumnIndex("lastSessionID"));
        		lastSessionLastTS = cursor.getLong(cursor.getColumnIndex("lastSessionLastTS"));
        		initialSessionTS = cursor.getLong(cursor.getColumnIndex("initialSessionTS"));
        		status = 0;
        	}
        	cursor.close();
        }
        return status;
    }
    
    /**
     * Retrieves the lowest last session ID from the sessions table.
     *
     * @return 0 if a row was found. 1 otherwise.
     */
    public int selectLastSessionIdFromSessions() {
        int status = 1;
        String tableName = "sessions";
        String columns[] = {"lastSessionID"};
        String selection = null;
        String selectionArgs[] = null;
        String groupBy = null;
        String having = null;
        // Ascending order with limit 1 picks the smallest lastSessionID.
        String orderBy = "lastSessionID";
        String limit = "1";
        Cursor cursor = db.query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        if (cursor != null) {
        	if (cursor.moveToFirst()) {
        		lowestSession = cursor.getInt(cursor.getColumnIndex("lastSessionID"));
        		status = 0;
        	}
        	cursor.close();
        }
        return status;
    }
    
    /**
     * Gets the number of rows in the sessions table. Note that the sessions count
     * and other counts in this interface database refer to the total number of rows
     * in their respective tables.
     *
     * @return	the number of rows in the sessions table
     */
    public int selectCountFromSessions() {
        // queryNumEntries returns a long, which is narrowed to int here.
        return (int)DatabaseUtils.queryNumEntries(db, "sessions");
    }
    
    /**
     * Gets the number of rows in the urls table
     *
     * @return	the number of rows in the urls table
     */
    public int selectCountFromUrls() {
        return (int)DatabaseUtils.queryNumEntries(db, "urls");
    }
    
    /**
     * Returns two count queries in one cursor: the number of rows in the
     * sessions table and the number of rows in the urls table.
     * 
     * @return 0 if both counts were fetched, otherwise returns 1
     */
    public int selectCountFromSessionsAndUrls() {
    	int status = 1;
    	// lastSessionID and _id are INTEGER PRIMARY KEY and never NULL, so count() of them equals
    	// the row count.
    	String[] queries = {"SELECT count(lastSessionID) FROM sessions", 
    			"SELECT count(_id) FROM urls"};
    	// UNION ALL keeps both rows in order, even when the counts are equal
    	String sqlQuery = queries[0] + " UNION ALL " + queries[1];
    	String[] selectionArgs = null;
    	Cursor cursor = db.rawQuery(sqlQuery, selectionArgs);
        if (cursor != null) {
        	if (cursor.moveToFirst()) {
        		// The first row is read as the sessions count and the second as the urls count,
        		// matching the order of the queries. sessionCount can be set even when status
        		// stays 1.
        		sessionCount = cursor.getInt(0);
        		if (cursor.moveToNext()) {
        			packetCount = cursor.getInt(0);
        			status = 0;
            	}
        	}
        	cursor.close();
        }
        return status;
    }
    
    /**
     * Fetches the first row of the urls table and stores its information in
     * variables available to the getters. Note that this type of query loses
     * the cursor access that comes with {@link #selectAllUrls()}.
     * 
     * @return 0 if the cursor and the values fetched are valid. 1 if there
     * is some sort of error in the process.
     */
    public int selectUrl() {
        int status = 1;
        String tableName = "urls";
        String columns[] = null;
        String selection = null;
        String selectionArgs[] = null;
        String groupBy = null;
        String having = null;
        // Ordering by _id and limiting to 1 gives the oldest stored url.
        String orderBy = "_id";
        String limit = "1";
        Cursor cursor = db.query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        if (cursor != null) {
        	if (cursor.moveToFirst()) {
        		id = cursor.getInt(cursor.getColumnIndex("_id"));
        		url = cursor.getString(cursor.getColumnIndex("url"));
        		session = cursor.getInt(cursor.getColumnIndex("session"));
        		status = 0;
        	}
        	cursor.close();
        }
        return status;
    }
    
    /**
     * Fetches all elements from every column in the urls table and 
     * assigns the resulting cursor to a dedicated cursor variable for later 
     * access with the getUrlsCursor() method.
     *
     * @return 0 if the cursor variable was assigned successfully to the fetched
     * values, otherwise the method returns 1.
     */
    public int selectAllUrls() {
        int status = 1;
        String tableName = "urls";
        String columns[] = null;
        String selection = null;
        String selectionArgs[] = null;
        String groupBy = null;
        String having = null;
        String orderBy = "_id";
        String limit = null;
        // An empty table still yields a cursor and status 0. Check getCount() or moveToNext()
        // before reading.
        urlsCursor = db.query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        if (urlsCursor != null) {
        	status = 0;
        }
        return status;
    }
    
    /**
     * Fetches the first session, in session order, that is present in both
     * the sessions table and the urls table.
     *
     * @return 0 if the query ran; lowestUrlSession is set to 0 if no such
     * session exists. 1 if the query returned no cursor.
     */
    public int selectLowestUrlSessionFromJoin() {
        int status = 1;
        // "url" + "s" joins to the table name urls. GROUP BY collapses repeated urls rows of one
        // session.
        String sqlQuery = "SELECT u.session FROM sessions AS s JOIN url" +
        		"s AS u ON s.lastSessionID=u.session " +
        		"GROUP BY session ORDER BY session";
    	String[] selectionArgs = null;
    	Cursor cursor = db.rawQuery(sqlQuery, selectionArgs);
        if (cursor != null) {
        	if (cursor.moveToFirst()) {
        		lowestUrlSession = cursor.getInt(0);
        		status = 0;
        	} else {
        		//No matching session: report 0.
        		lowestUrlSession = 0;
        		status = 0;
        	}
        	cursor.close();
        }
        return status;
    }
    
    /**
     * The method used to start the timer for a particular tag.
     * The process of starting the timer simply organizes and inserts the 
     * begin parameters into a row of the "timers" table.
     * 
     * @param tag the tag of the timer to start
     * @param beginTimestamp the timestamp of when the timer was started
     * @return 0 if the timer was started successfully. If an error 
     * occurred then 1 is returned.
     */
    public int insertOrReplaceTimers(String tag, long beginTimestamp) {
    	// Because tag is UNIQUE, restarting an existing tag discards its accumulated duration. The
    	// timer then starts again from beginTimestamp with running set.
    	int status = 1;
    	String tableName = "timers";
    	String nullColumnHack = null;
    	ContentValues initialValues = new ContentValues();
    	initialValues.put("tag", tag);
    	initialValues.put("startTS", beginTimestamp);
    	initialValues.put("duration", 0L);
    	initialValues.put("running", TIMER_RUNNING);
    	long rowInserted = db.replace(tableName, nullColumnHack, 
    			initialValues);
    	String insertOrReplaceStatement = String.format(
    			"INSERT or REPLACE INTO timers (tag, startTimestamp, " +
    			"duration, running) VALUES ('%s', %d, %d, %d)", 
    			tag, beginTimestamp, 0L, TIMER_RUNNING);
		if (rowInserted != -1) {
			status = 0;
		}
		return status;
    }
    
    /**
     * Pauses all running timers, adding the time elapsed since each timer's
     * start to its stored duration.
     * 
     * @param beginTimestamp	the time at which the timers are paused
     * @return 0 if every running timer has been paused. If a
     * problem occurred, returns 1.
     */
    public int updateTimersForPause(long beginTimestamp) {
    	int status = 1;
    	int rowsUpdated = 0;
    	String table = "timers";
    	Cursor cursor = null;
    	{	//Start of the initial select statement
        	String columns[] = {"tag", "startTs", "duration"};
        	String selection = "running = ?";
        	String selectionArgs[] = {String.valueOf(TIMER_RUNNING)};
        	String groupBy = null;
        	String having = null;
        	String orderBy = null;
        	// Only timers currently marked running are selected. Timers that are already paused
        	// keep their duration untouched.
        	cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    	}	//End of the query
        
        long cursorStartTS;
        long cursorDuration;
        String cursorTag;
        long newDuration;
        ContentValues values = new ContentValues();
        while (cursor.moveToNext() != false) {
        	cursorTag = cursor.getString(cursor.getColumnIndex("tag"));
        	cursorStartTS = cursor.getLong(cursor.getColumnIndex("startTS"));
        	cursorDuration = cursor.getLong(cursor.getColumnIndex("duration"));
        	// Elapsed time since the last start is added to the stored duration. For example,
        	// start 1000, pause at 4000 and prior duration 500 give 3500.
        	newDuration = (beginTimestamp - cursorStartTS) + cursorDuration;
        	// One ContentValues is reused for every row, so it is cleared before each update.
        	values.clear();
        	values.put("duration", newDuration);
        	values.put("running", TIMER_PAUSED);
        	String whereClause = "tag = ?";
        	String whereArgs[] = { cursorTag };
        	// tag is UNIQUE, so each update changes at most one row.
        	rowsUpdated += db.update(table, values, whereClause, whereArgs);
        }
        // Succeeds only if every selected timer was updated. With no running timers both counts
        // are 0 and the result is 0.
        if (rowsUpdated == cursor.getCount()) {
        	status = 0;
        }
        cursor.close();
        return status;
    }
    
    /**
     * Resumes all paused timers, restarting them at the given time.
     *
     * @param resumeTimestamp	the time at which the timers are resumed
     * @return 0 if every paused timer was resumed, otherwise returns 1.
     */
    public int updateTimersForResume(long resumeTimestamp) {
    	int status = 1;
    	//Get the number of timers that will need to be updated
    	String rawQuery = "SELECT COUNT(*) FROM timers WHERE running='0'";
    	Cursor rawQueryCursor = db.rawQuery(rawQuery, null);
    	// COUNT(*) always returns one row, so this read works even with an empty table.
    	rawQueryCursor.moveToFirst();
    	int numPausedTimers = rawQueryCursor.getInt(0);
    	rawQueryCursor.close();
    	
    	String tableName = "timers";
    	ContentValues newValues = new ContentValues();
    	// Only startTS is reset. duration keeps the time from before the pause, so the next pause
    	// adds just the time since this resume.
    	newValues.put("startTS", resumeTimestamp);
    	newValues.put("running", TIMER_RUNNING);
    	String whereClause = "running = ?";
    	String[] whereArgs = new String[] { String.valueOf(TIMER_PAUSED) };
    	int timersResumed = db.update(tableName, newValues, whereClause, whereArgs);
    	String testUpdateStatement = String.format("UPDATE timers SET startTS = %d SET running = %d WHERE running = %d", resumeTimestamp, TIMER_RUNNING, TIMER_PAUSED);
    	
    	// With no paused timers both numbers are 0 and the result is 0.
    	if (timersResumed == numPausedTimers) {
    		status = 0;
    	}
		
		return status;
    }
    
    /**
     * Gives the duration of a paused or running timer for a specified tag.
     * This method modifies the eventDuration variable, rounding it to seconds.
     * 
     * @param	tag				the tag for the timer with the desired duration
     * @param	elapsedRealTime	the current time
     * @return	0 if the select statement found a single timer matching 
     * 	the specified tag, otherwise returns 1.
     */
    public int selectDurationFromTimers(String tag, long elapsedRealTime) {
    	int status = 1;
    	int rowsFound = 0;
    	String tableName = "timers";
    	String[] columns = {"startTs", "duration", "running"};
    	String selection = "tag = ?";
    	String selectionArgs[] = {tag};
    	String groupBy = null;
    	String having = null;
    	String orderBy = null;
    	Cursor cursor = db.query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy);
    	
    	long startTS;
    	long duration;
    	while (cursor.moveToNext()) {
    		startTS = cursor.getLong(cursor.getColumnIndex("startTS"));
    		duration = cursor.getLong(cursor.getColumnIndex("duration"));
    		
    		if (cursor.getInt(cursor.getColumnIndex("running")) == TIMER_RUNNING) {
    			// For a running timer, the stored duration plus the time since the last start. For
    			// example, start 10000, now 13200 and duration 800 give 4000, reported as 4.
    			eventDuration = elapsedRealTime - startTS + duration;
    		} else {
    			eventDuration = duration;
    		}
    		rowsFound += 1;
    	}
    	
    	// tag is UNIQUE, so a missing tag is the usual reason for status 1.
    	if (rowsFound == 1) {
    		status = 0;
    		// Adding 500 before dividing rounds half up, so 1499 becomes 1 and 1500 becomes 2.
    		eventDuration = (eventDuration + 500 ) / 1000;
    	}
    	cursor.close();
    	return status;
    }
    
    /**
     * The method used to remove a timer with the specified tag from the "timers" table
     * of the database.
     * 
     * @param	tag			the tag with the timer to be removed
     * @return	0 if the row with the specified tag was deleted successfully, otherwise
     * 			returns 1.
     */
    public int deleteFromTimers(String tag) {
    	int status = 1;
    	String tableName = "timers";
    	String whereClause = "tag=?";
    	// String.valueOf on a null tag yields the text "null", which matches only a timer with
    	// that literal tag.
    	String whereArgs[] = { String.valueOf(tag) };
		if (db.delete(tableName, whereClause, whereArgs) != 0) {
			status = 0;
		}
		return status;
    }
    
    /**
     * Inserts a new track event into the track logging table.
     * @param session the session ID of the track event
     * @param te the track event to store
     * @return 0 if the insert was successful, otherwise returns 1.
     */
    public int insertTracks(int session, JalrolioTrackEvent te) {
    	// te must not be null. Its map supplies the column values by key.
    	Map<String, String> td = te.getEventData();
    	long eventTime = te.getEventTimestamp();
    	
    	int status = 1;
    	String tableName = "tracks";
    	String nullColumnHack = null;
    	ContentValues initialValues = new ContentValues();
    	initialValues.put("session", session);
    	// Keys d_1 to d_4 fill NOT NULL columns, so a missing one makes the insert fail with
    	// status 1. d_5 and d_6 may be absent.
    	initialValues.put("eventName", td.get("pv.cu.d_1"));
    	initialValues.put("location", td.get("pv.cu.d_2"));
    	initialValues.put("xPos", td.get("pv.cu.d_3"));
    	initialValues.put("yPos", td.get("pv.cu.d_4"));
    	initialValues.put("zPos", td.get("pv.cu.d_5"));
    	initialValues.put("wPos", td.get("pv.cu.d_6"));
    	// eventTime is UNIQUE, so a second event with the same timestamp is rejected.
    	initialValues.put("eventTime", eventTime);
    	long rowInserted = db.insert(tableName, nullColumnHack, 
    			initialValues);
    	String insertStatement = String.format("INSERT INTO tracks " +
    			"(session, eventName, location, x, y, z, w, eventTime) " +
    			"VALUES (%d, '%s', '%s', '%s', '%s', '%s', '%s', %d)", 
    			session, td.get("pv.cu.d_1"), td.get("pv.cu.d_2"), 
    			td.get("pv.cu.d_3"), td.get("pv.cu.d_4"), 
    			td.get("pv.cu.d_5"), td.get("pv.cu.d_6"),
    			eventTime);
		if (rowInserted != -1) {
			status = 0;
		}
		return status;
    }
    
    /**
     * Stores all entries on the track log table in a cursor variable and 
     * allows that variable to be accessed using the {@link #getTracksCursor()} method.
     * @return 0 if the cursor variable was assigned, otherwise returns 1.
     */
    public int selectAllTracks() {
        int status = 1;
        String tableName = "tracks";
        String columns[] = null;
        String selection = null;
        String selectionArgs[] = null;
        String groupBy = null;
        String having = null;
        String orderBy = "_id";
        String limit = null;
        // An empty table still yields a cursor and status 0.
        tracksCursor = db.query(tableName, columns, selection, selectionArgs, groupBy, 
        		having, orderBy, limit);
        if (tracksCursor != null) {
        	status = 0;
        }
        return status;
    }
    
    public int selectCountFromTracks() {
    	// queryNumEntries returns a long, which is narrowed to int here.
    	return (int)DatabaseUtils.queryNumEntries(db, "tracks");
    }
    
    public int deleteFromTracks(int id) {
    	int status = 1;
    	String tableName = "tracks";
    	String whereClause = "_id=?";
    	String whereArgs[] = { String.valueOf(id) };
		// Zero rows removed means no track had that id and is reported as 1.
		if (db.delete(tableName, whereClause, whereArgs) != 0) {
			status = 0;
		}
		return status;
    }
    
    /**
     * The field getters return whatever the most recent matching select stored. After a status of
     * 1 they may hold older values.
     */
    public int getLastSessionID() {
    	return lastSessionID;
    }
    
    public long getLastSessionLastTS() {
    	return lastSessionLastTS;
    }
    
    public long getInitialSessionTS() {
    	return initialSessionTS;
    }
    
    public int getID() {
    	return id;
    }
    
    /**
     * Reads the current row of a cursor from selectAllUrls() or selectAllTracks(). The cursor must
     * already be positioned on a row.
     */
    public int getID(Cursor cursorIn) {
    	return cursorIn.getInt(cursorIn.getColumnIndex("_id"));
    }
    
    public String getUrl() {
    	return url;
    }
    
    public String getUrl(Cursor cursorIn) {
    	return cursorIn.getString(cursorIn.getColumnIndex("url"));
    }
    
    public int getSession() {
    	return session;
    }
    
    public int getLowestUrlSession() {
    	return lowestUrlSession;
    }
    
    public int getLowestSession() {
    	return lowestSession;
    }
    
    public int getSessionCount() {
    	return sessionCount;
    }
    
    public int getPacketCount() {
    	return packetCount;
    }
    
    /**
     * The getter method for the urls table cursor. Use a while loop to iterate through different rows.
     * @return the urls table cursor.
     */
    public Cursor getUrlsCursor() {
    	return urlsCursor;
    }
    
    public Cursor getTracksCursor() {
    	return tracksCursor;
    }
    
    public long getEventDuration() {
    	return eventDuration;
    }
    
    /**
     * These readers expect a cursor from selectAllTracks() positioned on a row. A column missing
     * from the cursor makes getColumnIndex return -1.
     */
    public int getTrackEventSession(Cursor cursorIn) {
    	return cursorIn.getInt(cursorIn.getColumnIndex("session"));
    }
    
    public String getTrackEventName(Cursor cursorIn) {
    	return cursorIn.getString(cursorIn.getColumnIndex("eventName"));
    }
    
    public String getTrackEventLocation(Cursor cursorIn) {
    	return cursorIn.getString(cursorIn.getColumnIndex("location"));
    }
    
    public String getTrackEventXPos(Cursor cursorIn) {
    	return cursorIn.getString(cursorIn.getColumnIndex("xPos"));
    }
    
    public String getTrackEventYPos(Cursor cursorIn) {
    	return cursorIn.getString(cursorIn.getColumnIndex("yPos"));
    }
    
    public String getTrackEventZPos(Cursor cursorIn) {
    	return cursorIn.getString(cursorIn.getColumnIndex("zPos"));
    }
    
    public String getTrackEventWPos(Cursor cursorIn) {
    	return cursorIn.getString(cursorIn.getColumnIndex("wPos"));
    }
    
    public long getTrackEventTime(Cursor cursorIn) {
    	return cursorIn.getLong(cursorIn.getColumnIndex("eventTime"));
    }
}

/*
 * Runs one background daemon thread that takes analytics events from an in-memory queue, turns
 * each into a URL-encoded GET request and sends it, holding requests in a per-dataset database
 * while the network is down. getInstance loads or creates that database and the session data, then
 * starts the thread. The thread's run loop moves between three state methods: uploadBufferedEvents
 * drains stored URLs, uploadCurrentEvents sends queued events directly, and bufferEvents stores
 * queued events until the connection returns. Timer and track events first go through
 * intermediateTimerEvent and intermediateTrackEvent, which keep timer start times and track rows
 * in the database and either consume the event or enrich it before makeURL builds the request.
 * Session id, timestamps, the poll timeout and the database interface are static and shared by all
 * these methods, so getInstance must set up the session data before the thread uses it.
 */
package com.jalrolio.sdk;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.util.Log;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

class JalrolioThread
  extends Thread
{
  /**
   * Capacity of the event queue; an ArrayBlockingQueue never grows beyond it.
   */
  private static final int QUEUE_SIZE = 10000;
  private static final String TAG = "Jalrolio SDK / Thread";
  private static final String CONNECTION_TAG = "Thread / Connection";
  private static final String SESSION_TAG = "Thread / Session";
  private static final String AUTOTEST_TAG = "Thread / AutoTest";
  /**
   * Each empty poll multiplies the wait by this factor. The short range goes 15000, 30000, 60000,
   * 120000, 240000 ms and is then capped at 300000 ms. The long range starts at 300000 ms and
   * doubles up to a cap of 21600000 ms, which is six hours.
   */
  private static final int POLL_TIMEOUT_BACKOFF = 2;
  private static final int SHORT_POLL_TIMEOUT_MIN = 15000; 
  private static final int SHORT_POLL_TIMEOUT_MAX = 1000 * 60 * 5;
  private static final int LONG_POLL_TIMEOUT_MIN = 1000 * 60 * 5;
  private static final int LONG_POLL_TIMEOUT_MAX = 1000 * 60 * 60 * 6;
  private static String dbgMsg = null;
  
  protected static boolean invalidTimerTag = false;

  /**
   * Shared by bufferEvents and uploadCurrentEvents. Each resets it to its own minimum on entry and
   * after every received event, so the backoff only grows across consecutive empty polls.
   */
  private static int pollTimeout = SHORT_POLL_TIMEOUT_MIN;
  /**
   * Time the first session of this database started. initDB sets it once, getNextSessionData
   * reloads it, and every request sends it as v.fs.
   */
  private static long initialSessionTimestamp = 0;
  /**
   * Last timestamp of the previous session, loaded from the sessions table. It is sent as v.ll
   * when non-zero, and together with lastRequestTimestamp it decides whether dv.first is added.
   */
  private static long lastSessionLastTimestamp = 0;
  private String externalIPAddress = null;
  /**
   * Set to 1 for a fresh database, otherwise to the last stored session id plus one on each
   * getInstance call for an already initialised dataset.
   */
  private static int sessionId = 0;
  /**
   * Counts the URLs built by this thread instance and is sent as s.sc; nothing in this class
   * resets it, so it keeps counting across session changes.
   */
  private int sessionRequestCount = 0;
  
  // SDK configuration
  private static int permissions = 0;
  
  /**
   * Events waiting for the thread. uploadCurrentEvents may replace this reference with a new queue
   * that has a failed event at its head.
   */
  protected ArrayBlockingQueue<JalrolioEvent> queue = new ArrayBlockingQueue<JalrolioEvent>(QUEUE_SIZE);
  /**
   * Cursor over the urls table, filled by uploadBufferedEvents and writeURL2DB and closed by them
   * before they return.
   */
  protected Cursor urlsCursor = null;
  /**
   * Cursor over the tracks table, filled by bundleApTrakEventData while it packs stored track
   * rows.
   */
  protected Cursor tracksCursor = null;

  private static JalrolioThread singleton = null;
  /**
   * Created by initDB for the dataset's database file and used by every state method; each user
   * opens and closes it around its own work.
   */
  private static JalrolioDBInterface dbInterface = null;
  private static JalrolioLocationService locationService = null;
  private static JalrolioConnectionManager connectionManager = null;
  
  /**
   * States of the run loop; each state method returns the state to run next.
   */
  private enum State { UPLOAD_BUFFERED_EVENTS, UPLOAD_CURRENT_EVENTS, BUFFER_EVENTS }
  private enum Connection { OFFLINE, SERVER_DOWN, ONLINE }

  /**
   * True only after the database and the session data were set up without error. getInstance
   * checks it together with lastDatasetId to choose between reloading and reinitialising.
   */
  private static boolean dbInitialized = false;
  private static int lastDatasetId = 0;
  private static Context context = null;
  /**
   * Time the previous request URL was built. makeURL sends the old value as v.cl and then
   * overwrites it, and the value is also written to the sessions table.
   */
  private static long lastRequestTimestamp = 0;
  
  /**
   * Cleared by sendPacketToServer when the server replies with HTTP 400.
   */
  protected static boolean validGameDataset = true;
  /**
   * Cleared by sendPacketToServer when the server replies with the teapot status.
   */
  protected static boolean validGameUnifier = true;
  protected static boolean validStartTimer = true;
  protected static boolean validStopTimer = true;
  protected static boolean validPauseTimers = true;
  protected static boolean validResumeTimers = true;
  
  /**
   * When set, used verbatim as the prefix of every request URL in place of the built-in gateway.
   * The encoded parameters are appended directly, so the prefix must already end with the
   * separator they need.
   */
  protected static String alternateGateway = null;
  
  /**
   * Number of stored track events that makes intermediateTrackEvent bundle them into the current
   * event.
   */
  protected static int maxTracksCount = JalrolioConstants.MAX_AP_TRAK_EVENTS;
  
  /**
   * Reachable only through getInstance. The thread runs as a daemon, so it does not keep the
   * process alive. The context and permissions go into static fields that makeURL and the
   * permission checks read.
   */
  private JalrolioThread(Context ctx, int threadPermissions)
  {
      super("JalrolioThread");
      
      setDaemon(true);
      context = ctx;
      permissions = threadPermissions;
  }

  /**
   * The thread is created only once, so only the first call's context and permissions are kept;
   * later calls just refresh the database and session data. Calling again for the same dataset
   * starts a new session, because getNextSessionData increments sessionId and saves a new sessions
   * row. A different dataset, or an earlier failure, makes initDB open that dataset's own database
   * file.
   */
  public static JalrolioThread getInstance(Context ctx, int datasetId, int threadPermissions)
    throws JalrolioException
  {
      /*
       * If the db is already initialized and initialized against the specified dataset,
       * just update all static session data (pointed to by initialSessionTimestamp and
       * sessionId). Else, initialize the db for this dataset.
       */
      if ( (dbInitialized == true) &&
           (lastDatasetId == datasetId) )
      {
          getNextSessionData();
      }
      else
      {
          initDB(ctx, datasetId);
      }
          
      // Recorded even when initialisation failed. dbInitialized is then false, so the next call
      // runs initDB again.
      lastDatasetId = datasetId;
      
      if (singleton == null)
      {
          singleton = new JalrolioThread(ctx, threadPermissions);
      }
      
      // Starts the thread on the first call; later calls find it running, because run never leaves
      // its loop.
      if (!singleton.isAlive())
      {
          singleton.start();
      }
      
      return singleton;
  }

  public void run()
  {
      externalIPAddress = null;
      
      // Must be set before the first state method runs, since getConnectionStatus reads it in
      // every state.
      connectionManager = JalrolioConnectionManager.getInstance(context);
      
      /*
       * Get a local instance of the JalrolioLocationService if location tracking is allowed
       */
      if (geoTrackingAllowed() == true)
      {
          // Created only when geo tracking is permitted; makeURL checks for null before it reads a
          // location.
          locationService = JalrolioLocationService.getInstance(context);
      }
      
      /*
       * If GCM is enabled, register and get pushToken
       */
      if (JalrolioGCMUtilities.validGCMConfiguration == true)
      {
          JalrolioGCMUtilities.registerGCM(context);
      }
  
      // Starting here sends URLs stored by an earlier run before any new event is handled.
      State state = State.UPLOAD_BUFFERED_EVENTS;

      // Runs forever. Each state method blocks on the queue or the network and then returns the
      // next state.
      while (true) {
          switch (state) {
              case BUFFER_EVENTS:
                  state = bufferEvents();
                  break;
                  
              case UPLOAD_BUFFERED_EVENTS:
                  state = uploadBufferedEvents();
                  break;

              case UPLOAD_CURRENT_EVENTS:
                  state = uploadCurrentEvents();
                  break;
          }
      }
  }
  
  /*
   * BUFFER_EVENTS state method
   */
  private State bufferEvents()
  {
      State nextState = null;
      JalrolioEvent ev = null;
      
      // The database stays open for the whole polling loop and is closed before each transition
      // out of this state.
      int sqlStatus = dbInterface.open();
      if (sqlStatus == 0)
      {
          pollTimeout = SHORT_POLL_TIMEOUT_MIN;
          
          while (true)
          {
              try {
                  // Waits up to pollTimeout milliseconds for an event; null means the wait ran
                  // out.
                  ev = queue.poll(pollTimeout, TimeUnit.MILLISECONDS);
              } catch (InterruptedException e) {
                  Log.e(TAG, "interrupted exception polling queue");
              }
              
              if (ev == null)
              {
                  // Idle: the wait grows along the short range, and the state is left to upload
                  // stored URLs as soon as the network is back.
                  pollTimeout *= POLL_TIMEOUT_BACKOFF;
                  if (pollTimeout >= SHORT_POLL_TIMEOUT_MAX)
                  {
                      pollTimeout = SHORT_POLL_TIMEOUT_MAX;
                  }
                  
                  if (getConnectionStatus() == Connection.ONLINE)
                  {
                      dbInterface.close();
                      nextState = State.UPLOAD_BUFFERED_EVENTS;
                      break;
                  }
              }
              else if ((intermediateTimerEvent(ev) == true) || (intermediateTrackEvent(ev) == true))
              {
                  /*
                   * Normal stop timer event will have set the eventData and return false
                   * Error stop timer event will return true without setting eventData
                   */
		  		  pollTimeout = SHORT_POLL_TIMEOUT_MIN;
                  // Consumed events are neither stored nor sent. They never reach makeURL, so they
                  // do not raise s.sc or move lastRequestTimestamp.
                  continue;
              }
              else 
              {
                  pollTimeout = SHORT_POLL_TIMEOUT_MIN;
                  
                  // First, write URL to DB
                  String url = makeURL(ev);
                  // The URL is built at buffering time, so its g.t and v.cl show when the event
                  // was buffered rather than when it is later uploaded.
                  int status = writeURL2DB(url);
                  // If the row cannot be stored, buffering is impossible, so the thread falls back
                  // to sending events directly.
                  if (status != 0)
                  {
                      // There was a DB error, just transition to UPLOAD_CURRENT_EVENTS state
                      dbInterface.close();
                      nextState = State.UPLOAD_CURRENT_EVENTS;
                      break;
                  }
                  
                  // The network is checked after each stored event, so buffering ends right after
                  // the first event once the device is online.
                  if (getConnectionStatus() == Connection.ONLINE)
                  {
                      dbInterface.close();
                      nextState = State.UPLOAD_BUFFERED_EVENTS;
                      break;
                  }
              }
          }
      }
      else
      {
          // There was a DB error, just transition to UPLOAD_CURRENT_EVENTS state
          nextState = State.UPLOAD_CURRENT_EVENTS;          
      }
      
      return nextState;
  }
  
  /*
   * UPLOAD_BUFFERED_EVENTS state method
   */
  private State uploadBufferedEvents()
  {
      State nextState = null;
      
      // Every branch breaks or returns, so the loop body runs once per call.
      while (true) 
      {
          // Checked first, so no database work is done while offline.
          if (getConnectionStatus() != Connection.ONLINE)
          {
              nextState = State.BUFFER_EVENTS;
              break;
          }
          
          int sqlStatus = dbInterface.open();
          if (sqlStatus != 0)
          {
              // if DB error during server data dump, jump straight to state UPLOAD_CURRENT_EVENTS
              nextState = State.UPLOAD_CURRENT_EVENTS;
              break;
          }
          
          // Get every row from the urls table
          sqlStatus = dbInterface.selectAllUrls();
          if (sqlStatus == 0)
          {
            // Rows are read in cursor order, and each is deleted only after sendPacketToServer
            // returns. A row whose send fails stays stored for the next pass.
            urlsCursor = dbInterface.getUrlsCursor();
            
            // while there are unprocessed entries
            while (urlsCursor.moveToNext())
            {
                String url = null;
                
                try
                {
                  int sqlId = dbInterface.getID(urlsCursor); 
                  url = dbInterface.getUrl(urlsCursor);
                  
                  // Throws when getConnectionStatus reports offline. A 400 or teapot reply only
                  // clears the matching valid flag and does not throw here.
                  sendPacketToServer(url);
                  /*
                   *  Post success, delete the row from the urls table. Next, 
                   *  delete the lowest sessionId from the sessions table if it
                   *  is lower than the lowest sessionId still referenced in
                   *  the urls table.
                   */
                  deleteDBEntry(sqlId);
                }
                catch (JalrolioException e)
                {
                  // if error during server data dump, jump straight to state BUFFER_EVENTS
                  urlsCursor.close();
                  dbInterface.close();
                  // The remaining rows stay in the table for the next pass through this state.
                  return State.BUFFER_EVENTS;
                }
            }

            // we completed all urls in one pass
            urlsCursor.close();
            dbInterface.close();
            // All stored rows were sent, so new events now go straight to the server.
            nextState = State.UPLOAD_CURRENT_EVENTS;
            break;
          }
          else
          {
	          // If the urls cannot be selected, nothing is deleted and the thread sends new events
	          // directly.
	          dbInterface.close();
	          nextState = State.UPLOAD_CURRENT_EVENTS;
	          break;
          }
      }
      
      return nextState;
  }

  /*
   * UPLOAD_CURRENT_EVENTS state method
   */
  private State uploadCurrentEvents()
  {
      JalrolioEvent ev = null;
      State nextState = null;
      
      // While online with an idle queue, the network is checked every 5 minutes at first, then
      // less often, up to every 6 hours.
      pollTimeout = LONG_POLL_TIMEOUT_MIN;
      
      while (true)
      {
          try {
              ev = queue.poll(pollTimeout, TimeUnit.MILLISECONDS);
          } catch (InterruptedException e) {
              Log.e(TAG, "interrupted exception polling queue");
          }

          if (ev == null)
          {
              /*
               *  Poll timed out: back off the poll timeout and drop to
               *  BUFFER_EVENTS if the connection is gone.
               */
              pollTimeout *= POLL_TIMEOUT_BACKOFF;
              if (pollTimeout > LONG_POLL_TIMEOUT_MAX)
              {
                  pollTimeout = LONG_POLL_TIMEOUT_MAX;
              }

              // A timed-out poll is the only point where an idle queue leads to a network check in
              // this state.
              if (getConnectionStatus() != Connection.ONLINE)
              {
                  nextState = State.BUFFER_EVENTS;
                  break;
              }
          }
          else if (intermediateTimerEvent(ev) || intermediateTrackEvent(ev))
          {
              /*
               * Normal stop timer event will have set the eventData and return false
               * Error stop timer event will return true without setting eventData
               */
              pollTimeout = LONG_POLL_TIMEOUT_MIN;
              continue;
          }
          else 
          {
              pollTimeout = LONG_POLL_TIMEOUT_MIN;
              String url = makeURL(ev);

              try
              {
                  // The event is sent first and recorded afterwards. The sessions row then stores
                  // lastRequestTimestamp, which makeURL set while building this URL.
                  sendPacketToServer(url);
                  
                  // Post success, update row in sessions table
                  int sqlStatus = dbInterface.open();
                  if (sqlStatus == 0)
                  {
                      dbInterface.updateSessions(lastRequestTimestamp, sessionId);
                  }
                  
                  /*
                   *  If no urls are waiting and more than one sessionId exists,
                   *  delete the lowest sessionId from the sessions table.
                   */
                  deleteOldSessionsEntry();
              }
              catch (JalrolioException e)
              {
                  // After a failed send, the database decides where the event goes: if it opens,
                  // the URL is stored and the thread switches to buffering.
                  int sqlStatus = dbInterface.open();
                  if (sqlStatus != 0)
                  {
                      // There was a DB error. Put the event back at the head of the 
                      // queue and stay in UPLOAD_CURRENT_EVENTS state, trying again
                      // after SHORT_POLL_TIMEOUT_MIN
                      ArrayBlockingQueue<JalrolioEvent> tempQueue = new ArrayBlockingQueue<JalrolioEvent>(QUEUE_SIZE);
                      // The new queue holds the failed event first and then everything still
                      // queued, so that event is retried before later ones; the swap is done under
                      // this object's lock.
                      synchronized (this)
                      {
                          tempQueue.offer(ev);
                          queue.drainTo(tempQueue);
                          queue = tempQueue;
                      }
                      try {
                          // Waits 15000 ms before retrying. The retried event passes through
                          // makeURL again, so it gets a new s.sc and g.t.
                          Thread.sleep(SHORT_POLL_TIMEOUT_MIN);
                      } catch (InterruptedException ie) {
                          Log.e(TAG, "interrupted exception waiting to retry");
                      }
                      continue;
                  }
                  
                  // Store url/sessionId in db 
                  writeURL2DB(url);
                  dbInterface.close();
                  nextState = State.BUFFER_EVENTS;
                  break;
              }
          }
      }
      
      return nextState;
  }
  
  private static void initDB(Context context, int datasetId)
  {
      boolean errorEncountered = false;
      
      // Each dataset has its own database file, named from its id.
      String dbName = "jalrolio_" + datasetId + ".db";
      
      ContextWrapper cw = new ContextWrapper(context);
      File dbFile = cw.getDatabasePath(dbName);
      
      dbInterface = new JalrolioDBInterface(context, dbName);
      
      // An existing file is reused only if its session data can be read; getNextSessionData then
      // also starts the next session.
      if ((dbFile.exists() == true) && (getNextSessionData() == true))
      {
          // session data is already set
      }
      else
      {
          // Otherwise the file is removed and a fresh one is created, so that dataset's stored
          // URLs, timers and tracks are lost.
          dbFile.delete();
          
          // Opening creates the empty database. It is closed again because every later user opens
          // it for itself.
          int sqlStatus = dbInterface.open();
          if (sqlStatus == 0)
          {
              dbInterface.close();
          }
          else
          {
              errorEncountered = true;
          }
              
          if (errorEncountered == false)
          {
              // A fresh database starts at session 1 with no previous request, which makes makeURL
              // add dv.first to the first request.
              lastSessionLastTimestamp = 0;
              lastRequestTimestamp = 0;
              initialSessionTimestamp = System.currentTimeMillis();
              sessionId = 1;
              saveSessionData();
              // Stores the initial session time under the predefined tag that
              // SINCE_GAME_STARTED_TIMER_EVENT reads back.
              initTimersTableRecord();
              
              dbInitialized = true;
          }
      }
  }
  
  /**
   * Reads the last session id and the timestamps from the database and moves on to the next
   * session. For example, a stored last session id of 4 gives sessionId 5, while the initial
   * session time carries over. dbInitialized mirrors whether this succeeded, and the new session
   * row is saved only on success.
   */
  private static boolean getNextSessionData()
  {
      boolean errorEncountered = false;
      
      int sqlStatus = dbInterface.open();
      if (sqlStatus == 0)
      {
          sqlStatus = dbInterface.selectNextSessionData();
          if (sqlStatus == 0)
          {
              sessionId = dbInterface.getLastSessionID() + 1;                
              initialSessionTimestamp = dbInterface.getInitialSessionTS();
              lastSessionLastTimestamp = dbInterface.getLastSessionLastTS();
          }
          else
          {
              errorEncountered = true;
          }
          
          dbInterface.close();
      }
      else
      {
          errorEncountered = true;
      }
      
      dbInitialized = !errorEncountered;
      
      if (dbInitialized == true)
      {
          // write this session data to sessions DB
          saveSessionData();
      }
      
      return dbInitialized;
  }
  
  /**
   * Writes the current sessionId with its timestamps. A failure to open or write is silently
   * ignored.
   */
  private static void saveSessionData()
  {
      /*
       * Update sessions db 
       */
      int sqlStatus = dbInterface.open();
      if (sqlStatus == 0)
      {
          sqlStatus = dbInterface.insertOrReplaceSessions(sessionId, 
                                          lastSessionLastTimestamp, 
                                          initialSessionTimestamp);
          if (sqlStatus == 0)
          {
              // ok
          }
          
          dbInterface.close();
      }
}

  /**
   * The tag must match the literal in intermediateTimerEvent exactly, because
   * SINCE_GAME_STARTED_TIMER_EVENT measures its duration from the row stored under it.
   */
  private static void initTimersTableRecord()
  {
      /*
       * Update timers db with a timer event tag that is unique for the dataset
       * and identifies the initial session start time
       */
      String tag = "Jalrolio_Predefined_Timer_Event: Initial Session Start Time";
      int sqlStatus = dbInterface.open();
      if (sqlStatus == 0)
      {
          sqlStatus = dbInterface.insertOrReplaceTimers(tag, initialSessionTimestamp);
          if (sqlStatus == 0)
          {
              // ok
          }
          
          dbInterface.close();
      }
  }
  
  /**
   * Each step runs only when the previous one returned 0, so the first non-zero status is returned
   * and later steps are skipped. The url is stored with the current sessionId, which ties the row
   * to a session for the cleanup in deleteDBEntry.
   */
  private int writeURL2DB(String url)
  {
      /*
       * Insert unfinished url in urls db
       */
      int sqlStatus = dbInterface.open();
      if (sqlStatus == 0)
      {
          sqlStatus = dbInterface.insertUrls(url, sessionId);
      }

      /*
       * Update sessions db with the last time the packet was sent
       */
      if (sqlStatus == 0)
      {
          // Records lastRequestTimestamp, which makeURL has just set to this URL's build time.
          sqlStatus = dbInterface.updateSessions(lastRequestTimestamp, sessionId);
      }
      
      if (sqlStatus == 0)
      {
          /*
           * Select all urls waiting to be sent to server
           */
          sqlStatus = dbInterface.selectAllUrls();
      }
      
      if (sqlStatus == 0)
      {
          // The selection is closed at once without reading its rows.
          urlsCursor = dbInterface.getUrlsCursor();
          urlsCursor.close();
      }

      return sqlStatus;
  }
  
  /**
   * Removes one sent row and then at most one sessions row. Example: if the remaining urls refer
   * to sessions 3 to 5 and the lowest id in the sessions table is 2, session 2 is deleted; if the
   * lowest is 3, it is kept. Errors are only logged, so the caller goes on with the next row.
   */
  private void deleteDBEntry(int sqlId)
  {
      String errorMessage = null;
      
      /*
       *  Delete this packet from the urls table.
       */
      if (dbInterface.deleteFromUrls(sqlId) == 0)
      {
          if (dbInterface.selectLowestUrlSessionFromJoin() == 0)
          {
              int lowestUrlSession = dbInterface.getLowestUrlSession();
              // A lowest value of 0 or less skips the session cleanup.
              if (lowestUrlSession > 0)
              {
                  if (dbInterface.selectLastSessionIdFromSessions() == 0)
                  {
                      // see if this session's id should be deleted too
                      int lowestSession = dbInterface.getLowestSession();
                      // A session row is removed only while no stored url still refers to it.
                      if (lowestSession < lowestUrlSession)
                      {
                          // safe to delete lowestSession - it's not referenced in urls
                          // delete the last sessionId from the sessions table
                          if (dbInterface.deleteLastSessionIdFromSessions(lowestSession) == 0)
                          {
                              errorMessage = null;
                          }
                          else
                          {
                              errorMessage = "Error deleting last sessionId from sessions table";
                          }
                      }
                  }
                  else
                  {
                      errorMessage = "Error selecting last sessionId from sessions table";
                  }
              }
          }
          else
          {
              errorMessage = "Error selecting lowest url session id";
          }
      }
      else
      {
          errorMessage = "Error deleting row from urls table where 'id' = " + sqlId;
      }
      
      if (errorMessage != null)
      {
          Log.e(TAG, errorMessage);
      }
  }
 
  /**
   * Runs after each direct send. Once no urls are stored, the lowest sessions row is removed, one
   * per call. Example: sessions 1, 2 and 3 with no urls lose session 1 now and session 2 after the
   * next successful send. The last remaining row is never deleted here.
   */
  private void deleteOldSessionsEntry()
  {
      int sessionsCount = 0;
      int packetCount = 0;
      
      String errorMessage = null;
      
      /*
       * Get total count of urls
       */
      if (dbInterface.selectCountFromSessionsAndUrls() == 0)
      {
          sessionsCount = dbInterface.getSessionCount();
          packetCount = dbInterface.getPacketCount();
          
          /*
           * If there are no unsent urls but more than one sessionId exists (i.e. there
           * is at least one historical sessionId to delete), delete the last sessionId
           * from the sessions table.
           */
          if ((packetCount == 0) && (sessionsCount > 1))
          {
              if (dbInterface.selectLastSessionIdFromSessions() == 0)
              {
                  /*
                   * Delete the lowest sessionId from the sessions table
                   */
                  int lowestSession = dbInterface.getLowestSession();
                  if (dbInterface.deleteLastSessionIdFromSessions(lowestSession) == 0)
                  {
                      sessionsCount--;
                      errorMessage = null;
                  }
                  else
                  {
                      errorMessage = "Error deleting last sessionId from sessions table";
                  }
              }
              else
              {
                  errorMessage = "Error selecting last sessionId from sessions table";
              }
          }
      }
      else
      {
          errorMessage = "Error selecting count from sessions and urls tables";
      }
      
      if (errorMessage != null)
      {
          Log.e(TAG, errorMessage);
      }      
  }

  /**
   * Being offline is reported as a JalrolioException, so callers keep the URL. The currency value
   * from updateURL is added only at send time, so URLs read back from the database get it when
   * they are uploaded.
   */
  private void sendPacketToServer(String url)
          throws JalrolioException
  {
      if (getConnectionStatus() != Connection.ONLINE)
      {
          throw new JalrolioException(TAG, 100, "off-line");
      }
      
      int status = JalrolioServerUtilities.get(updateURL(url));
      if (status == HttpURLConnection.HTTP_BAD_REQUEST) 
      {
              // Bad game dataset
            validGameDataset = false;
      }
      else if (status == JalrolioConstants.HTTP_SC_IM_A_TEAPOT)
      {
            validGameUnifier = false;
      }
  }
  
  /*
   * Returns true if this timer event is consumed locally and must not be sent
   * (start, pause and resume timers, or a failed stop). Stop timer and end
   * session events get their duration set and return false on success.
   */
  private boolean intermediateTimerEvent(JalrolioEvent ev)
  {
      // Starts as true, so a timer event is dropped whenever the database cannot be opened; any
      // other event is set to false below.
      boolean intermediateEvent = true;
      
      if (ev instanceof JalrolioTimerEvent)
      {            
          String errorMessage = null;
          
          JalrolioTimerEvent te;
          
          int sqlStatus = dbInterface.open();
          if (sqlStatus == 0)
          {
              // It may be an error timer event, intermediateEvent will get 
              // switched back to false 
              intermediateEvent = true;
              
              te = (JalrolioTimerEvent)ev;
              // For stop events the event time is the end of the measured interval.
              long endTime = te.time;
              
              switch (ev.eventType)
              {
                case JalrolioEvent.START_TIMER_EVENT:
                  if (dbInterface.insertOrReplaceTimers(te.tag,
                                                      te.time) != 0)
                  {
                      errorMessage = "DB Error starting timer for " + te.tag;
                  }
                  break;
                  
                case JalrolioEvent.STOP_TIMER_EVENT:
                  long duration;
                  
                  if (dbInterface.selectDurationFromTimers(te.tag,
                                                         endTime) == 0)
                  {
                      duration = dbInterface.getEventDuration();
                      te.setEventData(duration);
                      
                      // A failed delete sets errorMessage, so the event is dropped even though its
                      // duration was already set.
                      if (dbInterface.deleteFromTimers(te.tag) != 0)
                      {
                          errorMessage = "DB Error deleting timer from table";
                      }
                  }
                  else
                  {
                      errorMessage = "DB Error stopping timer";
                  }
                  
                  // Don't want to send error messages into Jalrolio, leave intermediateEvent as error
                  if (errorMessage == null)
                  {
                      intermediateEvent = false;
                  }
                  break;
                  
                case JalrolioEvent.PAUSE_TIMER_EVENT:
                  // Pause and resume carry only a time, not a tag. They are always consumed here,
                  // whether or not the update succeeds.
                  if (dbInterface.updateTimersForPause(te.time) != 0)
                  {
                      errorMessage = "DB Error pausing timer for current start session";
                  }
                  break;
                  
                case JalrolioEvent.RESUME_TIMER_EVENT:
                  if (dbInterface.updateTimersForResume(te.time) != 0)
                  {
                      errorMessage = "DB Error resuming timer for current start session";
                  }
                  break;
                  
                case JalrolioEvent.SINCE_GAME_STARTED_TIMER_EVENT:

                    // get the duration since the initial session start time
                    
                    String tag = "Jalrolio_Predefined_Timer_Event: Initial Session Start Time";
                    
                    // Measures from the initial session time stored by initTimersTableRecord, so
                    // the duration spans every session of this database.
                    if (dbInterface.selectDurationFromTimers(tag, te.time) == 0)
                    {
                        duration = dbInterface.getEventDuration();
                        te.setEventData(duration);
                        
                        intermediateEvent = false;
                        
                    }
                    else
                    {
                        errorMessage = "DB Error stopping timer";
                    }

                    // Don't want to send error messages into Jalrolio, leave intermediateEvent as error
                    if (errorMessage == null)
                    {
                        intermediateEvent = false;
                    }
                  break;
              }
              
              dbInterface.close();
          }                
      }
      else
      {
          intermediateEvent = false;
      }
      
      return intermediateEvent;
  }
  
  /**
   * Stores track events and decides when they go out as one bundle. Each event without dv.atb is
   * inserted into the tracks table and held back until the stored count reaches maxTracksCount;
   * that event then carries a bundle of every stored row and is sent. Example with maxTracksCount
   * at 3: the first two events are held, and the third is stored, counted as 3 and sent with all
   * three. Session start and end events pick up any stored tracks, so tracks do not wait past a
   * session boundary.
   */
  private boolean intermediateTrackEvent(JalrolioEvent ev)
  {
      boolean intermediateEvent = false;
      
      if (ev instanceof JalrolioTrackEvent)
      {            
          JalrolioTrackEvent te = (JalrolioTrackEvent)ev;
          Map<String, String> eventData = te.getEventData();
          
          // Events that already carry dv.atb skip storage and bundling and are sent unchanged.
          if (eventData.containsKey("dv.atb") == false)
          {
              int sqlStatus = dbInterface.open();
              if (sqlStatus == 0)
              {
                  sqlStatus = dbInterface.insertTracks(sessionId, te);
                  if (sqlStatus == 0)
                  {
                      // The count includes the event just inserted.
                      int tracksCount = dbInterface.selectCountFromTracks();
                      if (tracksCount >= maxTracksCount) 
                      {
                          // Bundle all ApTrak events in tracks table that are not being sent
                          String bundledApTrakData = bundleApTrakEventData();
                          
                          // Add bundled data to the bufferable event
                          te.setBundledApTrakData(bundledApTrakData);
                      }
                      else
                      {
                          // This is not the last AptTrak event in the bundle, don't send this one in URL
                          intermediateEvent = true;
                      }
                  }
              }
          }
      }
      else if (ev instanceof JalrolioStartSessionEvent)
      {
          // Session start events are always sent; they only add stored tracks when at least one
          // row exists.
          JalrolioStartSessionEvent sse = (JalrolioStartSessionEvent)ev;
          int sqlStatus = dbInterface.open();
          if (sqlStatus == 0)
          {
              int tracksCount = dbInterface.selectCountFromTracks();
              if (tracksCount > 0) 
              {
                  // Bundle all ApTrak events in tracks table that are not being sent
                  String bundledApTrakData = bundleApTrakEventData();
                  
                  // Add bundled data to this bufferable event
                  sse.setBundledApTrakData(bundledApTrakData);
              }
          }
      }
      else if (ev instanceof JalrolioEndSessionEvent)
      {
          // Session end events are handled the same way as start events.
          JalrolioEndSessionEvent ese = (JalrolioEndSessionEvent)ev;
          int sqlStatus = dbInterface.open();
          if (sqlStatus == 0)
          {
              int tracksCount = dbInterface.selectCountFromTracks();
              if (tracksCount > 0) 
              {
                  // Bundle all ApTrak events in tracks table that are not being sent
                  String bundledApTrakData = bundleApTrakEventData();
                  
                  // Add bundled data to this bufferable event
                  ese.setBundledApTrakData(bundledApTrakData);
              }
          }
      }
      
      return intermediateEvent;
  }
  
  /**
   * Builds the request for one event. As side effects it raises sessionRequestCount and moves
   * lastRequestTimestamp, so every call counts as a request, whether its URL is then sent or
   * stored.
   */
  private String makeURL(JalrolioEvent ev)
  {
      List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

      /*
       * If the app has permission to access location data and a location
       * is available, add the current location
       */
      if (geoTrackingAllowed() == true)
      {
          if ( (locationService != null) &&
               (locationService.locationAvailable() == true) )
          {
              // Six decimal places with Locale.US keep a dot as the decimal separator whatever the
              // device locale.
              double lat = locationService.getLatitude();
              double lon = locationService.getLongitude();
              /*
               * Added latitude and longitude to bufferable event
               */
              nameValuePairs.add(new BasicNameValuePair("dv.la", String.format(Locale.US, "%.6f", lat)));
              nameValuePairs.add(new BasicNameValuePair("dv.ln", String.format(Locale.US, "%.6f", lon)));
          }
      }
      
      if (ipTrackingAllowed() == false)
      {
          // Flags the request when the IP tracking disabled bit is set.
          nameValuePairs.add(new BasicNameValuePair("dv.child", "1"));  
      }
      
      // One timestamp serves both as this URL's g.t and as the next URL's v.cl.
      long flushTime = System.currentTimeMillis();

      /*
       * Update the "g.t" to indicate when the event was generated.
       */
      nameValuePairs.add(new BasicNameValuePair("g.t", String.valueOf(flushTime)));
      nameValuePairs.add(new BasicNameValuePair("g.d", 
    		  				String.valueOf(ev.getGamesetId())));
      nameValuePairs.add(new BasicNameValuePair("g.u", 
				        String.valueOf(ev.getGameUnifier())));
      nameValuePairs.add(new BasicNameValuePair("g.r", "i"));
      nameValuePairs.add(new BasicNameValuePair("g.i", "1.4.0-android"));
      nameValuePairs.add(new BasicNameValuePair("v.i", ev.getVisitorId()));
      nameValuePairs.add(new BasicNameValuePair("v.fs", String.valueOf(initialSessionTimestamp)));
      sessionRequestCount++;
      nameValuePairs.add(new BasicNameValuePair("s.sc", String.valueOf(sessionRequestCount)));
      nameValuePairs.add(new BasicNameValuePair("s.s", String.valueOf(ev.getStartSessionTime())));
      
      if (lastSessionLastTimestamp != 0)
      {
          nameValuePairs.add(new BasicNameValuePair("v.ll", 
              String.valueOf(lastSessionLastTimestamp)));
      }
      if (lastRequestTimestamp != 0)
      {
        nameValuePairs.add(new BasicNameValuePair("v.cl", String.valueOf(lastRequestTimestamp)));
      }
      
      // dv.first is added only when neither a previous session end nor a previous request time is
      // known, as happens right after initDB creates a fresh database.
      if ( (lastSessionLastTimestamp == 0) &&
           (lastRequestTimestamp == 0) )
      {
          nameValuePairs.add(new BasicNameValuePair("dv.first", "1"));
      }
      
      /*
       * Add customer id if one has been set
       */
      String customerId = JalrolioCustomerID.getId(context);
      if (customerId != null)
      {
          nameValuePairs.add(new BasicNameValuePair("dv.cid", customerId));
      }

      // Updated only after v.cl has taken the old value, so each URL carries the build time of the
      // URL before it.
      lastRequestTimestamp = flushTime;
      
      // Add in all event specific parameters
      Map<String, String> eventData = ev.getEventData();
      // Event parameters are appended after the standard ones; a key that repeats a standard name
      // appears twice in the query.
      for (Map.Entry<String, String> nv : eventData.entrySet())
      {
          nameValuePairs.add(new BasicNameValuePair(nv.getKey(), nv.getValue()));
      }
      
      // Names and values are percent-encoded as UTF-8 form data.
      String urlEncodedParameters = URLEncodedUtils.format(nameValuePairs, "utf-8");
      String url;
      if (alternateGateway != null)
      {
          url = alternateGateway + urlEncodedParameters;
      }
      else
      {
          url = "https://gw.metrics-gateway.example/gw?" + urlEncodedParameters;
      }
      
      return url;
  }
  
  /**
   * Adds pv.cu.m_4 with the converted cost when the URL is an in-app purchase event. Any other
   * URL, or a null conversion, is returned unchanged. Because it runs on each send, the value is
   * never stored with the URL.
   */
  private String updateURL(String url)
  {
      List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
      
      if (url.contains("pv.cu.t=" + Jalrolio.CustomEvent.IN_APP_PURCHASE_TABLE.valueOf()))
      {
          String convertedCost = JalrolioCurrency.getConvertedCost(context, url);

          if (convertedCost != null)
          {
              nameValuePairs.add(new BasicNameValuePair("pv.cu.m_4", convertedCost));
          }
      }
      
      if (nameValuePairs.isEmpty() == false)
      {
          String urlEncodedParameters = URLEncodedUtils.format(nameValuePairs, "utf-8");
          // Appended with & because the URL already has a query string.
          url += "&" + urlEncodedParameters;
      }
          
      return url;
  }

  /**
   * Packs every stored track row into one comma-separated string and deletes each row after
   * reading it. The first row writes all fields: X and Y always, Z and W only when present. Later
   * rows write only the fields that changed, plus T as the gap since the previous row. Example:
   * rows (a, l, 1, 2, 1000) and (a, l, 3, 2, 1500) give E,a,L,l,X,1.00,Y,2.00,T,1000,X,3.00,T,500.
   * A failed delete returns null.
   */
  private String bundleApTrakEventData()
  {
      String name = null;
      String location = null;
      String x = null;
      String y = null;
      String z = null;
      String w = null;
      long time = 0;
      
      StringBuffer sb = new StringBuffer();
      
      int sqlStatus = dbInterface.open();
      if (sqlStatus == 0)
      {
        /*
         * Select all tracks from the tracks db waiting to be sent to server.
         */
          sqlStatus = dbInterface.selectAllTracks();
          if (sqlStatus == 0)
          {
            tracksCursor = dbInterface.getTracksCursor();
              
            while (tracksCursor.moveToNext())
            {
                // An empty buffer marks the first row of the bundle.
                if (sb.length() == 0)
                {
                    name = dbInterface.getTrackEventName(tracksCursor);
                    sb.append("E," + name + ",");
                    location = dbInterface.getTrackEventLocation(tracksCursor);
                    sb.append("L," + location + ",");
                    x = dbInterface.getTrackEventXPos(tracksCursor);
                    sb.append("X," + formatCoordinate(x) + ",");
                    y = dbInterface.getTrackEventYPos(tracksCursor);
                    sb.append("Y," + formatCoordinate(y) + ",");
                    z = dbInterface.getTrackEventZPos(tracksCursor);
                    if (z != null)
                    {
                        sb.append("Z," + formatCoordinate(z) + ",");
                    }
                    w = dbInterface.getTrackEventWPos(tracksCursor);
                    if (w != null)
                    {
                        sb.append("W," + formatCoordinate(w) + ",");
                    }
                    time = dbInterface.getTrackEventTime(tracksCursor);
                    sb.append("T," + time);
                }
                else
                {
                    String tmpStr;
                    long tmpTime;
                    
                    tmpStr = dbInterface.getTrackEventName(tracksCursor);
                    if (tmpStr.equals(name) == false)
                    {
                        name = tmpStr;
                        sb.append(",E," + name);
                    }
                    tmpStr = dbInterface.getTrackEventLocation(tracksCursor);
                    if (tmpStr.equals(location) == false)
                    {
                        location = tmpStr;
                        sb.append(",L," + location);
                    }
                    tmpStr = dbInterface.getTrackEventXPos(tracksCursor);
                    if (tmpStr.equals(x) == false)
                    {
                        x = tmpStr;
                        sb.append(",X," + formatCoordinate(x));
                    }
                    tmpStr = dbInterface.getTrackEventYPos(tracksCursor);
                    if (tmpStr.equals(y) == false)
                    {
                        y = tmpStr;
                        sb.append(",Y," + formatCoordinate(y));
                    }
                    tmpStr = dbInterface.getTrackEventZPos(tracksCursor);
                    if (tmpStr != null)
                    {
                        if (tmpStr.equals(z) == false)
                        {
                            z = tmpStr;
                            sb.append(",Z," + formatCoordinate(z));
                        }
                    }
                    else
                    {
                        // A missing Z resets the remembered value, so the next Z that is present
                        // is written even if it equals an older one.
                        z = null;
                    }
                    tmpStr = dbInterface.getTrackEventWPos(tracksCursor);
                    if (tmpStr != null)
                    {
                        if (tmpStr.equals(w) == false)
                        {
                            w = tmpStr;
                            sb.append(",W," + formatCoordinate(w));
                        }
                    }
                    else
                    {
                        w = null;
                    }
                    tmpTime = dbInterface.getTrackEventTime(tracksCursor);
                    // Times after the first are deltas, so the first T is absolute and the running
                    // sum gives each row's time.
                    sb.append(",T," + (tmpTime - time));
                    time = tmpTime;
                }
                
                // Each row is deleted right after it is appended, so no row appears in two
                // bundles.
                int sqlId = dbInterface.getID(tracksCursor);
                sqlStatus = dbInterface.deleteFromTracks(sqlId);
                if (sqlStatus != 0)
                {
                    dbInterface.close();
                    return null;
                }
                
            }
            
            return sb.toString();
            
          }
          
          dbInterface.close();
      }
      
      return null;
  }
  
  /**
   * ONLINE unless the connection manager reports no network; whether the server can be reached is
   * not checked.
   */
  private Connection getConnectionStatus()
  {
      Connection status = Connection.ONLINE;
      
      if (connectionManager.isNetworkConnected() != true)
      {
          status = Connection.OFFLINE;
      }

      return status;
  }
  
  /////////////////////////////////////////////////////////////////////////////
  // Permissions Checks
  /////////////////////////////////////////////////////////////////////////////
  /**
   * Check for geo tracking permission
   */
  private boolean geoTrackingAllowed()
  {
      // 7: child safe bits, 8: GPS permission bit
      if ( ((permissions & 7) == 7) ||
           ((permissions & 8) != 8) )
      {
          // Examples: permissions 8 allows tracking. Permissions 15 has all three low bits set and
          // permissions 0 lacks the GPS bit, so both deny it.
          return false;
      }

      return true;
  }

  /**
   * Check for ip tracking permission
   */
  private boolean ipTrackingAllowed()
  {
      // 2: IP tracking disabled bit
      if ((permissions & 2) == 2)
      {
          // Example: permissions 2 or 3 disable IP tracking, which makes makeURL add dv.child.
          return false;
      }

      return true;
  }

  /**
   * Check for child safe permission
   */
  private boolean isChildSafe()
  {
      if ((permissions & 7) == 7)
      {
          // True only when all three low bits are set, as in 7 or 15; 5 does not qualify.
          return true;
      }

      return false;
  }

  private String formatCoordinate(String coord)
  {
      // A null coordinate is sent as 0.00.
      String formattedCoordinate = "0.00";

      if (coord != null)
      {
          // Parses the stored text and rounds it to two decimals with a dot separator, so 3
          // becomes 3.00. Text that is not a number throws NumberFormatException.
          double tempPos = Double.parseDouble(coord);
          formattedCoordinate = String.format(Locale.US, "%.2f", tempPos);
      }
      
      return formattedCoordinate;
  }
}

/*
 * Handles GCM callbacks. Registration changes are passed to JalrolioGCMUtilities, and each
 * incoming or deleted-message event becomes a status-bar notification, with an optional popup
 * activity. On the first message, generateNotification loads app resources into static fields. It
 * then parses the text for an optional trailing button word and http link, drops a repeat of the
 * same text within a minute, and posts the notification. All state is static and shared between
 * calls: setMessageSpecificNotificationParameters sets per-message fields that
 * generateNotification reads right after, in the same call.
 */
package com.jalrolio.sdk;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.util.List;

/**
 * GCM intent service that turns push messages into notifications and optional alert popups
 *
 */
public class JalrolioGCMIntentService extends GCMBaseIntentService {

	private static final String TAG = "Jalrolio SDK / GCMIntentService";
	private static final String EXTRA_MESSAGE = "message";
	/**
	 * Window, in milliseconds, within which duplicateNotification suppresses an identical message.
	 */
	private static final long ONE_MINUTE = 60 * 1000;
	
	public static String debug;
    /**
     * Set per message to the http link taken from the end of the message, or null when there is
     * none; reset at the start of every parse.
     */
    static private String launcherPackageName = null;
    static private String appPackageName = null;
    /**
     * Foreground state captured while parsing the current message; it later decides the popup's
     * task flags.
     */
    static private boolean appInForeground = false;
    static private String notificationIntentClassString = null;
    /**
     * Also serves as the initialized marker: generateNotification reruns
     * initializeNotificationParameters while this is null.
     */
    static private Class<?> notificationIntentClass = null;
    static private boolean notificationVibrate = false;
    /**
     * Every notification uses this same id, so a new one replaces the previous one in the status
     * bar.
     */
    static protected int notificationId = 1;
    static private int notificationIcon = 0;
    /**
     * Resource id of ic_dialog_gcm, or 0 when the app has none.
     */
    static private int dialogIcon = 0;
    static private String notificationViewButtonText = null;
    static private String notificationCloseButtonText = null;
    static private String notificationAppName = null;
    static private boolean showAlerts = false;
    /**
     * previousMessage and previousTime remember the last message that was not suppressed as a
     * duplicate.
     */
    static private String previousMessage = null;
    static private long previousTime = 0;
	
	/**
	 * Method called on device registered
	 **/
	@Override
	protected void onRegistered(Context context, String registrationId) {
		JalrolioGCMUtilities.register(context, registrationId);
	}

	/**
	 * Method called on device un-registered
	 * */
	@Override
	protected void onUnregistered(Context context, String registrationId) {
		// The server is told only if it had recorded this registration.
		if (GCMRegistrar.isRegisteredOnServer(context)) {
			JalrolioGCMUtilities.unregister(context, registrationId);
		}		
	}

	/**
	 * Method called on Receiving a new message
	 */
	@Override
	protected void onMessage(Context context, Intent intent) {
		String message = intent.getStringExtra(EXTRA_MESSAGE);
		// A message without a "message" extra produces nothing.
		if (message != null)
		{
			generateNotification(context, message);
		}
	}

	/**
	 * Method called on Receiving a deleted message
	 */
	@Override
	protected void onDeletedMessages(Context context, int total) {
		String message = "From GCM: server deleted " + total + " pending messages!";
		// Takes the same path as a normal message, so it is also subject to foreground and
		// duplicate suppression.
		generateNotification(context, message);
	}

	/**
	 * Method called on Error
	 */
	@Override
	public void onError(Context context, String errorId) {
		// Each known error id is only logged; any other id is ignored without logging.
		if ("ACCOUNT_MISSING".equalsIgnoreCase(errorId))
		{
			Log.v(TAG, "Error Account Missing");
		}
		else if ("AUTHENTICATION_FAILED".equalsIgnoreCase(errorId))
		{
			Log.v(TAG, "Error Authentication Failed");
		}
		else if ("INVALID_PARAMETERS".equalsIgnoreCase(errorId))
		{
			Log.v(TAG, "Error Invalid Parameters");
		}
		else if ("INVALID_SENDER".equalsIgnoreCase(errorId))
		{
			Log.v(TAG, "Error Invalid Sender");
		}
		else if ("PHONE_REGISTRATION_ERROR".equalsIgnoreCase(errorId))
		{
			Log.v(TAG, "Error Phone Registration Error");
		}
		else if ("SERVICE_NOT_AVAILABLE".equalsIgnoreCase(errorId))
		{
			Log.v(TAG, "Error Service Not Available");
		}
		
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		return super.onRecoverableError(context, errorId);
	}
	
	@Override
	protected String[] getSenderIds(Context context) {
		String senderId = JalrolioGCMUtilities.getSenderId(context);
		// A single sender id is returned.
		return new String[] {senderId};
	}
	
    /**
     * Loads app-wide settings. Returns false, so the next message retries, when the package name,
     * the ic_stat_gcm drawable, the app_name string or a loadable launcher activity class is
     * missing. Fields assigned before a failing step keep their values.
     */
    static private boolean initializeNotificationParameters(Context context)
    {
        boolean result = true;
        
        appPackageName = context.getPackageName();
        if(appPackageName == null)
        {
            result = false;
        }
        if(result == true)
        {
            notificationIcon = context.getResources().getIdentifier("ic_stat_gcm", "drawable", appPackageName);
            if(notificationIcon == 0)
            {
                result = false;
            }
        }
        if(result == true)
        {
            int appNameId = context.getResources().getIdentifier("app_name", "string", appPackageName);
            if(appNameId == 0)
            {
                result = false;
            }
            else
            {
                notificationAppName = context.getString(appNameId);
            }
        }
        
        if(result == true)
        {
            // Vibration is added to notifications only when the VIBRATE permission is granted.
            int vibrateTest = context.checkCallingOrSelfPermission(Manifest.permission.VIBRATE);
            if(vibrateTest == PackageManager.PERMISSION_GRANTED)
            {
                notificationVibrate = true;
            }
            else
            {
                notificationVibrate = false;
            }
            
            dialogIcon = context.getResources().getIdentifier("ic_dialog_gcm", "drawable", appPackageName);
            
            int buttonTextId = context.getResources().getIdentifier("push_alert_close", "string", appPackageName);
            if(buttonTextId != 0)
            {
                notificationCloseButtonText = context.getString(buttonTextId);
            }
            else
            {
                notificationCloseButtonText = "Close";
            }
            
            // Popups are enabled only when the alert_style string equals "Alerts", ignoring case;
            // a missing resource means notifications only.
            int alertStyleId = context.getResources().getIdentifier("alert_style", "string", appPackageName);
            if(alertStyleId == 0)
            {
                showAlerts = false;
            }
            else if(context.getString(alertStyleId).equalsIgnoreCase("Alerts"))
            {
                showAlerts = true;
            }
            else
            {
                showAlerts = false;
            }
            
            PackageManager pkgMgr = context.getPackageManager();
            Intent launcherIntent = pkgMgr.getLaunchIntentForPackage(appPackageName);
            
            // A missing launch intent or an unknown class throws here and the exception is
            // swallowed; the null check below turns that into a failed initialization.
            try{
                notificationIntentClassString = launcherIntent.getComponent().getClassName();
                notificationIntentClass =  Class.forName(notificationIntentClassString);
            }
            catch(Exception e){
            }
            if(notificationIntentClass == null)
                result = false;
        }
        
        return result;
    }
    
    /**
     * Parses one message and sets launcherPackageName, notificationViewButtonText and
     * appInForeground for generateNotification. Returns the text to show, or null to drop the
     * message. It drops the message when the text is only spaces, because split then yields no
     * parts, or when the app is in the foreground and in-app popups are not allowed.
     */
    static private String setMessageSpecificNotificationParameters(Context context, String msg)
    {
        String details = null;
        launcherPackageName = null;
        
        String[] msgParts = msg.split(" ");
        int numParts = msgParts.length;
        if(numParts == 0)
        {
            return null;
        }

        // The view button text is reloaded for each message because the parsing below may
        // overwrite it with a custom word.
        int buttonTextId = context.getResources().getIdentifier("push_alert_view", "string", appPackageName);
        if(buttonTextId != 0)
        {
            notificationViewButtonText = context.getString(buttonTextId);
        }
        else
        {
            notificationViewButtonText = "View";
        }
        
        appInForeground = appRunningInForeground(context, appPackageName);
        if(appInForeground && (Jalrolio.getAllowPopupInAppPermission() == false))
        {
            return null;
        }
        if(numParts >= 3)
        {
            // The last two words may be a custom button text followed by a link to open
            boolean lastPartIsLink = msgParts[numParts-1].startsWith("http");
            String buttonText = msgParts[numParts-2];
            details = msg.substring(0, msg.lastIndexOf(buttonText + " " + msgParts[numParts-1]) - 1);
            if(lastPartIsLink == true)
            {
                launcherPackageName = msgParts[numParts-1];
                notificationViewButtonText = buttonText;
                return details;
            }
        }

        // Without a link, an app in the foreground gets no view button, and the whole message is
        // shown.
        if(appInForeground)
        {
            notificationViewButtonText = null;
        }
        
        details = msg;
        return details;

    }
    
    /**
     * Posts the notification for one message, initializing settings first if needed. Parsing runs
     * before the duplicate check, so a message dropped by the foreground rule is not recorded as
     * the previous message.
     */
    static private void generateNotification(Context context, String msg)
    {
    	String notificationMessageText;
    	if(notificationIntentClass == null)
        {
            if(initializeNotificationParameters(context) == false)
            {
                return;
            }            
        }
        notificationMessageText = setMessageSpecificNotificationParameters(context, msg);
        if(notificationMessageText == null)
        {
            return;
        }

        // Don't generate repeat notifications
        if(duplicateNotification(msg))
        {
            return;
        }

        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        
        int icon = notificationIcon;
        long when = System.currentTimeMillis();
        Notification notification = new Notification(icon,
                notificationMessageText, when);
        
        String title = notificationAppName;
        
        // Tapping the notification opens JalrolioNotificationReceiver with the same alert extras
        // that the popup receives.
        Intent notificationIntent = new Intent(context, JalrolioNotificationReceiver.class);
        notificationIntent.putExtra((appPackageName + ".launchFromNotification"), true);
        notificationIntent.putExtra("com.jalrolio.sdk.ALERT_MESSAGE_TEXT", notificationMessageText);
        notificationIntent.putExtra("com.jalrolio.sdk.ALERT_TITLE_TEXT", notificationAppName);
        notificationIntent.putExtra("com.jalrolio.sdk.ALERT_VIEWBUTTON_TEXT", notificationViewButtonText);
        notificationIntent.putExtra("com.jalrolio.sdk.ALERT_CLOSE_BUTTON_TEXT", notificationCloseButtonText);
        notificationIntent.putExtra("com.jalrolio.sdk.ALERT_DIALOG_ICON", dialogIcon);
        if(launcherPackageName != null)
        {
            notificationIntent.putExtra("com.jalrolio.sdk.ALERT_LAUNCH_PKG_NAME", launcherPackageName);
        }
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
        // extras with this message's.
        PendingIntent intent =
            PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notification.setLatestEventInfo(context, title, notificationMessageText, intent);

        if(notificationVibrate)
        {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        notificationManager.notify(notificationId, notification);
        
        // If running in alert style, must generate a popup based on the notification message
        if(showAlerts)
        {
            Intent alertActivity = new Intent(context.getApplicationContext(), JalrolioPushAlertActivity.class);
            alertActivity.putExtra("com.jalrolio.sdk.ALERT_MESSAGE_TEXT", notificationMessageText);
            alertActivity.putExtra("com.jalrolio.sdk.ALERT_TITLE_TEXT", notificationAppName);
            alertActivity.putExtra("com.jalrolio.sdk.ALERT_VIEWBUTTON_TEXT", notificationViewButtonText);
            alertActivity.putExtra("com.jalrolio.sdk.ALERT_CLOSE_BUTTON_TEXT", notificationCloseButtonText);
            alertActivity.putExtra("com.jalrolio.sdk.ALERT_DIALOG_ICON", dialogIcon);
            // When the message carries no link, the popup falls back to the app's own package.
            if(launcherPackageName != null)
            {
                alertActivity.putExtra("com.jalrolio.sdk.ALERT_LAUNCH_PKG_NAME", launcherPackageName);
            }
            else
            {
                alertActivity.putExtra("com.jalrolio.sdk.ALERT_LAUNCH_PKG_NAME", appPackageName);
            }
            // When the app is not in the foreground, CLEAR_TASK clears any existing task the popup
            // would join before starting it.
            if(appInForeground)
            {
                alertActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
            }
            else
            {
                alertActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            context.getApplicationContext().startActivity(alertActivity);   
        }
        
    }
    
    /**
     * True when the top activity of the first task returned by the activity manager belongs to the
     * package, compared ignoring case.
     */
    static private boolean appRunningInForeground(Context context, String packageName)
    {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(Integer.MAX_VALUE);
        return taskInfo.get(0).topActivity.getPackageName().equalsIgnoreCase(packageName);
        
    }
    
    /**
     * Returns true for a message identical to the last accepted one within one minute of it.
     * Example: the same text arrives at 0 s and at 30 s. The second is dropped and the reference
     * time stays at 0 s. At 70 s the text is shown again and becomes the new reference.
     */
    static private boolean duplicateNotification(String msg)
    {
        boolean result = false;
        long currentTimeMillis = System.currentTimeMillis();
        if(msg.equals(previousMessage) && ((currentTimeMillis - previousTime) < ONE_MINUTE))
        {
            result = true;
        }
        else
        {
            previousMessage = msg;
            previousTime = currentTimeMillis;
        }
        
        return result;
    }
}

package com.alnolia.framework;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.unity3d.player.UnityPlayer;

public class LocalNotificationNotifier{
	
	/**
	 * A single eagerly created instance; every other member is static.
	 */
	private static final LocalNotificationNotifier localNotificationNotifier = new LocalNotificationNotifier();
	
	/**
	 * Read by the receiver: when true, alarms post system notifications; when false, they go to
	 * the running game instead.
	 */
	public static boolean m_backgroundMode = false;
	
	public static LocalNotificationNotifier getInstance()
	{
		return localNotificationNotifier;
	}
	
	public static void setLocalNotification(Context context, int requestCode, int duration, String appTitle, String desc, String action)
	{
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    Intent i = new Intent(context, LocalNotificationReceiver.class);
	    i.addCategory(Intent.CATEGORY_DEFAULT);
	    i.putExtra("NotificationId", requestCode);
	    i.putExtra("Title", appTitle);
	    i.putExtra("Message", desc);
	    i.putExtra("action", action);
	    // The request code is both the PendingIntent key and the NotificationId extra, and
	    // FLAG_UPDATE_CURRENT makes a second call with the same code replace the extras.
	    PendingIntent pi = PendingIntent.getBroadcast(context, requestCode, i, PendingIntent.FLAG_UPDATE_CURRENT);
	    // duration is in seconds
	    am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + (duration*1000L), pi);
	}

	public static void setBackgroundMode(boolean backgroundmode)
	{
		m_backgroundMode = backgroundmode;
	}

	/**
	 * Cancel Single Notification by notificationID
	 * @param notificationID
	 */
	public static void cancelNotification(Context context, int notificationID)
	{
		
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, LocalNotificationReceiver.class);
	    i.addCategory(Intent.CATEGORY_DEFAULT);
	    // The broadcast must match the one scheduled with the same request code, component and
	    // category so that cancel finds it; extras are not part of the match.
	    PendingIntent pi = PendingIntent.getBroadcast(context, notificationID, i, PendingIntent.FLAG_UPDATE_CURRENT);
	    am.cancel(pi);
	}
	
	 /**
	 * Cancel all notifications shown by the app.
     */
	public static void CancelAll() {
		
		// Needs UnityPlayer.currentActivity to be non-null; this clears shown notifications but
		// not pending alarms.
		NotificationManager mNotificationManager = (NotificationManager)UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll();
		
	}

}

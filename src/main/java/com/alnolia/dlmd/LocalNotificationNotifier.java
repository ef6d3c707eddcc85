/*
 * Schedules and cancels one-shot local notifications through AlarmManager. Each schedule wraps the
 * id, title and message in a broadcast to LocalNotificationReceiver keyed by the id. A static
 * background flag, set from outside, tells that receiver whether to show the notification when the
 * alarm fires.
 */
package com.alnolia.dlmd;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;

public class LocalNotificationNotifier {

    /**
     * Read by LocalNotificationReceiver: while this is false and a Unity activity is current,
     * fired alarms show nothing.
     */
    public static boolean m_backgroundMode = false;

    private static final LocalNotificationNotifier localNotificationNotifier = new LocalNotificationNotifier();


    public LocalNotificationNotifier() {
    }

    public static LocalNotificationNotifier getInstance() {
        return localNotificationNotifier;
    }

    public static void setLocalNotification(Context context, int notificationID, int secs, String title, String message) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, LocalNotificationReceiver.class);
        alarmIntent.addCategory(Intent.CATEGORY_DEFAULT);
        alarmIntent.putExtra("NotificationId", notificationID);
        alarmIntent.putExtra("Title", title);
        alarmIntent.putExtra("Message", message);
        // The id doubles as request code, so scheduling the same id again updates the one pending
        // alarm's extras instead of adding a second alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationID, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar cal = Calendar.getInstance();
        // Wall-clock time secs seconds from now; 3600 fires an hour later and wakes the device.
        cal.add(Calendar.SECOND, secs);
        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
        Log.e("Rowan", "Setting Local N after seconds " + secs);

    }

    public static void setBackgroundMode(boolean backgroundMode) {
        m_backgroundMode = backgroundMode;
    }

    public static void cancelNotification(Context context, int notifyId) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent myIntent = new Intent(context, LocalNotificationReceiver.class);
        myIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Matches the scheduled alarm by component, category and request code; extras do not take
        // part in the match, so only the id decides which alarm is cancelled.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notifyId, myIntent, 0);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Removes every notification this app has posted, push ones included, but leaves scheduled
     * alarms in place. It requires UnityPlayer.currentActivity to be set.
     */
    public static void CancelAll() {
        Context applicationContext = UnityPlayer.currentActivity
                .getApplicationContext();
        NotificationManager mNotifMgr = (NotificationManager) applicationContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifMgr.cancelAll();
    }

}

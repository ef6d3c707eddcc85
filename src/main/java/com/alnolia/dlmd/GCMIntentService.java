/*
 * Receives push messages through the GCM base service and turns each one into a grouped status-bar
 * notification. onMessage reads the payload, title, link and numeric id. showNotification then
 * appends the message to the unread list kept in shared preferences under that id, rebuilds an
 * inbox-style notification listing every stored message, and posts it under the same id so it
 * replaces the earlier one. Dismissing the notification broadcasts a delete action, which a
 * receiver registered at runtime handles by erasing that stored list. Tapping it opens
 * MainActivity with the link as its data.
 */
package com.alnolia.dlmd;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {

    private static final String TAG = "GCMIntentService";

    /**
     * Preferences file for unread messages. Each key is a notification id as decimal text, and
     * each value is that id's messages joined by ||.
     */
    public static final String PREFS_NAME = "PUSH_NOTIFICATIONS";
    /**
     * Extra key carrying the notification id in both the delete broadcast and the click intent.
     */
    public static final String NOTIFICATIONID = "notificationid";
    private static final String NOTIFICATION_ACTION_ACCEPT = "notificationaccepted";
    private static final String NOTIFICATION_ACTION_DISCARD = "notificationdiscarded";
    private static final String NOTIFICATION_DELETED_ACTION = "notificationdeleted";
    public static final String NOTIFICATION_CLICKED_ACTION = "notificationclicked";


    /*
     * The GCM Sender Id associated with your API project
     */
    private static final String PROJECT_ID = "YOUR_GCM_SENDER_ID";

    public GCMIntentService() {
        super(PROJECT_ID);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.i(TAG, "Device registered: regId = " + registrationId);
        // The token is forwarded only while MainActivity's static instance is set; otherwise it is
        // only logged.
        if (MainActivity.mActivity != null) {
            MainActivity.mActivity.setPushToken(registrationId);
        }
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {

    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.i(TAG, "Received message" + intent.getStringExtra("payload"));

        // The payload extra becomes the notification body; action_url and title are optional and
        // may be null.
        String message = intent.getStringExtra("payload");
        String actionUrl = intent.getStringExtra("action_url");
        String notificaitionID = intent.getStringExtra("notification_id");
        String title = intent.getStringExtra("title");
        // A message whose "notification_id" extra is missing or not numeric is skipped.
        int notificationID;
        try {
            notificationID = Integer.parseInt(notificaitionID);
        } catch (NumberFormatException e) {
            Log.i(TAG, "Skipped message without a numeric notification id");
            return;
        }
        generateNotification(context, message, actionUrl, notificationID, title);

    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        Log.i(TAG, "Received deleted messages notification");
    }

    @Override
    public void onError(Context context, String errorId) {
        Log.i(TAG, "Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Log.i(TAG, "Received recoverable error: " + errorId);
        // Leaves the retry decision to the base class.
        return super.onRecoverableError(context, errorId);
    }


    public static void generateNotification(Context context, String message, String actionUrl,
                                            int notificaitionID, String notificationTitle) {
        generateNotification(context, message, actionUrl, notificaitionID, notificationTitle, null);
    }

    @SuppressWarnings("deprecation")
    public static void generateNotification(Context context, String message, String actionUrl,
                                            int notificaitionID, String notificationTitle, Bitmap bitmap) {
        showNotification(context, message, actionUrl, bitmap, notificaitionID, notificationTitle);
    }


    @SuppressWarnings("deprecation")
    @SuppressLint("InlinedApi")
    private static void showNotification(Context context, String message,
                                         String actionUrl, Bitmap bitmap, int notificationID, String notificationTitle) {

        // Delete intent fired when the user dismisses the notification. Using the id as request
        // code gives each id its own PendingIntent, and FLAG_CANCEL_CURRENT replaces any earlier
        // one for that id.
        PendingIntent clearPIntent = PendingIntent.getBroadcast(context,
                notificationID,
                new Intent(NOTIFICATION_DELETED_ACTION).putExtra(NOTIFICATIONID, notificationID),
                PendingIntent.FLAG_CANCEL_CURRENT);

        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.icon_large);

        // The delete receiver is registered dynamically on the application context, replacing the
        // registration of an earlier call, so clearing only works while this process lives.
        try {
            context.getApplicationContext().unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // not registered yet
        }
        context.getApplicationContext().registerReceiver(receiver, new IntentFilter(
                NOTIFICATION_DELETED_ACTION));

        // Stores first and reads back second, so the list shown already includes this message. For
        // example, stored "a" plus new "b" reads back as "a||b".
        setUnReadNotifications(context, message, notificationID);
        String messagesStr = getUnReadNotifications(context, notificationID);

        if (notificationTitle == null || notificationTitle.isEmpty())
            notificationTitle = "DLMD";
        //compose notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.icon_app)
                .setLargeIcon(largeIcon).setAutoCancel(true)
                .setTicker(message).setDefaults(Notification.DEFAULT_ALL)
                .setContentTitle(notificationTitle).setGroup("DLMD")
                .setDeleteIntent(clearPIntent);
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(notificationTitle);
        builder.setStyle(inboxStyle);
        // split takes a regex, so the pipes are escaped to match the literal || separator. Empty
        // pieces are skipped as lines.
        String[] events = messagesStr.split("\\|\\|");
        for (int i = 0; i < events.length; i++) {
            if (events[i].length() > 0)
                inboxStyle.addLine(events[i]);
        }

        // The badge number is the count of split pieces; "a||b" gives 2.
        builder.setContentText(message).setNumber(events.length);
        inboxStyle.setSummaryText("Messages from DLMD");
        // create pending intent, mention the Activity which needs to be
        // triggered, when user clicks on notification(StatusBar)

        Intent pushIntent = new Intent(context, MainActivity.class);
        pushIntent.setAction(NOTIFICATION_CLICKED_ACTION);
        pushIntent.putExtra(NOTIFICATIONID, notificationID);
        // If parsing throws, for instance on a missing link, the intent carries no data.
        Uri actionUri = null;
        try {
            actionUri = Uri.parse(actionUrl);
        } catch (Exception e) {

        }
        pushIntent.setData(actionUri);
        // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity receives the tap through
        // onNewIntent instead of a new instance being stacked.
        pushIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The id is the request code, so taps on different notifications keep their own extras and
        // data.
        PendingIntent pIntent = PendingIntent.getActivity(context, notificationID,
                pushIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // set the pending intent that opens the activity to the builder
        builder.setContentIntent(pIntent);
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under an id already in use replaces that notification with the updated list.
        notificationManager.notify(notificationID, builder.build());
    }


    // clears the stored messages for the notification id carried by the intent
    private static void Clear(Context context, Intent intent) {
        Log.v("shuffTest", "Clearingggg" + intent.getAction());

        // A missing id extra falls back to key 0.
        int notificationID = intent.getIntExtra(NOTIFICATIONID, 0);

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(Integer.toString(notificationID));
        editor.apply();
    }

    /**
     * Handles the delete action by removing the preference entry for the broadcast's id, so the
     * next message for that id starts a fresh list. A missing id extra falls back to key 0.
     */
    private static final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("shuffTest", "Clearingggg" + intent.getAction());

            int notificationID = intent.getIntExtra(NOTIFICATIONID, 0);

            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.remove(Integer.toString(notificationID));
            editor.apply();
        }
    };

    /**
     * Reads the "com.alnolia.push_launch_activity" meta-data; returns "" when the context is null or
     * the package lookup fails, and may return null if the key is absent.
     */
    private static String getActivityName(Context context) {
        Context applicationContext = null;
        if (context != null) {
            applicationContext = context.getApplicationContext();
            try {
                ApplicationInfo app = applicationContext
                        .getPackageManager()
                        .getApplicationInfo(applicationContext.getPackageName(),
                                PackageManager.GET_META_DATA);
                if (app != null && app.metaData != null) {
                    try {
                        return app.metaData.getString(
                                "com.alnolia.push_launch_activity");
                    } catch (Exception e) {
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Read-modify-write of one id's list. It appends with the || separator, or stores msg alone
     * when nothing is stored yet, and commit writes to disk before returning.
     */
    public static void setUnReadNotifications(Context context, String msg, int notificationID) {

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        String storedMsgs = getUnReadNotifications(context, notificationID);
        if (storedMsgs.length() > 0)
            storedMsgs = storedMsgs.concat("||" + msg);
        else
            storedMsgs = msg;
        editor.putString(Integer.toString(notificationID), storedMsgs);
        editor.commit();

    }

    /**
     * Returns the stored list for the id, or an empty string when nothing is stored.
     */
    public static String getUnReadNotifications(Context context, int notificationID) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        return settings.getString(Integer.toString(notificationID), "");
    }

}

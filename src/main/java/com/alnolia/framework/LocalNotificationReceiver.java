/*
 * Receives scheduled local-notification broadcasts and either posts a status-bar notification or
 * forwards the message to the running Unity scene, depending on
 * LocalNotificationNotifier.m_backgroundMode. In background mode each message is first appended to
 * a per-ID unread list in SharedPreferences. Without an image extra, the whole list is then shown
 * as inbox lines. With one, an AsyncTask downloads the image off the main thread and posts a
 * big-picture notification. IDs 1001 to 1998 collapse to 1000, so those messages share one stored
 * list and one notification slot.
 */
package com.alnolia.framework;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class LocalNotificationReceiver extends BroadcastReceiver {
	/**
	 * These fields are filled by onReceive and read later by the inner sendNotification task, so
	 * they carry one broadcast's values across the background download.
	 */
	Context context;
	/**
	 * SharedPreferences file holding the unread lists, keyed by the grouped notification ID
	 * written as a decimal string.
	 */
	public static final String PREFS_NAME = "PUSH_NOTIFICATIONS";
	public static final String NOTIFICATIONID = "notificationid";
	/**
	 * Set as the action of the launch intent that a tap on the notification starts.
	 */
	public static final String NOTIFICATION_CLICKED_ACTION = "notificationclicked";
	private static final String NOTIFICATION_DELETED_ACTION = "notificationdeleted";
	
	NotificationManager notificationManager;
	int notificationID;
	String pushToShow, message, imageUrl;
	Bitmap largeIcon;
	int smallIconId;
	
	String logMessage, action;
	Intent notificationIntent;
	Class<?> activityClass;
	/**
	 * The same ID is used when creating the channel on API 26+ and when building each notification
	 * here, so the two must stay equal.
	 */
	private static String CHANNEL_ID = "localnotification_100";
	
	@Override

	public void onReceive(Context ctx, Intent intent) {
		// The static flag set through LocalNotificationNotifier.setBackgroundMode picks the path:
		// true posts to the status bar, false hands the text to Unity.
		if(LocalNotificationNotifier.m_backgroundMode)
		{
			Log.e("Alnolia","OnApplicationPauseLocalNotificationManager N start OnRecieveloop k bahar"+LocalNotificationNotifier.m_backgroundMode+"activity"+UnityPlayer.currentActivity);
			this.context = ctx;
			notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationID = intent.getIntExtra("NotificationId", 100);
			action = intent.getStringExtra("action");
			// A missing NotificationId defaults to 100 before grouping. For example, 1500 becomes
			// 1000, while 42 stays 42.
			notificationID = getGroupID(notificationID);
			message = intent.getStringExtra("Message");
			// setLocalNotification puts no image extra, so alarms it schedules reach the
			// inbox-style branch below.
			this.imageUrl = intent.getStringExtra("image");
				
			// The new message is stored before the list is read back, so pushToShow ends with it.
			setUnReadNotifications(context, message, notificationID);
			pushToShow = getUnReadNotifications(context, notificationID);	
		
			largeIcon = CommonUtilities.getLargeIcon(context);
			smallIconId = CommonUtilities.getSmallIcon(context);
			logMessage = String.format("SmallIcon ID - %d",smallIconId);
			Log.e("Alnolia",logMessage);
			
			activityClass = context.getClass();
			notificationIntent = null;
			if(activityClass != null)
			{
				logMessage = String.format("activityClass != null");
				Log.e("Alnolia",logMessage);
			
				if(imageUrl != null ){
					
					// The download runs on a background thread, and the notification is posted
					// later from onPostExecute using this receiver's fields.
					new sendNotification(context).execute(message, this.imageUrl);
				} else {
					// Called on every post. On API 26+, creating a channel whose ID already exists
					// leaves it in place apart from updating its name and description.
					CreateNotificationChannel(context);
					PackageManager pm = context.getPackageManager();  
					notificationIntent = pm.getLaunchIntentForPackage(context.getApplicationInfo().packageName);  
					notificationIntent.setAction(NOTIFICATION_CLICKED_ACTION);
					notificationIntent.putExtra(NOTIFICATIONID, notificationID);
					notificationIntent.putExtra("action", action);
					// CLEAR_TOP with SINGLE_TOP delivers a tap to an existing instance of the
					// launch activity through onNewIntent, instead of stacking a new one.
					notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|
					Intent.FLAG_ACTIVITY_SINGLE_TOP);
					// Request code 0 with FLAG_UPDATE_CURRENT makes every notification here share
					// one PendingIntent. Each post replaces its extras, so a tap carries the ID
					// and action of the most recent post.
					PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
					NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);
					String appName = CommonUtilities.GetApplicationName(context);
					notiBuilder.setContentIntent(pendingIntent)
					.setWhen(System.currentTimeMillis())
					.setAutoCancel(true)
					.setContentTitle(appName)
					.setSmallIcon(smallIconId)
					.setLargeIcon(largeIcon)
					.setTicker(message)
					.setContentText(message);
					
					NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
					inboxStyle.setBigContentTitle(appName);
					notiBuilder.setStyle(inboxStyle);
					// Unread messages are stored joined by "||"
					String[] events = pushToShow.split("\\|\\|");
					// Empty segments are skipped; for example, a stored "a||b" yields two lines.
					for (int i=0; i < events.length; i++) {
		                if(events[i].length() > 0) {                            
		                    inboxStyle.addLine(events[i]); 
		                }
		            }
		            
					// The number is the count of stored segments, e.g. 2 for "a||b".
					notiBuilder.setContentText(message).setNumber(events.length);
					inboxStyle.setSummaryText("Messages from " + appName);
					logMessage = String.format("last");
					Log.e("Alnolia",logMessage);
					// Build the notification which is displayed in the statusbar.
					Notification notification = notiBuilder.build();
					// Posting under the grouped ID replaces any earlier notification with that ID,
					// so grouped messages collapse into one entry showing the growing list.
					notificationManager.notify(notificationID, notification);
				}
			}
		}
		else
		{
			// Unity is messaged only while a current activity exists; otherwise the broadcast ends
			// without showing anything.
			if(!LocalNotificationNotifier.m_backgroundMode && UnityPlayer.currentActivity !=null)
			{
				UnityPlayer.UnitySendMessage("GameController",  "showTopNotification", intent.getStringExtra("Message"));
			}
		}
	}

	/**
	 * Follows the plain branch of onReceive but uses locals instead of fields. It tests the
	 * foreground case first and has no image handling or summary text.
	 */
	public void onReceive1test(Context ctx, Intent intent) {
		String logMessage = null ;
		if(!LocalNotificationNotifier.m_backgroundMode && UnityPlayer.currentActivity !=null) {
			if(!LocalNotificationNotifier.m_backgroundMode && UnityPlayer.currentActivity !=null)
			{
				UnityPlayer.UnitySendMessage("GameController",  "showTopNotification", intent.getStringExtra("Message"));
			}
		} else {
			NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			int notificationID = intent.getIntExtra("NotificationId", 100);
			String action = intent.getStringExtra("action");
			notificationID = getGroupID(notificationID);
			String message = intent.getStringExtra("Message");
	
			setUnReadNotifications(ctx, message, notificationID);
			String pushToShow = getUnReadNotifications(ctx, notificationID);
			
			Bitmap largeIcon = CommonUtilities.getLargeIcon(ctx);
			int smallIconId = CommonUtilities.getSmallIcon(ctx);
			logMessage = String.format("SmallIcon ID - %d", smallIconId);
			Log.e("Alnolia", logMessage);
			Class<?> activityClass = ctx.getClass();
			Intent intnt = null;
			if(activityClass != null)
			{
				logMessage = String.format("activityClass != null");
				CreateNotificationChannel(ctx);
				PackageManager pm = ctx.getPackageManager();  
				intnt = pm.getLaunchIntentForPackage(ctx.getApplicationInfo().packageName);  
				intnt.setAction(NOTIFICATION_CLICKED_ACTION);
				intnt.putExtra(NOTIFICATIONID, notificationID);
				intnt.putExtra("action", action);
				intnt.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|
				Intent.FLAG_ACTIVITY_SINGLE_TOP);
				PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intnt,PendingIntent.FLAG_UPDATE_CURRENT);
				NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(ctx, CHANNEL_ID);
				String appName = CommonUtilities.GetApplicationName(ctx);
				notiBuilder.setContentIntent(pendingIntent)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setContentTitle(appName)
				.setSmallIcon(smallIconId)
				.setLargeIcon(largeIcon)
				.setTicker(message)
				.setContentText(message);
				
				NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
				inboxStyle.setBigContentTitle(appName);
				notiBuilder.setStyle(inboxStyle);
				String[] events = pushToShow.split("\\|\\|");
				for (int i=0; i < events.length; i++) {
	                if(events[i].length() > 0) {                            
	                    inboxStyle.addLine(events[i]); 
	                }
	            }
	            
				notiBuilder.setContentText(message).setNumber(events.length);
				logMessage = String.format("last");
				Log.e("Alnolia",logMessage);
				// Build the notification which is displayed in the statusbar.
				Notification n = notiBuilder.build();
				nm.notify(notificationID, n);
			}
		}
	}
	
	private void CreateNotificationChannel(Context ctx) {

    	// Notification channels exist only from API 26 (O); on older versions NotificationCompat
    	// ignores the channel ID and nothing happens here.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	    	String channelName = "Game Notifications";
	        String description = "Game Notifications";
			int importance = NotificationManager.IMPORTANCE_DEFAULT;

			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName, importance);
			channel.setDescription(description);
			
			NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.createNotificationChannel(channel);
		}
	}
	
	/**
	 * Inner class, so after the download it reads the receiver's fields, such as imageUrl,
	 * notificationID, action and pushToShow.
	 */
	private class sendNotification extends AsyncTask<String, Void, Bitmap>{
		Context ctx;
		String message;
		
		public sendNotification(Context context) {
			this.ctx = context;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// Only params[0] is used; the URL comes from the outer imageUrl field.
			message = params[0];
			try {
				 
                // A malformed URL or an I/O failure ends in the catch blocks and returns null,
                // which is passed to onPostExecute.
                URL url = new URL(imageUrl);                     
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                // decodeStream also returns null for data it cannot decode.
                Bitmap myBitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
                return myBitmap;                  
             } catch (MalformedURLException e) {
                  e.printStackTrace();
             } catch (IOException e) {
                  e.printStackTrace();
             }
			return null;
		}
		
		@Override
        protected void onPostExecute(Bitmap result) {
             // Runs on the main thread after the download. Any exception while building or posting
             // is caught and only printed.
             super.onPostExecute(result);
             try {
                  NotificationManager mNotifyManager =
                            (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                  CreateNotificationChannel(context);
                  PackageManager pm = context.getPackageManager();  
      			  notificationIntent = pm.getLaunchIntentForPackage(context.getApplicationInfo().packageName);  
      			  notificationIntent.setAction(NOTIFICATION_CLICKED_ACTION);
      			  notificationIntent.putExtra(NOTIFICATIONID, notificationID);
      			  notificationIntent.putExtra("action", action);
      			  notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
      			  PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);

                  String appName = CommonUtilities.GetApplicationName(context);
                   
                  NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);

                  // The message is the summary under the picture. result also replaces the large
                  // icon set earlier in the chain, since the later setter call wins.
                  NotificationCompat.BigPictureStyle bigPicture = new NotificationCompat.BigPictureStyle()
                            .bigPicture(result)
                            .setSummaryText(message);
                             
                  Notification notification = mBuilder.setContentIntent(pendingIntent)
                            .setWhen(System.currentTimeMillis())
                            .setAutoCancel(true)
                            .setContentTitle(appName)
                            .setSmallIcon(smallIconId)
                            .setLargeIcon(largeIcon)
                            .setTicker(message)
                            .setContentTitle(appName)
                            .setContentText(message)
                            .setLargeIcon(result)
                            .setStyle(bigPicture)
                            .build();
                   
                   
                   
       				String[] events = pushToShow.split("\\|\\|");
       				for (int i=0; i < events.length; i++) {
       			        if(events[i].length() > 0) {
       			        }
       			    }
       				
       	   			// The builder is built again so the posted notification carries the picture
       	   			// style set above plus this segment count.
       	   			mBuilder.setContentText(message).setNumber(events.length);
       	   			logMessage = String.format("last");
      				Log.e("Alnolia",logMessage);
      				// Build the notification which is displayed in the statusbar.
      				Notification notification1 = mBuilder.build();
      				mNotifyManager.notify(notificationID, notification1);
             } catch (Exception e) {
                  e.printStackTrace();
             }
        }
		
	}
	
	public static void setUnReadNotifications(Context ctx, String msg, int notiID) {
		// Appends msg to the list stored under the decimal ID, joined by "||". For example, a
		// stored "a" plus "b" becomes "a||b", and an empty store becomes just "b". commit writes
		// synchronously, so the read that follows in onReceive sees the new value.
		SharedPreferences.Editor settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		String gameEvents = getUnReadNotifications(ctx, notiID);
		
		if(gameEvents.length()>0) {
			gameEvents = gameEvents.concat("||"+msg);
		} else {
			gameEvents = msg;
		}
		
		settings.putString(Integer.toString(notiID), gameEvents);
		settings.commit();
	}
	
	public static String getUnReadNotifications(Context ctx, int notiID) {
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// An ID with no saved list yields an empty string.
		return settings.getString(Integer.toString(notiID), "");
	}
	
	// IDs between 1001 and 1998 share one notification group
	private int getGroupID(int notiID){
		// Both bounds are exclusive, so 1000 and 1999 keep their own IDs. For example, 1234 maps
		// to 1000 and shares both the stored list and the notification slot with 1000 itself.
		if(notiID > 1000 && notiID < 1999){
			return 1000;
		} else {
			return notiID;
		}
	}
}

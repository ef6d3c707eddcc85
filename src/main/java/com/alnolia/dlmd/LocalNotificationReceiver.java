/*
 * Turns a fired local-notification alarm into a status-bar notification, but only when the app is
 * flagged as in the background or no Unity activity is current; otherwise the alarm passes
 * silently. Tapping the notification opens MainActivity.
 */
package com.alnolia.dlmd;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

@SuppressWarnings("deprecation")
public class LocalNotificationReceiver extends BroadcastReceiver {

	public static final String NOTIFICATIONID = "notificationid";

	@SuppressWarnings("deprecation")
	@Override
	public void onReceive(Context context, Intent intent) {
		if (LocalNotificationNotifier.m_backgroundMode
				|| UnityPlayer.currentActivity == null) {
			Log.e("Rowan","onReceive LocalNotificationReceiver");
			NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// A missing id falls back to 100. Posting under an id already in use replaces the
			// notification shown under it.
			int notificationId = intent.getIntExtra("NotificationId", 100);
			String title = intent.getStringExtra("Title");
			String body = intent.getStringExtra("Message");
			Bitmap largeIcon = BitmapFactory.decodeResource(
					context.getResources(), R.drawable.icon_large);
			if(title == null || title.isEmpty())
				title = "DLMD";
			Intent notificationIntent = new Intent(context, MainActivity.class);
			// Request code 0 and no flags, so every local notification shares one PendingIntent
			// for opening MainActivity.
			PendingIntent intMain = PendingIntent.getActivity(context, 0,
					notificationIntent, 0);

			Notification.Builder builder = new Notification.Builder(context);
			builder.setContentIntent(intMain).setWhen(System.currentTimeMillis())
			.setAutoCancel(true).setContentTitle(title)
				.setSmallIcon(R.drawable.icon_app).setLargeIcon(largeIcon)
				.setContentText(body);


			nm.notify(notificationId, builder.build());
		}
	}

}

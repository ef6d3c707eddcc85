/*
 * Stand-in for the support library's NotificationCompat: the builder and the inbox style hand on
 * to the platform's Notification.Builder and Notification.InboxStyle.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

/**
 * Each setter and build hand straight on to the platform's Notification.Builder or InboxStyle,
 * with no check of the Android release, so setGroup and build need the release that added them,
 * unlike the support library, which handles older releases itself.
 */
public class NotificationCompat {

    public static class Builder {
        protected final Notification.Builder platform;

        @SuppressWarnings("deprecation")
        public Builder(Context context) {
            platform = new Notification.Builder(context);
        }

        public Builder setSmallIcon(int icon) { platform.setSmallIcon(icon); return this; }

        public Builder setLargeIcon(Bitmap icon) { platform.setLargeIcon(icon); return this; }

        public Builder setAutoCancel(boolean autoCancel) { platform.setAutoCancel(autoCancel); return this; }

        public Builder setTicker(CharSequence text) { platform.setTicker(text); return this; }

        @SuppressWarnings("deprecation")
        public Builder setDefaults(int defaults) { platform.setDefaults(defaults); return this; }

        public Builder setContentTitle(CharSequence title) { platform.setContentTitle(title); return this; }

        public Builder setContentText(CharSequence text) { platform.setContentText(text); return this; }

        public Builder setGroup(String groupKey) { platform.setGroup(groupKey); return this; }

        public Builder setDeleteIntent(PendingIntent intent) { platform.setDeleteIntent(intent); return this; }

        public Builder setContentIntent(PendingIntent intent) { platform.setContentIntent(intent); return this; }

        public Builder setWhen(long when) { platform.setWhen(when); return this; }

        public Builder setNumber(int number) { platform.setNumber(number); return this; }

        public Builder setStyle(Style style) { platform.setStyle(style.platform); return this; }

        public Notification build() { return platform.build(); }
    }

    public abstract static class Style {
        protected final Notification.Style platform;

        protected Style(Notification.Style platform) {
            this.platform = platform;
        }
    }

    public static class InboxStyle extends Style {
        private final Notification.InboxStyle inbox;

        public InboxStyle() {
            this(new Notification.InboxStyle());
        }

        private InboxStyle(Notification.InboxStyle inbox) {
            super(inbox);
            this.inbox = inbox;
        }

        public InboxStyle setBigContentTitle(CharSequence title) { inbox.setBigContentTitle(title); return this; }

        public InboxStyle addLine(CharSequence line) { inbox.addLine(line); return this; }

        public InboxStyle setSummaryText(CharSequence text) { inbox.setSummaryText(text); return this; }
    }
}

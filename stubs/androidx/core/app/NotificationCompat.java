/*
 * Stand-in for AndroidX's NotificationCompat. It shares the support library stand-in's builder
 * and inbox style, adds the notification channel, and hands the big-picture style on to the
 * platform's Notification.BigPictureStyle.
 */
package androidx.core.app;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

public class NotificationCompat extends android.support.v4.app.NotificationCompat {

    public static class Builder extends android.support.v4.app.NotificationCompat.Builder {
        public Builder(Context context, String channelId) {
            super(context);
            if (Build.VERSION.SDK_INT >= 26) {
                platform.setChannelId(channelId);
            }
        }
    }

    public static class BigPictureStyle extends Style {
        private final Notification.BigPictureStyle picture;

        public BigPictureStyle() {
            this(new Notification.BigPictureStyle());
        }

        private BigPictureStyle(Notification.BigPictureStyle picture) {
            super(picture);
            this.picture = picture;
        }

        public BigPictureStyle bigPicture(Bitmap bitmap) { picture.bigPicture(bitmap); return this; }

        public BigPictureStyle setSummaryText(CharSequence text) { picture.setSummaryText(text); return this; }
    }
}

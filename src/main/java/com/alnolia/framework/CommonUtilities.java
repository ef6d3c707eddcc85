package com.alnolia.framework;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * The app's own icon and label, for notifications posted by this plug-in.
 */
public class CommonUtilities {

	public static int getSmallIcon(Context ctx) {
		return ctx.getApplicationInfo().icon;
	}

	public static Bitmap getLargeIcon(Context ctx) {
		// Decodes the same resource as the small icon; decodeResource returns null when that
		// resource is not a bitmap.
		return BitmapFactory.decodeResource(ctx.getResources(), getSmallIcon(ctx));
	}

	public static String GetApplicationName(Context ctx) {
		return ctx.getPackageManager().getApplicationLabel(ctx.getApplicationInfo()).toString();
	}
}

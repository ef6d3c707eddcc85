package com.alnolia.framework;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

/**
 * Runtime permissions. Each requested permission is remembered, because the system tells "never
 * ask again" apart from "not asked yet" only after a first request.
 */
public class PermissionManager {
	private static final String PREFS_NAME = "REQUESTED_PERMISSIONS";

	@TargetApi(Build.VERSION_CODES.M)
	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		// The flags are written before the request is made, so isPermissionNeverAsk can tell a
		// first request from a denial with never ask again.
		SharedPreferences.Editor editor = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		for (String permission : permissions) {
			editor.putBoolean(permission, true);
		}
		editor.apply();
		activity.requestPermissions(permissions, requestCode);
	}

	public static boolean hasPermission(Context ctx, String permission) {
		return ContextCompat.checkSelfPermission(ctx, permission) == PERMISSION_GRANTED;
	}

	public static boolean hasPermissions(Context ctx, String[] permissions) {
		for (String permission : permissions) {
			if (!hasPermission(ctx, permission)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when the permission was asked for, is still denied, and the system no longer shows a
	 * rationale for it.
	 */
	public static boolean isPermissionNeverAsk(Activity activity, String permission) {
		// A permission that was never requested reads as false, so a fresh install is not taken
		// for never ask again.
		boolean asked = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(permission, false);
		return asked && !hasPermission(activity, permission)
				&& !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
	}
}

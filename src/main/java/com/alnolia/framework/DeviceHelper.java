/*
 * Static helpers that read device and app facts and check network state for callers that pass a
 * Context. Device identity comes from the secure Android ID, falling back to the first com.google
 * account name. Version name and code come from the app's own PackageInfo. Camera and store-scheme
 * checks ask the PackageManager, while network checks query ConnectivityManager or
 * TelephonyManager. A dialog helper sends the user to this app's system settings page, and no
 * state is kept between calls.
 */
package com.alnolia.framework;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.List;

public class DeviceHelper {

	public static String getDeviceId(Context ctx) {
		String deviceId = Settings.Secure.getString(ctx.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		// A blank or null ANDROID_ID falls back to the account name, so the result can still be
		// null when no com.google account exists.
		if (deviceId == null || deviceId.trim().equals(""))
			deviceId = getPrimaryAccount(ctx);

		return deviceId;
	}

	/**
	 * Package-private. Returns null when ctx is null or when the lookup throws
	 * NameNotFoundException, after printing the stack trace.
	 */
	static String getAppVersionName(Context ctx) {
		String version = null;

		if (ctx != null) {
			try {

				PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(
						ctx.getPackageName(), 0);

				version = pinfo.versionName;

			} catch (PackageManager.NameNotFoundException e) {

				e.printStackTrace();

			}
		}

		return version;
	}

	/**
	 * Returns -1 when ctx is null or when the package lookup fails.
	 */
	public static int getAppVersionCode(Context ctx) {
		int versionCode = -1;
		if (ctx != null) {
			try {

				PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(
						ctx.getPackageName(), 0);

				versionCode = pinfo.versionCode;

			} catch (PackageManager.NameNotFoundException e) {

				e.printStackTrace();

			}
		}

		return versionCode;
	}

	/**
	 * Any exception while reading the build field yields an empty string instead of propagating;
	 * getDeviceOEM below does the same.
	 */
	public static String getDeviceModel() {
		try {
			return Build.MODEL;
		} catch (Exception e) {
		}

		return "";
	}

	public static String getDeviceOEM() {
		try {
			return Build.MANUFACTURER;
		} catch (Exception e) {
		}

		return "";
	}

	// Name of the first Google account, or null if there is none
	private static String getPrimaryAccount(Context ctx) {
		String name = null;

		// Get the primary account; as defined in primary google account
		// type per Android.
		AccountManager am = AccountManager.get(ctx);
		Account[] accounts = am.getAccountsByType("com.google");
		// Only the first element is taken, in whatever order AccountManager returns them.
		if (accounts != null && accounts.length > 0) {
			name = accounts[0].name;
		}

		return name;
	}

	public static int getDeviceSupportedApiVersion() {

		return Build.VERSION.SDK_INT;
	}

	/**
	 * Either feature counts; the rear check runs first and short-circuits the front check.
	 */
	public static boolean hasCamera(Context ctx) {
		return (hasRearCamera(ctx) || hasFrontCamera(ctx));
	}

	public static boolean hasRearCamera(Context ctx) {
		return ctx.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA);
	}

	public static boolean hasFrontCamera(Context ctx) {
		return ctx.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA_FRONT);
	}

	/**
	 * Checks whether an activity handles the Amazon app store scheme.
	 * 
	 * @param applicationContext
	 * @return true if the amzn:// scheme can be resolved
	 */
	public static boolean isAmazonDevice(Context applicationContext) {
		/*
		 * is this an Amazon Device?
		 */
		Uri uri = Uri.parse("amzn://apps/android?s=dummy");
		final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		final PackageManager pm = applicationContext.getPackageManager();

		// MATCH_DEFAULT_ONLY keeps only activities that accept the DEFAULT category, which are the
		// ones a plain startActivity could launch. A single match is enough to return true.
		List<ResolveInfo> resolveInfo = pm.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		return resolveInfo.size() > 0;
	}

	/**
	 * Always reports no support; nothing is queried.
	 */
	public static boolean isADMSupported() {
		return false;
	}

	public static boolean isNetworkAvailable(Context context) {
		// A null context is rejected up front. A network counts as available only when an active
		// one exists and reports itself connected.
		if (context == null) {
			throw new NullPointerException("Context is Null");
		}
		ConnectivityManager conMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo i = conMgr.getActiveNetworkInfo();
		if (i == null)
			return false;
		if (!i.isConnected())
			return false;
		return true;
	}

	public static boolean isSlowNetwork(Context ctx) {
		if (ctx == null) {
			throw new NullPointerException("Context is Null");
		}
		TelephonyManager teleMan = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);
		int networkType = teleMan.getNetworkType();
		// Only EDGE, GPRS and CDMA are treated as slow; every other type, including unknown,
		// returns false.
		if (networkType == TelephonyManager.NETWORK_TYPE_EDGE
				|| networkType == TelephonyManager.NETWORK_TYPE_GPRS
				|| networkType == TelephonyManager.NETWORK_TYPE_CDMA) {
			return true;
		}
		return false;
	}

	public static boolean hasWifiNetworkConnection(Context ctx) {
		boolean status = false;
		if (ctx == null) {
			throw new NullPointerException("Context is Null");
		}
		ConnectivityManager conMgr = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Scans each entry and stops at the first connected one whose type name equals WIFI,
		// ignoring case. No matching entries gives false.
		NetworkInfo[] netInfo = conMgr.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
				if (ni.isConnected()) {
					status = true;
					break;
				}
		}

		return status;
	}

	public static boolean hasMobileNetworkConnection(Context ctx) {
		boolean status = false;
		if (ctx == null) {
			throw new NullPointerException("Context is Null");
		}
		ConnectivityManager conMgr = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Same scan as the Wi-Fi check, but matching the type name MOBILE.
		NetworkInfo[] netInfo = conMgr.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
				if (ni.isConnected()) {
					status = true;
					break;
				}
		}

		return status;
	}

	public static String showAlertMessage(Context ctx) {

		// The dialog is shown without waiting for the user, and the method always returns the
		// string TRUE. The Settings button opens settings through MainActivity.currentActivity(),
		// not through ctx.
		new AlertDialog.Builder(ctx)
				.setTitle("Alnolia Poker")
				.setMessage(
						"To enable Mic, Alnolia Poker needs access to microphone. Tap Settings and turn on microphone permission.")
				.setPositiveButton("Settings",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								opentoAppSettings(MainActivity.currentActivity(), 0);
							}
						})
				.setNegativeButton(android.R.string.cancel, null).show();
		return "TRUE";
	}

	public static void opentoAppSettings(Activity activity, int requestCode) {

		// Open the specific App Info page:
		Intent intent = new Intent(
				android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// The package: URI makes ACTION_APPLICATION_DETAILS_SETTINGS open this app's info page.
		// The request code is passed to startActivityForResult so the caller's onActivityResult
		// can match the return.
		intent.setData(Uri.parse("package:" + activity.getPackageName()));
		activity.startActivityForResult(intent, requestCode);
	}
}

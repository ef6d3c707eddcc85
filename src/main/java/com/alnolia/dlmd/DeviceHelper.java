/*
 * Gathers static facts about the device and its connectivity: an identifier with fallbacks, model
 * and maker, this app's version, camera features, whether a store-specific link resolves, and
 * several network checks. The methods keep no state and do not depend on each other, apart from
 * the chains noted below. The four network-state checks throw NullPointerException for a null
 * context, while the version getters return null or -1 instead. hasInternetAccess builds on
 * isNetworkAvailable by adding a real HTTP round trip, so it blocks the calling thread.
 */
package com.alnolia.dlmd;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class DeviceHelper {
    public static boolean isADMSupported() {
        return false;
    }

    /**
     * Tries three sources in order, moving on when the previous one gives null or only whitespace:
     * the telephony device id, then the secure ANDROID_ID setting, then the first account name.
     * Any exception from the telephony call is swallowed, and null comes back if all three fail.
     */
    public static String getDeviceId(Context context) {
        String deviceId = null;
        try {
            TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telMgr != null)
                deviceId = telMgr.getDeviceId();
        } catch (Exception ignored) {

        }
        if (deviceId == null || deviceId.trim().equals("")) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (deviceId == null || deviceId.trim().equals("")) {
                deviceId = getPrimaryAccount(context);
            }
        }
        return deviceId;
    }

    /**
     * Returns the versionName of this app's own package, or null for a null context or a failed
     * package lookup.
     */
    static String getAppVersionName(Context context) {
        String appVersionName = null;
        if (context != null) {
            try {
                appVersionName = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return appVersionName;

    }

    public static String getDeviceModel() {
        try {
            return android.os.Build.MODEL;
        } catch (Exception e) {
        }
        return "";
    }

    public static String getDeviceOEM() {
        try {
            return android.os.Build.MANUFACTURER;
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Name of the first account of type com.google, or null when there is none; this is the last
     * fallback of getDeviceId.
     */
    private static String getPrimaryAccount(Context context) {
        Account[] accounts = AccountManager.get(context)
                .getAccountsByType("com.google");
        if (accounts != null && accounts.length > 0)
            return accounts[0].name;
        return null;
    }

    /**
     * True if the system declares either the rear camera feature (FEATURE_CAMERA) or the front
     * camera feature.
     */
    public static boolean hasCamera(Context context) {
        return hasRearCamera(context) || hasFrontCamera(context);
    }

    public static boolean hasRearCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA);
    }

    public static boolean hasFrontCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FRONT);
    }

    /**
     * Builds a VIEW intent for a URI in the amzn scheme and reports whether any activity resolves
     * it as a default handler. One match is enough for true.
     */
    public static boolean isAmazonDevice(Context context) {
        Uri uri = Uri.parse("amzn://apps/android?s=dummy");
        Intent amazonStore = new Intent(Intent.ACTION_VIEW, uri);

        List<ResolveInfo> activities = context.getPackageManager()
                .queryIntentActivities(amazonStore,
                        PackageManager.MATCH_DEFAULT_ONLY);
        return activities.size() > 0;
    }

    /**
     * Looks only at the active network: true when one exists and reports itself connected, false
     * when there is none.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager
                    .getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        } else {
            throw new NullPointerException("Context is Null");
        }
    }

    /**
     * Confirms real reachability by requesting a URL expected to answer 204 with an empty body.
     * Any IOException, or having no active network, gives false.
     */
    public static boolean hasInternetAccess(Context context) {
        if (isNetworkAvailable(context)) {
            try {
                HttpURLConnection urlc = (HttpURLConnection) (new URL(
                        "http://clients3.google.com/generate_204")
                        .openConnection());
                urlc.setRequestProperty("User-Agent", "Android");
                urlc.setRequestProperty("Connection", "close");
                // Limits only the connect phase to 1.5 seconds.
                urlc.setConnectTimeout(1500);
                urlc.connect();
                // Both checks must pass. A 200 page, such as a login portal, fails the status
                // check, and getContentLength returns -1 when the header is absent, so such a
                // response also counts as not reached.
                boolean reached = (urlc.getResponseCode() == 204 && urlc.getContentLength() == 0);
                urlc.disconnect();
                return reached;
            } catch (IOException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Only the EDGE, GPRS and CDMA radio types count as slow; every other type, including unknown,
     * gives false. It reads the telephony network type alone and does not consult the active
     * connection.
     */
    public static boolean isSlowNetwork(Context context) {
        if (context != null) {
            int networkType = ((TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE))
                    .getNetworkType();
            if (networkType == TelephonyManager.NETWORK_TYPE_EDGE
                    || networkType == TelephonyManager.NETWORK_TYPE_GPRS
                    || networkType == TelephonyManager.NETWORK_TYPE_CDMA) {
                return true;
            } else {
                return false;
            }
        } else {
            throw new NullPointerException("Context is Null");
        }
    }

    /**
     * Scans every network entry for one whose type name is WIFI in any case and that is connected,
     * stopping at the first match.
     */
    public static boolean hasWifiNetworkConnection(Context context) {
        if (context != null) {
            boolean hasWifi = false;
            ConnectivityManager manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo[] allNetworks = manager.getAllNetworkInfo();
            for (NetworkInfo network : allNetworks) {
                if (network.getTypeName().equalsIgnoreCase("WIFI")
                        && network.isConnected()) {
                    hasWifi = true;
                    break;
                }
            }
            return hasWifi;
        } else {
            throw new NullPointerException("Context is Null");
        }
    }

    /**
     * Same scan as hasWifiNetworkConnection, but for the type name MOBILE.
     */
    public static boolean hasMobileNetworkConnection(Context context) {
        if (context != null) {
            boolean hasMobileNetwork = false;
            ConnectivityManager manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo[] allNetworks = manager.getAllNetworkInfo();
            for (NetworkInfo network : allNetworks) {
                if (network.getTypeName().equalsIgnoreCase("MOBILE")
                        && network.isConnected()) {
                    hasMobileNetwork = true;
                    break;
                }
            }
            return hasMobileNetwork;
        } else {
            throw new NullPointerException("Context is Null");
        }
    }

    /**
     * Integer counterpart of getAppVersionName: -1 for a null context or a failed lookup.
     */
    public static int getAppVersionCode(Context context) {
        int appVersionCode = -1;
        if (context != null) {
            try {
                appVersionCode = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return appVersionCode;

    }

    /**
     * The API level of the platform the device runs, not the app's target level.
     */
    public static int getDeviceSupportedApiVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

}

/*
 * Checks the dlmd DeviceHelper against Robolectric's shadow services. Each test sets device state
 * through a shadow (telephony, secure settings, accounts, build fields, package features,
 * connectivity) and then reads it back through the static helper. Order inside a test matters,
 * because later steps remove or override the source an earlier assertion used.
 */
package com.alnolia.dlmd;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceHelperTest {
    /**
     * Robolectric builds a fresh application for each test, so settings, accounts and shadow state
     * set in one test do not reach the next.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void deviceIdFallsBackFromTelephonyToAndroidIdToAccount() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId("imei-1");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-1");
        shadowOf(AccountManager.get(app)).addAccount(new Account("player@gmail.example", "com.google"));
        assertEquals("imei-1", DeviceHelper.getDeviceId(app));

        // With the telephony id cleared, the helper falls through to ANDROID_ID even though an
        // account exists. This pins the order of the sources, not just their presence.
        shadowOf(telephony).setDeviceId(null);
        assertEquals("android-1", DeviceHelper.getDeviceId(app));
        // A single space counts as no id: the expected result is the account name, so a blank
        // ANDROID_ID is skipped rather than returned.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, " ");
        assertEquals("player@gmail.example", DeviceHelper.getDeviceId(app));
    }

    @Test
    public void deviceAndAppFacts() {
        ShadowBuild.setModel("Pixel Test");
        ShadowBuild.setManufacturer("Maker");
        assertEquals("Pixel Test", DeviceHelper.getDeviceModel());
        assertEquals("Maker", DeviceHelper.getDeviceOEM());
        assertEquals(35, DeviceHelper.getDeviceSupportedApiVersion());
        assertEquals(1, DeviceHelper.getAppVersionCode(app));
        assertEquals("1.0", DeviceHelper.getAppVersionName(app));
        assertFalse(DeviceHelper.isADMSupported());

        // Both camera features are turned off first. Turning on only the front one then makes
        // hasCamera true, so either feature is enough.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, false);
        assertFalse(DeviceHelper.hasCamera(app));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        assertTrue(DeviceHelper.hasCamera(app));

        assertFalse(DeviceHelper.isAmazonDevice(app));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.amazon.venezia";
        store.activityInfo.name = "Store";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?s=dummy")), store);
        assertTrue(DeviceHelper.isAmazonDevice(app));
    }

    /**
     * ShadowNetworkInfo.newInstance takes no type name, so it is set by reflection. The built info
     * is always available, and its connected flag is as given.
     */
    private static NetworkInfo network(int type, String name, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(null, type, 0, true, connected);
        ReflectionHelpers.setField(info, "mTypeName", name);
        return info;
    }

    @Test
    public void networkKinds() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, "WIFI", true);
        NetworkInfo mobile = network(ConnectivityManager.TYPE_MOBILE, "MOBILE", false);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        assertTrue(DeviceHelper.hasWifiNetworkConnection(app));
        assertFalse(DeviceHelper.hasMobileNetworkConnection(app));

        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The phone-state permission is granted before the network-type checks. EDGE is then
        // expected to count as slow and LTE as not slow.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
        assertTrue(DeviceHelper.isSlowNetwork(app));
        shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        assertFalse(DeviceHelper.isSlowNetwork(app));

        // The active network becomes the mobile info built as not connected. Both availability
        // checks must therefore answer false, even though the Wi-Fi entry is connected.
        shadowOf(connectivity).setActiveNetworkInfo(mobile);
        assertFalse(DeviceHelper.isNetworkAvailable(app));
        assertFalse(DeviceHelper.hasInternetAccess(app));
    }
}

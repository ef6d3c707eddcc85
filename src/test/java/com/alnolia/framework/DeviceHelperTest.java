/*
 * Checks the framework DeviceHelper through Robolectric shadows: device id fallback, app version,
 * camera, network speed and availability. It also checks the alert whose positive button opens
 * this app's system settings page for a result.
 */
package com.alnolia.framework;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void deviceFactsFallBackFromAndroidIdToAccount() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-2");
        assertEquals("android-2", DeviceHelper.getDeviceId(app));
        // An empty ANDROID_ID makes getDeviceId fall back to the first account's name, added on
        // the next line.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        shadowOf(AccountManager.get(app)).addAccount(new Account("player@gmail.example", "com.google"));
        assertEquals("player@gmail.example", DeviceHelper.getDeviceId(app));

        assertEquals(1, DeviceHelper.getAppVersionCode(app));
        assertEquals("1.0", DeviceHelper.getAppVersionName(app));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        assertTrue(DeviceHelper.hasCamera(app));
        assertFalse(DeviceHelper.isAmazonDevice(app));

        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Unlike the dlmd test, no phone-state permission is granted before GPRS is expected to
        // read as slow.
        shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_GPRS);
        assertTrue(DeviceHelper.isSlowNetwork(app));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(DeviceHelper.isNetworkAvailable(app));
    }

    @Test
    public void alertSettingsButtonOpensTheAppSettingsPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class)).setup().get();
        // showAlertMessage answers with the string "TRUE", not a boolean, and leaves the dialog
        // showing.
        assertEquals("TRUE", DeviceHelper.showAlertMessage(activity));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The settings screen is started for a result, with a package: URI naming the app's
        // package, which in this configuration is com.alnolia.dlmd.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.alnolia.dlmd", settings.getDataString());
    }
}

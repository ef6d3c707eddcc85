/*
 * Stand-in for the GCM client's registrar. Registration needs Google's services package
 * (com.google.android.gsf); the request is sent to it, and the id that comes back through
 * GCMBaseIntentService is stored here.
 */
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

public final class GCMRegistrar {
    private static final String GSF_PACKAGE = "com.google.android.gsf";
    private static final String PREFS_NAME = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    public static void checkDevice(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new UnsupportedOperationException("Device does not have package " + GSF_PACKAGE);
        }
    }

    /** Checks that the app declares the service that receives the registration and messages. */
    public static void checkManifest(Context context) {
        Intent service = new Intent().setClassName(context, context.getPackageName() + ".GCMIntentService");
        ResolveInfo info = context.getPackageManager().resolveService(service, 0);
        if (info == null) {
            throw new IllegalStateException("No service " + service.getComponent().getClassName() + " in the manifest");
        }
    }

    public static String getRegistrationId(Context context) {
        // The id is kept across app updates here; the GCM library gives an empty id once the app
        // version changes.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
    }

    static void setRegistrationId(Context context, String regId) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(PROPERTY_REG_ID, regId).apply();
    }

    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
        intent.setPackage(GSF_PACKAGE);
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        intent.putExtra("sender", String.join(",", senderIds));
        context.startService(intent);
    }
}

/*
 * Declares how to launch an activity or intent sender for a result, with the outcome delivered to
 * a listener passed with each call instead of a request code. It also declares a hook for
 * permission request results.
 */
package com.alnolia.dlmd;

import android.content.Intent;
import android.content.IntentSender;

public interface ActivityStarter {
    void startActivityForResult(Intent activityIntent, OnActivityResultListener activityResultListener);

    void startIntentSenderForResult(IntentSender intent, Intent fillInIntent, int flagsMask, int flagsValues,
                                    int extraFlags, OnActivityResultListener activityResultListener) throws IntentSender.SendIntentException;

    void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults);
}

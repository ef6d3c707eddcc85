/*
 * Routes activity results back to the listener that started each request. Each start call puts its
 * listener in a shared sparse map under a fresh request code and passes that code to the wrapped
 * Activity. The host activity must forward its own onActivityResult here, where the matching
 * listener is called once and then dropped.
 */
package com.alnolia.dlmd;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.util.Log;
import android.util.SparseArray;

public class ActivityStarterImpl implements ActivityStarter {
    private static final String LOG_TAG = "ActivityStarterImpl";

    private Activity mActivity = null;
    /**
     * Next candidate request code. It starts at 1000, goes up by one on each allocation, and
     * restarts at 0 once incrementing past Integer.MAX_VALUE turns it negative.
     */
    private int mNextRequestCode = 1000;
    /**
     * Pending listeners keyed by request code; an entry lives from registration until its result
     * arrives.
     */
    private SparseArray<OnActivityResultListener> mRegisteredListeners = new SparseArray<OnActivityResultListener>();

    public ActivityStarterImpl(Activity activity) {
        mActivity = activity;
    }

    /**
     * Returns true only when the code belonged to a registered listener, so the caller can tell
     * these results apart from ones it must handle itself. Unknown codes leave the map untouched.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOG_TAG, String.format("onActivityResult() - Received activity result: request code = %s, result code = %s, data = %s", requestCode, resultCode, data));

        OnActivityResultListener listener = mRegisteredListeners.get(requestCode);
        if (listener != null) {
            listener.onActivityResult(resultCode, data);
            // Removing the entry after the callback frees the code so getNextRequestCode can hand
            // it out again.
            mRegisteredListeners.remove(requestCode);
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public void startActivityForResult(Intent intent, OnActivityResultListener listener) {
        int requestCode = registerListener(listener);
        Log.d(LOG_TAG, String.format("startActivityForResult() - Intent = %s, listener = %s, request code = %s", intent, listener, requestCode));
        mActivity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startIntentSenderForResult(IntentSender intent, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags, OnActivityResultListener listener) throws IntentSender.SendIntentException {
        int requestCode = registerListener(listener);

        Log.d(LOG_TAG, String.format("startIntentSenderForResult() - Intent sender = %s, fill-in intent = %s, flags mask = %h, flags values = %h, extra flags = %h, listener = %s, request code = %s", intent, fillInIntent, flagsMask, flagsValues, extraFlags, listener, requestCode));
        mActivity.startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags);
    }

    /**
     * Probes codes upward from mNextRequestCode and skips any still held by a pending listener.
     * For example, with 1000 pending and the counter at 1000, it returns 1001 and leaves the
     * counter at 1002.
     */
    private int getNextRequestCode() {
        while (true) {
            // If we've overflown, reset to the beginning of the number range
            if (mNextRequestCode < 0) {
                mNextRequestCode = 0;
            }

            // If the current code isn't taken, return it
            if (mRegisteredListeners.indexOfKey(mNextRequestCode) < 0) {
                int code = mNextRequestCode;
                mNextRequestCode++;
                return code;
            }

            // Else continue with the next code
            mNextRequestCode++;
        }
    }

    private int registerListener(OnActivityResultListener listener) {
        int requestCode = getNextRequestCode();
        mRegisteredListeners.put(requestCode, listener);
        return requestCode;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.e("Rowan", "for " + requestCode);
    }
}

/*
 * Stand-in for the Unity engine's player view: no engine runs here. UnitySendMessage delivers
 * nothing; it logs each message under the tag "Unity" as "object.method(text)", so that a run can
 * read what the plug-in told Unity.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }

    public void quit() {
        if (currentActivity == getContext()) {
            currentActivity = null;
        }
    }
}

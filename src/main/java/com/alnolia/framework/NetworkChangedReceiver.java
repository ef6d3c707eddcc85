/*
 * Computes network availability on each broadcast and sends it to the Unity object
 * "GameController" as the text "true" or "false". A failed send is only logged.
 */
package com.alnolia.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * Tells the "GameController" object whether a network is available after each connectivity
 * change.
 */
public class NetworkChangedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			UnityPlayer.UnitySendMessage("GameController", "OnNetworkChange", String.valueOf(DeviceHelper.isNetworkAvailable(context)));
		} catch (Exception e) {
			Log.i("AlnoliaPlugin", "UnitySendMessage failed" + e.getMessage());
		} catch (UnsatisfiedLinkError unsatisfied) {
			// UnsatisfiedLinkError is an Error, not an Exception, so it needs its own catch;
			// without it, a missing native Unity library would escape onReceive.
			Log.i("AlnoliaPlugin", "UnitySendMessage failed" + unsatisfied.getMessage());
		}
	}
}

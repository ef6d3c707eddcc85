/*
 * Stand-in for Firebase messaging's Unity activity: a plain UnityPlayerActivity.
 */
package com.google.firebase;

import com.unity3d.player.UnityPlayerActivity;

/**
 * Adds nothing; Firebase's version also passes notification intents on to messaging.
 */
public class MessagingUnityPlayerActivity extends UnityPlayerActivity {
}

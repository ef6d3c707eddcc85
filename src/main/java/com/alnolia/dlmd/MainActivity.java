/*
 * Bridges a Unity game to Android services. Lifecycle callbacks register for connectivity
 * broadcasts, start push registration and route each incoming intent through onNewIntent. That
 * step records the launch URL, saves any ref_id it carries and clears clicked notifications. Other
 * public methods, called from Unity through the static mActivity, open share choosers, check and
 * request permissions and format numbers. Network changes, permission results and rationale-dialog
 * refusals are pushed back to Unity as string messages. Several steps read mActivity, so it has to
 * be assigned before any of them runs.
 */
package com.alnolia.dlmd;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;

import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Unity-facing bridge activity. Native calls reach it through the static mActivity, which onCreate
 * sets before anything else runs and onDestroy clears. Results go back to the "GameController"
 * object through UnitySendMessage.
 */
public class MainActivity extends UnityPlayerActivity implements ActivityStarter {
    /**
     * Preferences file whose keys are notification ids written as decimal strings; onNewIntent
     * removes the key of a clicked notification.
     */
    public static final String PREFS_NAME = "PUSH_NOTIFICATIONS";
    /**
     * Intent action that marks a launch from a notification, with the notification's int id
     * carried under NOTIFICATIONID.
     */
    public static final String NOTIFICATION_CLICKED_ACTION = "notificationclicked";
    public static final String NOTIFICATIONID = "notificationid";
    public static MainActivity mActivity = null;
    /**
     * Request codes passed to requestPermissions; onRequestPermissionsResult switches on them to
     * know which permission to report to Unity.
     */
    private static final int MY_PERMISSIONS_REQUEST_GET_ACCOUNTS = 1;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 2;
    /**
     * Owns the listener-based result flow; it gets its Activity here so it can start activities
     * and receive their results through onActivityResult.
     */
    private ActivityStarterImpl mActivityStarterImpl = new ActivityStarterImpl(this);
    private String mListener;
    private NetworkChangedReceiver networkReceiver_;
    /**
     * Push registration id taken from GCMRegistrar when one is already stored; it stays null until
     * one is set.
     */
    private String pushToken;
    /**
     * Last URL seen in an incoming intent with its string extras merged in; it is replaced only by
     * intents that carry data and is cleared by removeurl.
     */
    private String urllink = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must be set before the next call and before onNewIntent, because both read mActivity. If
        // it were still null, push registration would throw inside its try block and be logged as
        // an unsupported device.
        mActivity = this;
        startPushNotificationRegistration();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        networkReceiver_ = new NetworkChangedReceiver();
        // The receiver is kept in a field so onDestroy can unregister exactly this instance.
        registerReceiver(networkReceiver_, intentFilter);

        // Handles the launch intent the same way as later intents, so a URL or notification click
        // that starts the activity is not lost.
        onNewIntent(getIntent());

        try {
            // Loads the AsyncTask class now, on the main thread during onCreate; any failure is
            // swallowed.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            // ignored
        }
    }


    /**
     * Inner, non-static receiver, so each connectivity broadcast calls back into the enclosing
     * activity.
     */
    public class NetworkChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            onNetworkChange();
        }
    }

    @Override
    protected void onDestroy() {

        if (networkReceiver_ != null) {
            try {
                // Unregistering can throw if the receiver is no longer registered; that is ignored
                // so super.onDestroy still runs.
                unregisterReceiver(networkReceiver_);
            } catch (Exception e) {
                // ignored
            }
        }
        // Clears the static only when it still points at this instance, so a newer activity that
        // already replaced it keeps its reference.
        if (mActivity == this) {
            mActivity = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to the starter first and reach the Unity activity's handler only when the
        // starter reports the request code as not handled.
        if (!mActivityStarterImpl.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, OnActivityResultListener listener) {
        mActivityStarterImpl.startActivityForResult(intent, listener);
    }

    @Override
    public void startIntentSenderForResult(IntentSender intent, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags, OnActivityResultListener listener) throws IntentSender.SendIntentException {
        mActivityStarterImpl.startIntentSenderForResult(intent, fillInIntent, flagsMask, flagsValues, extraFlags, listener);
    }

    public void setListener(String name) {
        mListener = name;
    }

    public void setPushToken(String token) {
        pushToken = token;
    }

    public String getPushToken() {
        return pushToken;
    }

    public void showActionBarNotification(String title, String text, byte[] data) {
        Log.e("Avery", text);
        if (data != null) {
            BitmapFactory.decodeByteArray(data, 0, data.length);
        }
    }

    private void startPushNotificationRegistration() {
        //check if device supports gcm
        try {

            GCMRegistrar.checkDevice(mActivity.getApplicationContext());
            //verifies the manifest is set up for GCM
            GCMRegistrar.checkManifest(mActivity.getApplicationContext());
            //gets the registration id and store in a variable
            final String regId = GCMRegistrar.getRegistrationId(mActivity.getApplicationContext());

            // A stored, non-empty id is used at once. Otherwise a registration request is sent and
            // pushToken stays null for now.
            if (regId != null && regId.length() >= 1) {
                Log.i("Blake", regId);
                setPushToken(regId);
            } else {
                GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
                Log.i("Blake", "reg id was null... retrying");
            }
        } catch (Exception e) {
            Log.i("Avery", " device does not support push notification registratrion");
        }

    }

    public boolean isNetworkAvailable() {
        return DeviceHelper.isNetworkAvailable(this);
    }

    private void onNetworkChange() {
        try {
            Log.i("Avery", " Forcefully sending this data to unity");
            // Sends "true" or "false". UnitySendMessage is native, so a missing native link
            // appears as UnsatisfiedLinkError, an Error that the Exception clause would not catch.
            UnityPlayer.UnitySendMessage("GameController", "OnNetworkChange", String.valueOf(DeviceHelper.isNetworkAvailable(this)));
        } catch (Exception e) {
            Log.i("Avery", "UnitySendMessage failed" + e.getMessage());
        } catch (java.lang.UnsatisfiedLinkError unsatisfied) {
            Log.i("Avery", "UnitySendMessage failed" + unsatisfied.getMessage());
        }
    }

    public void share(){

        // Plain-text send intent with a fixed subject and body, shown in a system chooser so the
        // user picks the target app.
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        String shareBody = " Download from - https://game.example/download.html";
        String shareSub = "Play Carrom Live! with me.";
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareSub);
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }



    public void shareLimited(){

        getResources();

        Intent emailIntent = new Intent();
        emailIntent.setAction(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_TEXT, "EXTRA TEXT");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "EXTRA SUBJECT");
        emailIntent.setType("message/rfc822");

        PackageManager pm = getPackageManager();
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");


        // The chooser wraps the email intent, and the apps found below are added to it as extra
        // initial choices.
        Intent openInChooser = Intent.createChooser(emailIntent, "Share Chooser Text");

        // Finds every activity that accepts a plain-text send, then picks from them by
        // package-name substring.
        List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
        List<LabeledIntent> intentList = new ArrayList<>();
        for (int i = 0; i < resInfo.size(); i++) {
            // Extract the label, append it, and repackage it in a LabeledIntent
            ResolveInfo ri = resInfo.get(i);
            String packageName = ri.activityInfo.packageName;
            // Tested first, so a package containing "android.email" only retargets the email
            // intent and gets no labelled entry.
            if(packageName.contains("android.email")) {
                emailIntent.setPackage(packageName);
            } else if(packageName.contains("twitter") || packageName.contains("facebook") || packageName.contains("mms") || packageName.contains("android.gm")) {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                if(packageName.contains("twitter")) {
                    intent.putExtra(Intent.EXTRA_TEXT, "TWITTER");
                } else if(packageName.contains("facebook")) {
                    intent.putExtra(Intent.EXTRA_TEXT, "FACEBOOK");
                } else if(packageName.contains("mms")) {
                    intent.putExtra(Intent.EXTRA_TEXT, "MMS");
                } else if(packageName.contains("android.gm")) {
                    intent.putExtra(Intent.EXTRA_TEXT, "Gmail extra");
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Gmail extra text");
                    intent.setType("message/rfc822");
                }

                // LabeledIntent keeps the app's own label and icon, so the entry looks like that
                // app in the chooser.
                intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
            }
        }

        // convert intentList to array
        LabeledIntent[] extraIntents = intentList.toArray( new LabeledIntent[ intentList.size() ]);

        openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        startActivity(openInChooser);

    }

    public void shareLimited2(String app_filter, String subject, String shareText){
        // The filter is a comma-separated list of app labels. It is not trimmed or lowercased, so
        // each entry must match a lowercased label exactly, for example "whatsapp,gmail"; " gmail"
        // with a leading space matches nothing.
        String[] list = app_filter.split(",");

        String [] excludedComponents = new String[] {"com.any.package", "net.other.package"};

        // The Intent that all of the target apps should match
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

        startActivity(generateCustomChooserIntent(shareIntent, excludedComponents, list));
    }

    /**
     * Builds a chooser limited to apps whose lowercased label appears in allowedApp and whose
     * package is not in forbiddenChoices. With no match it falls back to a chooser over all apps
     * for the prototype.
     */
    private Intent generateCustomChooserIntent(Intent prototype, String[] forbiddenChoices, String[] allowedApp) {
        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        List<HashMap<String, String>> intentMetaInfo = new ArrayList<HashMap<String, String>>();
        Intent chooserIntent;

        // Queries by action and MIME type only, so extras on the prototype do not affect which
        // activities are found.
        Intent dummy = new Intent(prototype.getAction());
        dummy.setType(prototype.getType());
        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(dummy, 0);

        HashSet<String> acceptedPackages = new HashSet<>();

        if (!resInfo.isEmpty()){
            for (ResolveInfo resolveInfo : resInfo) {
                if (resolveInfo.activityInfo == null || Arrays.asList(forbiddenChoices).contains(resolveInfo.activityInfo.packageName)){
                    continue;
                }

                HashMap<String, String> info = new HashMap<String, String>();
                info.put("packageName", resolveInfo.activityInfo.packageName);
                info.put("className", resolveInfo.activityInfo.name);
                String simplename =  String.valueOf(resolveInfo.activityInfo.loadLabel(getPackageManager()));
                info.put("simpleName", simplename);

                // Keeps at most one activity per package. The first activity in the query result
                // that passes the allowed-label check wins, and an earlier activity of the same
                // package with an unlisted label does not block a later listed one.
                if(acceptedPackages.contains(resolveInfo.activityInfo.packageName))
                    continue;

                if (!Arrays.asList(allowedApp).contains(simplename.toLowerCase()))
                    continue;

                acceptedPackages.add(resolveInfo.activityInfo.packageName);

                intentMetaInfo.add(info);
            }

            if (!intentMetaInfo.isEmpty()) {
                // create the custom intent list
                for (HashMap<String, String> metaInfo : intentMetaInfo) {
                    // Each target is a copy of the prototype, so it keeps its text and subject and
                    // is pinned to one package and class.
                    Intent targetedShareIntent = (Intent) prototype.clone();
                    targetedShareIntent.setPackage(metaInfo.get("packageName"));
                    targetedShareIntent.setClassName(metaInfo.get("packageName"), metaInfo.get("className"));
                    targetedShareIntents.add(targetedShareIntent);
                }
                String name = "Share Via";
                name = name.substring(0, 1).toUpperCase() + name.substring(1);
                // The last target becomes the chooser's main intent and is removed from the list,
                // and the rest become initial intents. With targets A, B and C, C is the main
                // intent and A and B are extras, so each appears once.
                chooserIntent = Intent.createChooser(targetedShareIntents.remove(targetedShareIntents.size() - 1), name);
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                return chooserIntent;
            }
        }
        // Reached when nothing resolved or no app passed the filters; the chooser then lists every
        // app that accepts the prototype, with an empty title.
        return Intent.createChooser(prototype, "");
    }
    public void setLocale() {
        NumberFormatter.setLocale(this);
    }

    /**
     * Formats as currency with no fraction digits in the locale saved by setLocale, or in
     * Locale.US if setLocale was never called: 1234567 gives "$1,234,567" in US.
     */
    public String formatNumber(long number) {
        return NumberFormatter.formatNumber(number);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The system UI flags below need API 11 or later, so older devices keep the default
        // window.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return;
        }

        if (hasFocus) {

            // Applies the flags 100 ms after focus returns rather than at once, then adds them
            // again on every later regain of focus.
            final int runnableDelay = 100;

            getWindow().getDecorView().postDelayed(new Runnable()
            {
                @SuppressLint("NewApi")
                @Override
                public void run() {
                    // Starts from the current flags and only adds to them, so nothing the window
                    // already set is cleared.
                    int flags = getWindow().getDecorView().getSystemUiVisibility();

                    // Each block adds the flags its API level supports: navigation hidden from 14,
                    // layout and fullscreen from 16, sticky immersive from 19.
                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                    }
                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
                    }

                    // immersive sticky mode
                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
                        flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                    }

                    getWindow().getDecorView().setSystemUiVisibility(flags);

                }
            }, runnableDelay);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Uri uri = intent.getData();
        Bundle bndl = intent.getExtras();
        // Intents without a data URI leave urllink unchanged.
        if (uri != null) {
            if(bndl != null) {
                Uri.Builder builder = uri.buildUpon();
                for (String key : bndl.keySet()) {
                    Object obj = bndl.get(key);
                    if (obj instanceof String)
                        builder.appendQueryParameter(key, (String) obj);
                }
                uri = builder.build();
            }

            urllink = uri.toString();
            Log.i("Casey", " onNewIntent received URL : " + urllink);
            //extract the ref id
            if (!urllink.isEmpty() && (urllink.contains("?"))) {
                // Only the text between the first and the second "?" is examined, and within it
                // only the first parameter.
                String[] ref = urllink.split("\\?");
                Log.i("Casey", " url not empty ");
                //now ref[1] contains ref_id=1234&src=stamp
                String refId = ref.length > 1 ? ref[1] : "";
                if (refId.contains("&")) {
                    refId = refId.split("\\&")[0];
                }

                if (!refId.isEmpty() && refId.contains("=")) {
                    Log.i("Casey", "contains =");
                    String[] val = refId.split("\\=");
                    // A parameter with an empty value such as "ref_id=" splits into one element
                    // and is skipped.
                    if (val.length > 1 && val[0].equals("ref_id")) {
                        Log.i("Casey", "contains ref id");
                        SharedPreferences settings = mActivity.getSharedPreferences("REFERRERS", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("com.alnolia.installreferernotifier.referrers", val[1]);
                        // Written with commit, so the referral id is on disk before onNewIntent
                        // returns.
                        editor.commit();
                        Log.i("Casey", " setting as" + val[1]);

                    }
                }

            }

            Log.i("Checking", " onNewIntent received URL : " + urllink);
        }

        //if notification clicked
        if (intent.getAction() != null && intent.getAction().equals(NOTIFICATION_CLICKED_ACTION)) {
            // A missing extra falls back to id 0, so notification 0 is cancelled and its
            // preference key "0" removed.
            int notificationid = intent.getIntExtra(NOTIFICATIONID, 0);
            NotificationManager mNotificationManager = (NotificationManager) mActivity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

            mNotificationManager.cancel(notificationid);
            SharedPreferences sharedPref = mActivity.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.remove(Integer.toString(notificationid));
            editor.apply();
        }


    }

    /**
     * Returns the last received URL or null. Reading it does not consume it; Unity calls removeurl
     * for that.
     */
    public String geturl() {
        Log.i("Checking", " Seturl returned " +urllink);
        return urllink;
    }

    /**
     * Always returns null after clearing, so the next geturl returns null until an intent with
     * data arrives.
     */
    public String removeurl(){
        urllink = null;
        return urllink;

    }

    public String shareOnWatsApp(String textMsg, String imagePath)
    {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.setPackage("com.whatsapp");
        // Message and image path are sent together as one plain-text body, separated by a newline;
        // no image stream is attached.
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, textMsg + "\n" + imagePath);


        try {
            mActivity.startActivity(shareIntent);
            return "success";
        } catch (ActivityNotFoundException ex) {
            // ActivityNotFoundException means no WhatsApp activity accepts the intent, and Unity
            // gets "error" instead of an exception.
            return "error";
        }
    }

    /**
     * Reverses URL encoding: "a%20b+c" becomes "a b c", because URLDecoder also turns "+" into a
     * space.
     */
    public String decodeUrl(String s) {

        String decoded = null;
        try {
            // On UnsupportedEncodingException or a malformed escape this returns null. A null
            // input is not guarded.
            decoded = URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }

        return decoded;
    }

    public boolean isPermissionGranted(String permission) {
        if (ContextCompat.checkSelfPermission(mActivity,
                permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * requestPermissions needs API 23. Only the two listed permissions are handled, and for any
     * other no request is made and Unity gets no result.
     */
    @SuppressLint("NewApi")
    public void askForPermission(String permission) {
        switch (permission) {
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                requestPermissions(new String[]{permission}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                break;
            case Manifest.permission.GET_ACCOUNTS:
                // When Android asks for a rationale, the request waits for the dialog. OK requests
                // the permission, and Cancel reports ":false" to Unity at once.
                if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, permission)) {
                    showMessageOKCancel("You need to allow access to Contacts to be able to login",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE)
                                        requestPermissions(new String[]{
                                                        Manifest.permission.GET_ACCOUNTS},MY_PERMISSIONS_REQUEST_GET_ACCOUNTS);
                                    else
                                        UnityPlayer.UnitySendMessage("GameController", "OnGetPermissionResult",
                                                Manifest.permission.GET_ACCOUNTS+":"+false);
                                }
                            });
                    return;
                }

                requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, MY_PERMISSIONS_REQUEST_GET_ACCOUNTS);
                break;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The dialog is
     * built on the UI thread because askForPermission may be called from another thread.
     */
    private static void showMessageOKCancel(final String message, final DialogInterface.OnClickListener okListener) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder;
                // Lollipop and later use the Material light alert theme; older versions use the
                // default dialog theme.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(mActivity,
                            android.R.style.Theme_Material_Light_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(mActivity);
                }
                builder.setMessage(message);
                builder.setPositiveButton("OK", okListener);
                builder.setNegativeButton("Cancel", okListener);
                builder.create();
                builder.show();
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Unity receives "permission:true" or "permission:false", for example
        // "android.permission.GET_ACCOUNTS:true". An empty grantResults array, as when the request
        // is interrupted, counts as not granted.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e("Casey", "Granted");
                    UnityPlayer.UnitySendMessage("GameController", "OnGetPermissionResult",
                            Manifest.permission.WRITE_EXTERNAL_STORAGE+":"+true);
                }
                else{
                    Log.e("Casey","Not Granted");
                    UnityPlayer.UnitySendMessage("GameController", "OnGetPermissionResult",
                            Manifest.permission.WRITE_EXTERNAL_STORAGE+":"+false);
                }
                break;

            // Reached both from the direct request and from OK in the rationale dialog, because
            // both use the same request code.
            case MY_PERMISSIONS_REQUEST_GET_ACCOUNTS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e("Casey", "Granted");
                    UnityPlayer.UnitySendMessage("GameController", "OnGetPermissionResult",
                            Manifest.permission.GET_ACCOUNTS+":"+true);
                }
                else{
                    Log.e("Casey","Not Granted");
                    UnityPlayer.UnitySendMessage("GameController", "OnGetPermissionResult",
                            Manifest.permission.GET_ACCOUNTS+":"+false);
                }
                break;
        }
    }
}

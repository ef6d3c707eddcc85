/*
 * Drives the dlmd MainActivity and its helpers through Robolectric and asserts on what they leave
 * behind. It covers push registration, the deep-link URL with its referrer, push and local
 * notifications, sharing, permissions, result listeners, number formatting and immersive mode.
 * Push messages go through the GCMIntentService. Messages sent to Unity are read back with
 * UnityMessages.all(). Static state (UnityPlayer.currentActivity, background mode) is reset before
 * each test, because it outlives the activity and would otherwise leak between tests.
 */
package com.alnolia.dlmd;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.google.android.gcm.GCMRegistrar;
import com.alnolia.UnityMessages;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Static fields survive from one test to the next in the same JVM. Clearing them makes
        // each test start with no Unity activity and with foreground mode.
        UnityPlayer.currentActivity = null;
        LocalNotificationNotifier.setBackgroundMode(false);
    }

    private ActivityController<MainActivity> launch(Intent intent) {
        // setup() runs create, start, post-create, resume and visible. Every launched activity has
        // therefore already finished onCreate and onResume before the test reads it.
        return Robolectric.buildActivity(MainActivity.class, intent.setClass(app, MainActivity.class)).setup();
    }

    /**
     * Creates the service and hands it the intent with start id 1. It then idles every looper, not
     * only the main one, so work the service queues elsewhere finishes before the caller asserts.
     */
    private void push(Intent intent) {
        Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    /**
     * Builds a RECEIVE intent with the id, payload and link extras. Any of the three may be null,
     * which the tests use to exercise messages without an id or link.
     */
    private static Intent message(String id, String text, String url) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("notification_id", id)
                .putExtra("payload", text).putExtra("action_url", url);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Reads the inbox-style lines the notification shows, one per unread message.
     */
    private static CharSequence[] lines(Notification notification) {
        return notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
    }

    /**
     * Installing a package under the services package name is what makes launch send the REGISTER
     * service intent addressed to that package.
     */
    @Test
    public void launchRegistersForPushAndReceivesTheToken() {
        PackageInfo gsf = new PackageInfo();
        gsf.packageName = "com.google.android.gsf";
        shadowOf(app.getPackageManager()).installPackage(gsf);

        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        assertSame(activity, MainActivity.mActivity);
        assertSame(activity, UnityPlayer.currentActivity);
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
        assertEquals("com.google.android.gsf", request.getPackage());

        // The REGISTRATION intent carries the token to the service, which stores it where the
        // activity's getPushToken finds it.
        push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "token-1"));
        assertEquals("token-1", activity.getPushToken());

        // A second launch reads the stored token. Because getNextStartedService consumed the first
        // request, a null here means the second launch sent no new registration.
        MainActivity next = launch(new Intent(Intent.ACTION_MAIN)).get();
        assertEquals("token-1", next.getPushToken());
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Without the services package, launch neither registers nor fails. The token and the
     * deep-link URL both stay null.
     */
    @Test
    public void launchWithoutGoogleServicesGoesOn() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        assertNull(activity.getPushToken());
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(activity.geturl());
    }

    @Test
    public void deepLinkCarriesStringExtrasAndSavesTheReferrer() {
        // The String extra "level" is appended as a query parameter, but the int extra "count" is
        // not, so only String extras reach the URL.
        MainActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("dlmd://open?ref_id=1234&src=stamp"))
                .putExtra("level", "3").putExtra("count", 5)).get();
        assertEquals("dlmd://open?ref_id=1234&src=stamp&level=3", activity.geturl());
        // ref_id is the first query parameter here, so its value 1234 is stored as the referrer.
        assertEquals("1234", referrer());
        // removeurl returns null and clears the stored URL, as the following geturl shows.
        assertNull(activity.removeurl());
        assertNull(activity.geturl());
    }

    private String referrer() {
        // Mode 0 is MODE_PRIVATE. The key is the one the activity writes the referrer under.
        return app.getSharedPreferences("REFERRERS", 0).getString("com.alnolia.installreferernotifier.referrers", null);
    }

    @Test
    public void referrerIsTakenOnlyFromTheFirstQueryParameter() {
        // ref_id is present but second in the query, and no referrer is saved. Only the first
        // parameter is inspected.
        ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("dlmd://open?src=stamp&ref_id=1")));
        assertNull(referrer());
        // The new intent has no query, so the extra is appended after a "?" and becomes the first
        // parameter. Its value 77 is then saved as the referrer.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("dlmd://open")).putExtra("ref_id", "77"));
        assertEquals("77", referrer());
        assertEquals("dlmd://open?ref_id=77", controller.get().geturl());
    }

    @Test
    public void pushMessagesShareOneInboxNotificationUntilDismissed() throws Exception {
        // Two messages with id 7 update one notification instead of posting two. The unread texts
        // are stored joined by "||".
        push(message("7", "first", null));
        push(message("7", "second", null));
        assertEquals(1, shadowOf(notifications()).size());
        Notification notification = shadowOf(notifications()).getNotification(7);
        assertArrayEquals(new CharSequence[]{"first", "second"}, lines(notification));
        assertEquals("first||second", GCMIntentService.getUnReadNotifications(app, 7));
        // A message with no id does not add a second notification.
        push(message(null, "no id", null));
        assertEquals(1, shadowOf(notifications()).size());

        // Firing the delete intent, as a swipe-away would, empties the unread store for id 7. The
        // next message therefore starts a fresh list with only "third".
        notification.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", GCMIntentService.getUnReadNotifications(app, 7));
        push(message("7", "third", null));
        assertArrayEquals(new CharSequence[]{"third"}, lines(shadowOf(notifications()).getNotification(7)));
    }

    @Test
    public void pushTextWithTheSeparatorIsSplitIntoLines() {
        // A payload holding the "||" separator becomes two lines, and the notification's number
        // counts lines (2), not messages (1).
        push(message("8", "a||b", null));
        assertArrayEquals(new CharSequence[]{"a", "b"}, lines(shadowOf(notifications()).getNotification(8)));
        assertEquals(2, shadowOf(notifications()).getNotification(8).number);
    }

    @Test
    public void tappingAPushNotificationOpensTheLinkAndClearsIt() throws Exception {
        push(message("9", "hello", "dlmd://game?table=2"));
        // Sending the content intent starts an activity whose action is
        // NOTIFICATION_CLICKED_ACTION. That intent is then used to launch MainActivity.
        shadowOf(notifications()).getNotification(9).contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.NOTIFICATION_CLICKED_ACTION, tap.getAction());

        // Launching with the tap intent takes the action_url as the deep link, cancels
        // notification 9 and empties its unread store.
        MainActivity activity = launch(tap).get();
        assertEquals("dlmd://game?table=2", activity.geturl());
        assertNull(shadowOf(notifications()).getNotification(9));
        assertEquals("", GCMIntentService.getUnReadNotifications(app, 9));
    }

    @Test
    public void networkChangeIsToldToUnity() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        // A receiver set up during launch forwards the connectivity broadcast to Unity.
        // Robolectric's default active network is connected, hence "true".
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("GameController.OnNetworkChange(true)"), UnityMessages.all());
        assertTrue(activity.isNetworkAvailable());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, isNetworkAvailable turns false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(activity.isNetworkAvailable());
    }

    @Test
    public void localNotificationAlarmPostsOnlyInBackgroundMode() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager shadowAlarms = shadowOf(alarms);
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();

        // The alarm is 60 seconds ahead. In foreground mode, firing it posts nothing.
        LocalNotificationNotifier.setLocalNotification(app, 5, 60, "Bonus", "Collect it");
        shadowAlarms.fireAlarm(shadowAlarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications()).size());

        LocalNotificationNotifier.setBackgroundMode(true);
        LocalNotificationNotifier.setLocalNotification(app, 5, 60, "Bonus", "Collect it");
        ShadowAlarmManager.ScheduledAlarm alarm = shadowAlarms.peekNextScheduledAlarm();
        // The trigger time is checked against now plus 59 s, so the time spent between scheduling
        // and this check cannot make a correct 60-second alarm fail.
        assertTrue(alarm.getTriggerAtMs() >= System.currentTimeMillis() + 59_000);
        shadowAlarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf(notifications()).getNotification(5);
        assertEquals("Bonus", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Collect it", notification.extras.getString(Notification.EXTRA_TEXT));

        // CancelAll clears the notification just posted.
        LocalNotificationNotifier.CancelAll();
        assertEquals(0, shadowOf(notifications()).size());

        LocalNotificationNotifier.setLocalNotification(app, 5, 60, "Bonus", "Collect it");
        // cancelNotification removes the alarm itself, not just a posted notification, so none
        // stays scheduled.
        LocalNotificationNotifier.cancelNotification(app, 5);
        assertTrue(shadowAlarms.getScheduledAlarms().isEmpty());
        activity.finish();
    }

    @Test
    public void localNotificationPostsWhenNoUnityActivityExists() {
        // No activity was launched, so UnityPlayer.currentActivity is null. The receiver posts a
        // notification even with background mode off, with id 100 and the app name as title.
        app.sendBroadcast(new Intent(app, LocalNotificationReceiver.class).putExtra("Message", "Come back"));
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf(notifications()).getNotification(100);
        assertEquals("DLMD", notification.extras.getString(Notification.EXTRA_TITLE));
    }

    private void addApp(Intent intent, String packageName, String label) {
        // Registers an activity with the given package and label that resolves the intent, so the
        // share code sees it as an installed target.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Share";
        info.activityInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void sharingStartsTheChooserWithTheGivenTexts() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        ShadowActivity shadow = shadowOf(activity);
        activity.share();
        // share() starts a chooser; the SEND intent wrapped inside it carries the fixed subject
        // line.
        Intent shared = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Play Carrom Live! with me.", shared.getStringExtra(Intent.EXTRA_SUBJECT));

        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain");
        addApp(text, "com.twitter.android", "Twitter");
        addApp(text, "com.other.app", "Other");
        // Of the two apps that resolve plain-text SEND, only one becomes an initial intent,
        // carrying its own text.
        activity.shareLimited();
        Intent limited = shadow.getNextStartedActivity();
        Intent[] extra = (Intent[]) limited.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, extra.length);
        assertEquals("TWITTER", extra[0].getStringExtra(Intent.EXTRA_TEXT));

        // With a single name, the target is bound to the matching package and carries the given
        // subject and text. No extra initial intents are added.
        activity.shareLimited2("twitter", "Subject", "Join me");
        Intent chooser = shadow.getNextStartedActivity();
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.twitter.android", target.getPackage());
        assertEquals("Join me", target.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Subject", target.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);

        // With a comma-separated list, the wrapped target is a plain text/plain SEND intent rather
        // than one bound to a package.
        activity.shareLimited2("twitter, other", "Subject", "Join me");
        assertEquals("text/plain", ((Intent) shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }

    @Test
    public void shareOnWhatsAppAnswersWhetherTheAppIsThere() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        // checkActivities(true) makes startActivity throw when nothing resolves the intent.
        // shareOnWatsApp turns that into the answer "error".
        shadowOf(app).checkActivities(true);
        assertEquals("error", activity.shareOnWatsApp("hi", "/img.png"));

        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("com.whatsapp");
        addApp(send, "com.whatsapp", "WhatsApp");
        // Once the package resolves, the answer is "success" and the text is the message and the
        // path joined by a newline.
        assertEquals("success", activity.shareOnWatsApp("hi", "/img.png"));
        assertEquals("hi\n/img.png", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void permissionResultsReachUnity() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        assertFalse(activity.isPermissionGranted(storage));
        shadowOf(app).grantPermissions(storage);
        assertTrue(activity.isPermissionGranted(storage));

        activity.askForPermission(storage);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // A granted result sends "permission:true" to GameController. An empty results array is
        // answered as "false" rather than failing.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[0]);
        assertEquals(Arrays.asList("GameController.OnGetPermissionResult(" + storage + ":true)",
                "GameController.OnGetPermissionResult(" + storage + ":false)"), UnityMessages.all());
    }

    @Test
    public void accountsRationaleAsksAgainOnOkAndAnswersFalseOnCancel() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        String accounts = Manifest.permission.GET_ACCOUNTS;
        // With a rationale due for GET_ACCOUNTS, askForPermission shows a dialog first instead of
        // requesting.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(accounts, true);

        activity.askForPermission(accounts);
        // Cancel requests nothing and tells Unity "false" at once.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(Arrays.asList("GameController.OnGetPermissionResult(" + accounts + ":false)"), UnityMessages.all());

        activity.askForPermission(accounts);
        // OK issues the real permission request for GET_ACCOUNTS.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{accounts}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void eachResultReachesItsListenerOnce() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        List<String> results = new ArrayList<>();
        Intent one = new Intent("pick.one");
        Intent two = new Intent("pick.two");
        // Each call gets its own listener. The two request codes must differ so that each result
        // can be routed back to the right listener.
        activity.startActivityForResult(one, (code, data) -> results.add("one:" + code));
        activity.startActivityForResult(two, (code, data) -> results.add("two:" + code));
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(shadow.getNextStartedActivityForResult().requestCode != shadow.getNextStartedActivityForResult().requestCode);

        shadow.receiveResult(two, Activity.RESULT_OK, null);
        // The second result for the same request is dropped, so a listener fires only once.
        // Results are also delivered in arrival order, not request order.
        shadow.receiveResult(two, Activity.RESULT_OK, null);
        shadow.receiveResult(one, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("two:" + Activity.RESULT_OK, "one:" + Activity.RESULT_CANCELED), results);

        PendingIntent pending = PendingIntent.getActivity(app, 0, new Intent("pick.sender"), 0);
        activity.startIntentSenderForResult(pending.getIntentSender(), null, 0, 0, 0,
                (code, data) -> results.add("sender:" + code));
        // startIntentSenderForResult uses the same listener routing, keyed by the request code the
        // activity chose.
        activity.onActivityResult(shadow.getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, null);
        assertEquals("sender:" + Activity.RESULT_OK, results.get(2));
    }

    @Test
    public void numbersFollowTheLocale() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        // With the default en-US configuration, setLocale makes formatNumber a dollar currency
        // format with grouping.
        activity.setLocale();
        assertEquals("$1,234,567", activity.formatNumber(1234567L));
        assertTrue(NumberFormatter.isValidEmail("player@game.example"));
        // An address without a dot in the domain part is rejected, as is the empty string.
        assertFalse(NumberFormatter.isValidEmail("player@game"));
        assertFalse(NumberFormatter.isValidEmail(""));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void currencyFollowsAGermanLocale() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        activity.setLocale();
        assertEquals("1.234\u00a0€", activity.formatNumber(1234L));
    }

    @Test
    public void decodeUrlDecodesPercentAndPlus() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        // Both %20 and "+" decode to a space, and %26 to "&", as in form URL decoding.
        assertEquals("a b&c d", activity.decodeUrl("a%20b%26c+d"));
    }

    @Test
    public void focusTurnsOnImmersiveMode() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        activity.onWindowFocusChanged(true);
        // The flags are set shortly after the focus change, not during the call, hence the 100 ms
        // idle before checking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(flags, activity.getWindow().getDecorView().getSystemUiVisibility() & flags);
    }

    @Test
    public void showActionBarNotificationLogsTheText() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        ShadowLog.clear();
        // A byte array and a null image are both accepted. The second call's text is the second
        // log entry under that tag, so each call logs one entry there.
        activity.showActionBarNotification("Title", "News", new byte[]{1, 2, 3});
        activity.showActionBarNotification("Title", "More", null);
        assertEquals("More", ShadowLog.getLogsForTag("Avery").get(1).msg);
    }
}

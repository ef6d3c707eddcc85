/*
 * Drives the framework MainActivity, PluginInterface, LocalNotificationNotifier and
 * LocalNotificationReceiver through Robolectric. It covers launch state, deep links,
 * notifications, permissions, photo picking, number formats, the network receiver, native dialogs
 * and grouped local notifications. Messages to Unity are read back with UnityMessages.all().
 * Static state is reset before each test, because the activity reference and background mode
 * outlive single tests.
 */
package com.alnolia.framework;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;

import com.sun.net.httpserver.HttpServer;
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
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        UnityPlayer.currentActivity = null;
        LocalNotificationNotifier.setBackgroundMode(false);
    }

    private Intent launcher() {
        // Uses the manifest's launch intent, as the launcher would, rather than building one by
        // hand.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    private ActivityController<MainActivity> launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] jpeg(int width, int height) {
        // Compresses a blank ARGB bitmap of the given size to JPEG at quality 90, giving real
        // image bytes that the activity can decode.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Test
    public void launchKeepsTheScreenOnAndClearsNotifications() {
        // A notification posted before launch must be gone afterwards: launch cancels existing
        // notifications.
        notifications().notify(3, new Notification.Builder(app, "c").setSmallIcon(1).build());
        MainActivity activity = launch(launcher().setData(Uri.parse("game://lobby"))).get();
        assertEquals(activity, MainActivity.currentActivity());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(0, shadowOf(notifications()).size());
        // getDeeplinkUrl hands out the launch data once and then answers null, so a caller reads
        // each link only once.
        assertEquals("game://lobby", activity.getDeeplinkUrl());
        assertNull(activity.getDeeplinkUrl());
    }

    @Test
    public void deepLinkOnANewIntentAndItsActionExtra() {
        ActivityController<MainActivity> controller = launch(launcher());
        MainActivity activity = controller.get();
        assertNull(activity.getDeeplinkUrl());

        // A new VIEW intent replaces the link, and its String extra is appended as a query
        // parameter.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://table")).putExtra("seat", "4"));
        assertEquals("game://table?seat=4", activity.seturl());
        // seturl reads without clearing, unlike getDeeplinkUrl; removeurl returns null and clears.
        assertEquals("game://table?seat=4", activity.seturl());
        assertNull(activity.removeurl());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://table")).putExtra("action", "shop"));
        assertEquals("shop", activity.getDeeplinkUrl());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://x")));
        activity.removeDeeplinkUrl();
        assertNull(activity.getDeeplinkUrl());
    }

    @Test
    public void cancelNotificationAndPowerSaveMode() {
        MainActivity activity = launch(launcher()).get();
        notifications().notify(4, new Notification.Builder(app, "c").setSmallIcon(1).build());
        // CancelNotification answers false even though it does cancel notification 4.
        assertFalse(activity.CancelNotification(4));
        assertEquals(0, shadowOf(notifications()).size());

        assertFalse(activity.isPowerSaveMode());
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        assertTrue(activity.isPowerSaveMode());
    }

    @Test
    public void sharingStartsTheAppOrChooserWithTheTexts() {
        MainActivity activity = launch(launcher()).get();
        // With "0" as the last argument, sharevia starts a chooser whose wrapped text is the
        // message and the path joined by a newline.
        activity.sharevia("Join", "/img.png", "0");
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Join\n/img.png", shared.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(app).checkActivities(true);
        assertEquals("error", activity.shareOnWatsApp("Join", "/img.png"));
    }

    @Test
    public void permissionResultsReachTheNamedObject() {
        MainActivity activity = launch(launcher()).get();
        String camera = Manifest.permission.CAMERA;
        String mic = Manifest.permission.RECORD_AUDIO;
        // Before any request, nothing is remembered, so mic is not "never ask" even though it is
        // denied.
        assertFalse(activity.isPermissionNeverAsk(mic));
        // The object name comes first, and the permissions come as one ";"-separated string split
        // into an array.
        activity.requestPermissions("Permissions", camera + ";" + mic);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{camera, mic}, request.requestedPermissions);

        int granted = PackageManager.PERMISSION_GRANTED;
        int denied = PackageManager.PERMISSION_DENIED;
        // The Unity messages follow only the first permission's result: camera granted gives
        // OnAllow even though mic was denied. The next call, with camera denied and a rationale
        // due, gives OnDeny.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{granted, denied});
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(camera, true);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{denied, granted});
        activity.SetPermissionObjectName("Other");
        // SetPermissionObjectName redirects later messages. mic was asked, is denied and has no
        // rationale due, so this gives OnDenyAndNeverAskAgain. Empty results then give OnDeny.
        activity.onRequestPermissionsResult(request.requestCode, new String[]{mic}, new int[]{denied});
        activity.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        assertEquals(Arrays.asList("Permissions.OnAllow()", "Permissions.OnDeny()", "Other.OnDenyAndNeverAskAgain()",
                "Other.OnDeny()"), UnityMessages.all());

        assertTrue(activity.isPermissionNeverAsk(mic));
        // camera was asked but has a rationale due, so it is not "never ask"; granting it later
        // keeps the answer false.
        assertFalse(activity.isPermissionNeverAsk(camera));
        assertFalse(activity.hasPermissions(camera + ";" + mic));
        shadowOf(app).grantPermissions(camera);
        assertTrue(activity.hasPermission(camera));
        assertFalse(activity.isPermissionNeverAsk(camera));
        shadowOf(app).grantPermissions(mic);
        assertTrue(activity.hasPermissions(camera + ";" + mic));
    }

    @Test
    public void locationSettingsResultReachesUnity() {
        MainActivity activity = launch(launcher()).get();
        // Request code 1 reports OK and CANCEL to GameController. Any other result code, such as
        // RESULT_FIRST_USER, sends nothing.
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
        activity.onActivityResult(1, Activity.RESULT_FIRST_USER, null);
        assertEquals(Arrays.asList("GameController.LocationSettingResult(OK)",
                "GameController.LocationSettingResult(CANCEL)"), UnityMessages.all());
    }

    private Bitmap pick(MainActivity activity, int width, int height) {
        // The URI ends in the width, so each pick in one test gets its own content stream.
        Uri picked = Uri.parse("content://media/external/images/" + width);
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        resolver.registerInputStream(picked, new ByteArrayInputStream(jpeg(width, height)));
        activity.OpenPhotoGallery(3);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3, request.requestCode);
        assertEquals("image/*", request.intent.getType());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
        byte[] image = Base64.decode(activity.GetSelectedImage(), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(image, 0, image.length);
    }

    @Test
    public void photoPickerGivesTheImageScaledWhenBothSidesAreLarge() {
        // External storage is marked mounted before launch, so the picker can use the external
        // directories for its temporary file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = launch(launcher()).get();
        Bitmap large = pick(activity, 2000, 1500);
        // 2000×1500 is scaled to 700 wide with the ratio kept: 1500 × 700 / 2000 = 525.
        assertEquals(700, large.getWidth());
        assertEquals(525, large.getHeight());
        assertEquals("jpg", activity.GetSelectedImageExt());
        // GetSelectedImage hands out the image once; the second read is null.
        assertNull(activity.GetSelectedImage());

        // 1300×1000 comes back unscaled, so a 1000-pixel side does not trigger scaling.
        Bitmap oneSide = pick(activity, 1300, 1000);
        assertEquals(1300, oneSide.getWidth());
        assertEquals(1000, oneSide.getHeight());
        // After each pick, the temporary file is absent from both external locations.
        assertFalse(new File(Environment.getExternalStorageDirectory(), MainActivity.TEMP_PHOTO_FILE_NAME).exists());
        assertFalse(new File(activity.getExternalFilesDir(null), MainActivity.TEMP_PHOTO_FILE_NAME).exists());
    }

    @Test
    public void realPathComesFromTheMediaDataColumn() {
        MainActivity activity = launch(launcher()).get();
        // The provider answers any query with one row in the requested projection, holding a path
        // built from the last URI segment. getRealPathFromURI must return that first column's
        // value.
        ShadowContentResolver.registerProviderInternal("media.test", new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(projection);
                cursor.addRow(new Object[]{"/sdcard/DCIM/" + uri.getLastPathSegment()});
                return cursor;
            }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        assertEquals("/sdcard/DCIM/a.jpg", activity.getRealPathFromURI(app, Uri.parse("content://media.test/a.jpg")));
    }

    @Test
    public void statusBarHeightFocusAndPushToken() {
        MainActivity activity = launch(launcher()).get();
        // The status bar height comes from resources and must be positive.
        assertTrue(activity.GetStatusBarHeight() > 0);

        activity.onWindowFocusChanged(true);
        // The immersive flags are set shortly after the focus change, hence the 100 ms idle before
        // checking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(flags, activity.getWindow().getDecorView().getSystemUiVisibility() & flags);

        activity.setPushToken("token-2");
        assertEquals("token-2", activity.getPushToken());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void numbersFollowTheLocale() {
        MainActivity activity = launch(launcher()).get();
        activity.setLocale();
        // In German, the currency format adds a non-breaking space and the euro sign. The plain
        // formats group with "." and use "," for the decimal.
        assertEquals("1.234.567\u00a0€", activity.formatNumber(1234567L));
        assertEquals("1.234.567", activity.formatNumberWithoutCurrency(1234567L));
        assertEquals("1.234,5", activity.formatNumberWithoutCurrencyInFloat(1234.5f));

        PluginInterface plugin = PluginInterface.getInstance();
        // PluginInterface is a singleton whose format follows the context passed to setLocale, so
        // the application context gives German grouping here.
        plugin.setLocale(RuntimeEnvironment.getApplication());
        assertEquals("1.234.567", plugin.formatNumberWithoutCurrency(1234567L));
        // Changing the activity's configuration to US and calling setLocale again switches the
        // singleton to dollar formatting and US separators.
        activity.getResources().getConfiguration().setLocale(java.util.Locale.US);
        plugin.setLocale(activity);
        assertEquals("$1,234,567", plugin.formatNumber(1234567L));
        assertEquals("1,234.5", plugin.formatNumberWithoutCurrencyInFloat(1234.5f));
    }

    @Test
    public void pluginInterfaceNetworkReceiverAndDialogue() {
        MainActivity activity = launch(launcher()).get();
        PluginInterface plugin = PluginInterface.getInstance();
        assertEquals("a b&c", plugin.decodeUrl("a%20b%26c"));
        assertTrue(plugin.isNetworkAvailable(activity));

        // register and destroy both answer true. The second broadcast comes after the receiver is
        // removed, so only one OnNetworkChange reaches Unity.
        assertTrue(plugin.registerNetworkReceiver(activity));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertTrue(plugin.destroyNetworkReceiver(activity));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(Arrays.asList("GameController.OnNetworkChange(true)"), UnityMessages.all());

        ShadowLog.clear();
        int[] buttons = {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_POSITIVE};
        for (int button : buttons) {
            // Negative, neutral and positive buttons send 0, 1 and 2 to
            // RecieveMessageFromPluginInterface on the named object.
            plugin.CreateNativeDialogue(activity, "Menu", "No", "Later", "Yes", "Title", "Text", true, true, true);
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        }
        idle();
        assertEquals(Arrays.asList("Menu.RecieveMessageFromPluginInterface(0)",
                "Menu.RecieveMessageFromPluginInterface(1)", "Menu.RecieveMessageFromPluginInterface(2)"), UnityMessages.all());
        // With the three flags true the dialog is not cancelable; with all three false it is.
        assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());
        plugin.CreateNativeDialogue(activity, "Menu", "No", "Later", "Yes", "Title", "Text", false, false, false);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());
    }

    private static Intent local(int id, String message) {
        // Builds a receiver intent with the id and message extras that LocalNotificationReceiver
        // reads.
        return new Intent().putExtra("NotificationId", id).putExtra("Message", message);
    }

    private static CharSequence[] lines(Notification notification) {
        return notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
    }

    @Test
    public void localNotificationAlarmPostsAGroupedInboxThatOpensTheApp() throws Exception {
        ActivityController<MainActivity> controller = launch(launcher());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager shadowAlarms = shadowOf(alarms);
        // Auto-schedule makes due alarms fire as the clock advances. Idling 60 seconds then fires
        // both the 30 s and the 60 s alarm.
        ShadowAlarmManager.setAutoSchedule(true);
        LocalNotificationNotifier.setBackgroundMode(true);
        LocalNotificationNotifier.setLocalNotification(app, 1001, 30, "Title", "first", "daily");
        LocalNotificationNotifier.setLocalNotification(app, 1500, 60, "Title", "second", "bonus");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        idle();

        // Ids 1001 and 1500 both fall in the group, so both messages share notification 1000 with
        // the app name as title and the app icon.
        assertEquals(1, shadowOf(notifications()).size());
        Notification notification = shadowOf(notifications()).getNotification(1000);
        assertArrayEquals(new CharSequence[]{"first", "second"}, lines(notification));
        assertEquals("DLMD", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getApplicationInfo().icon, notification.getSmallIcon().getResId());

        notification.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // The tap opens MainActivity. Its deep link is "bonus", the last extra given, and it
        // clears the notifications and the unread store for 1000.
        controller.newIntent(tap);
        assertEquals("bonus", controller.get().getDeeplinkUrl());
        assertEquals(0, shadowOf(notifications()).size());
        assertEquals("", LocalNotificationReceiver.getUnReadNotifications(app, 1000));

        LocalNotificationNotifier.setLocalNotification(app, 7, 60, "Title", "later", null);
        // Cancelling id 7 removes its pending alarm, leaving nothing scheduled.
        LocalNotificationNotifier.cancelNotification(app, 7);
        assertTrue(shadowAlarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void groupIdsCoverOnly1001To1998() {
        LocalNotificationNotifier.setBackgroundMode(true);
        for (int id : new int[]{1000, 1001, 1998, 1999}) {
            app.sendBroadcast(local(id, "m" + id).setClass(app, LocalNotificationReceiver.class));
        }
        idle();
        // 1001 and 1998 join group 1000, and id 1000 lands there as its own id. 1999 is outside
        // the group and posts under its own id.
        assertArrayEquals(new CharSequence[]{"m1000", "m1001", "m1998"}, lines(shadowOf(notifications()).getNotification(1000)));
        assertArrayEquals(new CharSequence[]{"m1999"}, lines(shadowOf(notifications()).getNotification(1999)));
        assertEquals(2, shadowOf(notifications()).size());
    }

    @Test
    public void foregroundAlarmGoesToUnityAndCancelAllClears() {
        MainActivity activity = launch(launcher()).get();
        // With an activity live and background mode off, the message goes to Unity's
        // showTopNotification instead of being posted.
        app.sendBroadcast(local(5, "Bonus ready").setClass(app, LocalNotificationReceiver.class));
        idle();
        assertEquals(Arrays.asList("GameController.showTopNotification(Bonus ready)"), UnityMessages.all());
        assertEquals(0, shadowOf(notifications()).size());

        notifications().notify(6, new Notification.Builder(app, "c").setSmallIcon(1).build());
        // CancelAll also removes notification 6, which was posted directly and not through the
        // notifier.
        LocalNotificationNotifier.CancelAll();
        assertEquals(0, shadowOf(notifications()).size());
        activity.finish();
    }

    @Test
    public void imageExtraGivesABigPictureNotification() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build the image URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] picture = jpeg(64, 32);
        server.createContext("/promo.jpg", exchange -> {
            exchange.sendResponseHeaders(200, picture.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(picture);
            }
        });
        server.start();
        try {
            // Running AsyncTask work inline makes the image download finish before idle() returns.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            LocalNotificationNotifier.setBackgroundMode(true);
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/promo.jpg";
            app.sendBroadcast(local(1200, "Sale").putExtra("image", url).setClass(app, LocalNotificationReceiver.class));
            idle();
        } finally {
            // The server stops in finally, so a failed broadcast does not leave it running.
            server.stop(0);
        }
        // Id 1200 falls in the group, so it posts under 1000 as a big-picture notification with
        // the message as summary text.
        Notification notification = shadowOf(notifications()).getNotification(1000);
        Bitmap shown = notification.extras.getParcelable(Notification.EXTRA_PICTURE);
        assertEquals(64, shown.getWidth());
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_SUMMARY_TEXT));
    }
}

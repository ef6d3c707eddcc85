package com.alnolia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts each MainActivity under Robolectric as Android does, with its launch intent, carrying
 * the deep link given as -Dlink=..., then prints what the activity reports: its stored link and
 * what it sent to Unity. Run: mvn -q test -Dtest=Start -Dlink=URL (the link is optional).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void launch() {
        Context context = RuntimeEnvironment.getApplication();
        // The default is empty, so both activities then start without a link.
        String link = System.getProperty("link", "");

        // The framework activity starts from the manifest's launcher intent; the dlmd activity
        // starts from an explicit main intent.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        com.alnolia.framework.MainActivity framework = start(com.alnolia.framework.MainActivity.class, launcher, link);
        report("com.alnolia.framework.MainActivity", framework.seturl());

        Intent explicit = new Intent(Intent.ACTION_MAIN).setClass(context, com.alnolia.dlmd.MainActivity.class);
        com.alnolia.dlmd.MainActivity dlmd = start(com.alnolia.dlmd.MainActivity.class, explicit, link);
        report("com.alnolia.dlmd.MainActivity", dlmd.geturl());
    }

    private static <T extends Activity> T start(Class<T> activity, Intent intent, String link) {
        // The log is cleared before each start, so report lists only the Unity messages of the
        // activity just started.
        ShadowLog.clear();
        if (!link.isEmpty()) {
            // A link turns the intent into ACTION_VIEW with the link as data, as a tapped link
            // would.
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
        }
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    private static void report(String name, String link) {
        System.out.println(name + " started; link: " + link);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("  to Unity: " + item.msg);
        }
    }
}

/*
 * Resolves the app's own launcher activity through the package manager, builds it with
 * Robolectric, and prints its class plus the text of every shown, non-empty TextView in its
 * window, depth first. show builds and prints the activity and then returns it, so the accept path
 * can click on it and then show whatever it started next. In accept mode the permission, the
 * database and the memo are all in place before the launcher is built.
 */
package com.gallabex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallabex.display.Common;
import com.gallabex.display.MemoryDbAdapter;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app from the launcher that the manifest names and prints what opened (README: "Run").
 * With -Dlaunch.accept it grants the storage permission, keeps one memo of today, accepts the policy
 * and lets the countdown open the main screen. Not part of the suite (no Test in its name).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        // Any value, even an empty one, turns the accept path on; only an absent property leaves
        // it off.
        boolean accept = System.getProperty("launch.accept") != null;
        if (accept) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Common.openDB();
            // Today's date in Common's stored date form, so the memo falls on the day the run
            // happens.
            String today = Common._calendar2yyyyMMdd(Calendar.getInstance());
            MemoryDbAdapter.createMemory("1", "Buy milk", "and bread", null, "", today, "", "09:00", "", "", "",
                    0, 0, null, null);
        }
        // Limiting the query to this package keeps other apps' launcher entries out; the first
        // match is taken, and an empty result fails on get(0).
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0);
        // The resolved class name is set on the intent because show reads it back through
        // getComponent.
        launcher.setClassName(launcher.getPackage(), found.get(0).activityInfo.name);
        Activity activity = show(launcher);
        if (accept) {
            activity.findViewById(R.id.policy_ok).performClick();
            // Eleven seconds of main-looper time run every delayed task due by then; the activity
            // started in that time is shown next, and if none was started, show fails on the null
            // intent.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            show(shadowOf(activity).getNextStartedActivity());
        }
    }

    /**
     * Loads the component's class by name and narrows it to Activity, so a non-activity component
     * throws; setup takes it through create, start and resume, and the extra idle runs the work
     * those steps posted so its text is in place before printing.
     */
    private static Activity show(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Opened: " + activity.getClass().getName());
        texts(activity.getWindow().getDecorView());
        return activity;
    }

    /**
     * isShown is false when the view or any ancestor is hidden, so one early return skips a whole
     * hidden subtree; buttons and edit fields print too, as they are TextViews.
     */
    private static void texts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

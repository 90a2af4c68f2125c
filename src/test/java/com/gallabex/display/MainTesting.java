/*
 * Shared helpers for the main-screen Robolectric tests. Each test starts with the click history
 * reset, and each ends with the database closed and MapUtil stopped, so the next test starts from
 * a closed database. The static helpers advance the main looper's virtual clock, read and confirm
 * the most recent dialog, and report which activity a screen launched. memo() seeds the memory
 * table with a dated row, so the database must already be open, as grantStorageAndOpenDb leaves
 * it.
 */
package com.gallabex.display;

import static com.gallabex.AppTesting.click;
import static com.gallabex.AppTesting.forgetClicks;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.gallabex.AppTesting;

import java.time.Duration;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the main screen's tests share: clicks past Common.isFastClick (it reads the real clock, not
 * Robolectric's), storage permission, a fresh database, dialogs and started activities.
 */
abstract class MainTesting {

    @Before
    public void forgetEarlierClicks() {
        // Without this, a click made at the end of the previous test could fall inside the
        // fast-click window and make this test's first click be ignored.
        forgetClicks();
    }

    @After
    public void closeDatabase() {
        AppTesting.closeDb();
        MapUtil.stop();
    }

    static void idle(long ms) {
        // Moves the main looper's clock forward by ms and runs the tasks that fall due, so delayed
        // posts such as countdown ticks run without real waiting; idle(0) runs only what is
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    static void clickOk() {
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** The class that the activity started last, or null. */
    static String started(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        // getNextStartedActivity takes the intent off Robolectric's list, so a second call gives
        // the launch after it, or null.
        return next == null ? null : next.getComponent().getClassName();
    }

    static void grantStorageAndOpenDb() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Common.openDB();
    }

    /**
     * Month m is zero-based, as Calendar uses it, and only the date part of day is formatted. For
     * example, memo("1", "t", "", 2023, 0, 1) stores "20230101" with time "09:00". The new row's
     * id is returned.
     */
    static long memo(String type, String title, String content, int y, int m, int d) {
        Calendar day = Calendar.getInstance();
        day.set(y, m, d);
        return MemoryDbAdapter.createMemory(type, title, content, null, "", Common._calendar2yyyyMMdd(day),
                "", "09:00", "", "", "", 0, 0, null, null).rowId;
    }
}

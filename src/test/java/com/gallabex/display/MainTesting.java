package com.gallabex.display;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.lang.reflect.Field;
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
        forgetClicks();
    }

    @After
    public void closeDatabase() throws Exception {
        closeDb();
    }

    /** Forgets the last click, as if the user had waited. */
    static void forgetClicks() {
        try {
            Field last = Common.class.getDeclaredField("lastClickTime");
            last.setAccessible(true);
            last.setLong(null, Long.MIN_VALUE / 2);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void click(View v) {
        forgetClicks();
        v.performClick();
        idle(0);
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    static void clickOk() {
        forgetClicks();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    /** The class that the activity started last, or null. */
    static String started(Activity a) {
        Intent next = shadowOf(a).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    static void grantStorageAndOpenDb() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Common.openDB();
    }

    /** Closes the shared connection and drops the helper that holds this test's application. */
    static void closeDb() throws Exception {
        if (MemoryDbAdapter.mDb != null) {
            MemoryDbAdapter.closeDB();
        }
        Field helper = MemoryDbAdapter.class.getDeclaredField("mDdHelper");
        helper.setAccessible(true);
        helper.set(null, null);
        MapUtil.stop();
    }

    static long memo(String type, String title, String content, int y, int m, int d) {
        Calendar day = Calendar.getInstance();
        day.set(y, m, d);
        return MemoryDbAdapter.createMemory(type, title, content, null, "", Common._calendar2yyyyMMdd(day),
                "", "09:00", "", "", "", 0, 0, null, null).rowId;
    }
}

package com.gallabex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.gallabex.display.Common;
import com.gallabex.display.MemoryDbAdapter;

import java.lang.reflect.Field;

/** What the tests share: clicks past Common.isFastClick and a fresh app database for each test. */
public final class AppTesting {

    private AppTesting() {
    }

    /** Forgets the last click, as if the user had waited (Common.isFastClick debounces by the clock, 300 ms). */
    public static void forgetClicks() {
        try {
            Field last = Common.class.getDeclaredField("lastClickTime");
            last.setAccessible(true);
            last.setLong(null, Long.MIN_VALUE / 2);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** An unhurried click and what it posts to the main thread; true when the view has a click listener. */
    public static boolean click(View v) {
        forgetClicks();
        boolean handled = v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    /** Closes the shared connection and drops the helper that holds this test's application. */
    public static void closeDb() {
        if (MemoryDbAdapter.mDb != null) {
            MemoryDbAdapter.closeDB();
        }
        try {
            Field helper = MemoryDbAdapter.class.getDeclaredField("mDbHelper");
            helper.setAccessible(true);
            helper.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}

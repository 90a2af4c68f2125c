package com.gallabex.myclock;

import android.content.Context;
import android.os.PowerManager;

/**
 * One partial wake lock shared by the alarm path. It is not reference counted: every acquire
 * re-arms it, and one release frees it. Paths that show no screen never release it, so each
 * acquire holds it for at most WAKE_LOCK_TIMEOUT.
 */
public class AlarmAlertWakeLock {
    private static final String TAG = "gallabex:AlarmAlertWakeLock";
    private static final long WAKE_LOCK_TIMEOUT = 3 * 60 * 1000;

    private static PowerManager.WakeLock sPartialWakeLock;

    public static synchronized void acquirePartialWakeLock(Context context) {
        if (sPartialWakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            sPartialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            sPartialWakeLock.setReferenceCounted(false);
        }
        sPartialWakeLock.acquire(WAKE_LOCK_TIMEOUT);
    }

    public static synchronized void releasePartialLock() {
        if (sPartialWakeLock != null) {
            sPartialWakeLock.release();
        }
    }

    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm.isInteractive();
    }

    private AlarmAlertWakeLock() {
    }
}

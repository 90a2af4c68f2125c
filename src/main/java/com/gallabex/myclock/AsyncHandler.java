package com.gallabex.myclock;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Runs work on one background thread. The thread has a Looper, so code that makes a Handler on it
 * (such as a PhoneStateListener) works there.
 */
public class AsyncHandler {
    private static final HandlerThread sHandlerThread = new HandlerThread("AsyncHandler");
    private static final Handler sHandler;

    static {
        sHandlerThread.start();
        sHandler = new Handler(sHandlerThread.getLooper());
    }

    public static void post(Runnable runnable) {
        sHandler.post(runnable);
    }

    private AsyncHandler() {
    }
}

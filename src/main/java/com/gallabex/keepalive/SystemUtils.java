/*
 * Tells whether an activity class is running by checking the base and top component of each task
 * the ActivityManager reports, matching on the full class name.
 */
package com.gallabex.keepalive;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

public class SystemUtils {

    /**
     * Whether an activity of this class is the base or top of one of this app's running tasks.
     */
    public static boolean isClassRun(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every task the platform will report, so no task is cut off by
        // the limit.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(Integer.MAX_VALUE);
        for (ActivityManager.RunningTaskInfo task : tasks) {
            if (isClass(task.baseActivity, className) || isClass(task.topActivity, className)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isClass(ComponentName component, String className) {
        return component != null && className.equals(component.getClassName());
    }

    private SystemUtils() {
    }
}

/*
 * Posts, replaces and clears the notifications of a remind's states, and also sends the
 * next-remind broadcast and opens the time report's WakeUp screen. Each notification uses the
 * remind's id cast to int, so posting a new state replaces the previous state's notification.
 * Builders come from createBuilder, which on Android O and later creates two silent channels: one
 * for ringing alerts and one for the other states. Action buttons are broadcast PendingIntents
 * from AlarmStateManager that carry the target state, keyed by the remind's hash code and told
 * apart by category. Tapping a firing notification opens AlarmActivity.
 */
package com.gallabex.alarms;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.gallabex.R;
import com.gallabex.display.Common;
import com.gallabex.display.WakeUp;
import com.gallabex.provider.Remind;
import com.gallabex.setting.ReportTimeDialog;
import com.gallabex.utils.AlarmUtils;
import com.gallabex.utils.DLog;

import java.util.Calendar;

/**
 * The notifications of each remind state. A remind's notification has the id of the remind, so
 * each new state replaces the one before.
 */
public class AlarmNotification {
    private static final String TAG = "AlarmNotification";

    /**
     * Default-importance channel for the pre-alarm, on-time, snoozed and missed notifications.
     */
    private static final String CHANNEL_UPCOMING = "alarm_upcoming";
    /**
     * High-importance channel for ringing pre-alarms and reminds.
     */
    private static final String CHANNEL_FIRING = "alarm_firing";

    // Categories of the action intents. They differ from ALARM_MANAGER, so an action's PendingIntent
    // never replaces the state extra of the intent scheduled with the AlarmManager.
    private static final String SNOOZE_TAG = "SNOOZE_TAG";
    private static final String DISMISS_TAG = "DISMISS_TAG";
    private static final String ONTIME_TAG = "ONTIME_TAG";

    /**
     * Broadcast kept inside this app by broadcastNextAlarm's setPackage.
     */
    private static final String NEXT_ALARM_ACTION = "com.gallabex.NEXT_ALARM";
    private static final String NEXT_ALARM_EXTRA = "intent.extra.next.alarm";

    public static void clearNotification(Context context, Remind remind) {
        // Same int id that notify uses, so the cast truncates a large remind id the same way in
        // both and they still match.
        getManager(context).cancel((int) remind.id);
    }

    public static void clearAllNotification(Context context) {
        // Also removes the notifications of every other remind.
        getManager(context).cancelAll();
    }

    /** State 1: the pre-alarm is coming. */
    public static void showHasPreNotification(Context context, Remind remind) {
        Notification.Builder builder = createBuilder(context, CHANNEL_UPCOMING)
                .setContentTitle(context.getString(R.string.alarm_notify_pre_alarm_title))
                .setContentText(AlarmUtils.getAlarmTimeText(context, remind));
        notify(context, remind, builder);
    }

    /** State 3: the remind fires at its time; it can be dismissed before. */
    public static void showOnTimeNotification(Context context, Remind remind) {
        Notification.Builder builder = createBuilder(context, CHANNEL_UPCOMING)
                .setContentTitle(context.getString(R.string.alarm_notify_predismiss_title))
                .setContentText(AlarmUtils.getAlarmTimeText(context, remind))
                .addAction(R.drawable.stat_notify_alarm, context.getString(R.string.alarm_alert_dismiss_text),
                        createStatePendingIntent(context, remind, DISMISS_TAG, Remind.DISMISSED_STATE));
        notify(context, remind, builder);
    }

    /** State 4: snoozed until remind.getSnoozeTime(). */
    public static void showSnoozeNotification(Context context, Remind remind) {
        String until = AlarmUtils.getFormattedTime(context, remind.getSnoozeTime());
        Notification.Builder builder = createBuilder(context, CHANNEL_UPCOMING)
                .setContentTitle(remind.getLabelOrDefault(context))
                .setContentText(context.getString(R.string.alarm_alert_snooze_until, until))
                .setOngoing(true)
                .addAction(R.drawable.stat_notify_alarm, context.getString(R.string.alarm_alert_dismiss_text),
                        createStatePendingIntent(context, remind, DISMISS_TAG, Remind.DISMISSED_STATE));
        notify(context, remind, builder);
    }

    /** State 6: missed. A tap dismisses it. */
    public static void showMissedNotification(Context context, Remind remind) {
        Notification.Builder builder = createBuilder(context, CHANNEL_UPCOMING)
                .setContentTitle(context.getString(R.string.alarm_missed_title))
                .setContentText(AlarmUtils.getAlarmTimeText(context, remind))
                .setAutoCancel(true)
                .setContentIntent(createStatePendingIntent(context, remind, DISMISS_TAG, Remind.DISMISSED_STATE));
        notify(context, remind, builder);
    }

    /** State 2 is ringing. */
    public static void showPreAlarmNotification(Context context, Remind remind, boolean isCall) {
        notify(context, remind, createFiringBuilder(context, remind, true, isCall));
    }

    /** State 5 is ringing. */
    public static void showAlarmNotification(Context context, Remind remind, boolean isCall) {
        notify(context, remind, createFiringBuilder(context, remind, false, isCall));
    }

    /** Posts the firing notification again without alerting once more. */
    public static void updateAlarmNotification(Context context, Remind remind) {
        Notification.Builder builder = createFiringBuilder(context, remind,
                remind.state == Remind.PRE_FIRED_STATE, null);
        // The replaced notification raises no new sound or heads-up alert.
        builder.setOnlyAlertOnce(true);
        notify(context, remind, builder);
    }

    /**
     * The time report: opens WakeUp, only from the StartReport hour to the StopReport hour that
     * ReportTimeDialog stores. screenOff is true when the screen is off.
     */
    public static void showHeartbeatNotification(Context context, Remind remind, boolean screenOff) {
        int startHour = Common.getIntPreference(context, ReportTimeDialog.STARTREPORT, ReportTimeDialog.DEFAULT_START_HOUR);
        int stopHour = Common.getIntPreference(context, ReportTimeDialog.STOPREPORT, ReportTimeDialog.DEFAULT_STOP_HOUR);
        Calendar now = Calendar.getInstance();
        int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // The window is in whole hours, inclusive at both ends: with 8 and 22, 07:59 (479 min) is
        // skipped, 08:00 (480) and 22:00 (1320) show, and 22:01 (1321) is skipped.
        if (minutes < startHour * 60 || minutes > stopHour * 60) {
            DLog.d(TAG, "time report outside " + startHour + "-" + stopHour);
            return;
        }
        Intent intent = new Intent(context, WakeUp.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Inverted because the extra tells whether the screen is on.
        intent.putExtra("IS_SCREEN_ON", !screenOff);
        context.startActivity(intent);
    }

    /** Sends the next remind's time text (or no_alarms) to this app. */
    public static void broadcastNextAlarm(Context context, Remind remind) {
        // A null remind means there is no next remind and sends the no_alarms text.
        String text = remind == null ? context.getString(R.string.no_alarms)
                : AlarmUtils.getAlarmTimeText(context, remind);
        DLog.d(TAG, "next alarm: " + text);
        Intent intent = new Intent(NEXT_ALARM_ACTION);
        // setPackage limits delivery to this app's own receivers.
        intent.setPackage(context.getPackageName());
        intent.putExtra(NEXT_ALARM_EXTRA, text);
        context.sendBroadcast(intent);
    }

    private static Notification.Builder createFiringBuilder(Context context, Remind remind,
            boolean isPreAlarm, Boolean isCall) {
        Intent intent = Remind.createIntent(context, AlarmActivity.class, remind.id, isCall);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Opening from the notification always asks AlarmActivity for its compact layout.
        intent.putExtra("IS_SCREEN_ON", true);
        // FLAG_UPDATE_CURRENT refreshes the extras of an earlier activity intent for the same
        // remind.
        PendingIntent contentIntent = PendingIntent.getActivity(context, remind.hashCode(), intent, getFlags());

        Notification.Builder builder = createBuilder(context, CHANNEL_FIRING)
                .setContentTitle(context.getString(isPreAlarm ? R.string.alarm_alert_pre_alarm_title
                        : R.string.alarm_alert_title))
                .setContentText(AlarmUtils.getAlarmTimeText(context, remind))
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_MAX)
                .setCategory(Notification.CATEGORY_ALARM)
                .setContentIntent(contentIntent);
        // A pre-alarm offers only Stop, which moves the remind to its on-time state; a ringing
        // remind offers snooze and dismiss.
        if (isPreAlarm) {
            builder.addAction(R.drawable.stat_notify_alarm, context.getString(R.string.alarm_alert_stop_text),
                    createStatePendingIntent(context, remind, ONTIME_TAG, Remind.ONTIME_STATE));
        } else {
            builder.addAction(R.drawable.stat_notify_alarm, context.getString(R.string.alarm_alert_snooze_text),
                    createStatePendingIntent(context, remind, SNOOZE_TAG, Remind.SNOOZE_STATE));
            builder.addAction(R.drawable.stat_notify_alarm, context.getString(R.string.alarm_alert_dismiss_text),
                    createStatePendingIntent(context, remind, DISMISS_TAG, Remind.DISMISSED_STATE));
        }
        return builder;
    }

    private static Notification.Builder createBuilder(Context context, String channelId) {
        Notification.Builder builder;
        // Channels exist only from Android O; older versions build without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs on every build so the channels exist before the first post; creating an
            // existing channel again keeps the user's settings for it.
            createChannels(context);
            builder = new Notification.Builder(context, channelId);
        } else {
            builder = new Notification.Builder(context);
        }
        return builder.setSmallIcon(R.drawable.stat_notify_alarm)
                .setVisibility(Notification.VISIBILITY_PUBLIC);
    }

    private static void createChannels(Context context) {
        NotificationManager nm = getManager(context);
        // The klaxon plays the sound and vibrates, so the channels stay silent.
        NotificationChannel firing = new NotificationChannel(CHANNEL_FIRING,
                context.getString(R.string.alarm_alert_title), NotificationManager.IMPORTANCE_HIGH);
        firing.setSound(null, null);
        firing.enableVibration(false);
        nm.createNotificationChannel(firing);
        NotificationChannel upcoming = new NotificationChannel(CHANNEL_UPCOMING,
                context.getString(R.string.alarm_notify_predismiss_title), NotificationManager.IMPORTANCE_DEFAULT);
        upcoming.setSound(null, null);
        upcoming.enableVibration(false);
        nm.createNotificationChannel(upcoming);
    }

    private static PendingIntent createStatePendingIntent(Context context, Remind remind, String tag, int state) {
        Intent intent = AlarmStateManager.createStateChangeIntent(context, tag, remind.id, state, null);
        // Every action of a remind shares the request code remind.hashCode(); their different
        // categories keep them apart as separate PendingIntents.
        return PendingIntent.getBroadcast(context, remind.hashCode(), intent, getFlags());
    }

    private static int getFlags() {
        return PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
    }

    private static void notify(Context context, Remind remind, Notification.Builder builder) {
        getManager(context).notify((int) remind.id, builder.build());
    }

    private static NotificationManager getManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}

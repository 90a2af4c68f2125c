/*
 * Drives each reminder through a chain of timed states by scheduling exact AlarmManager broadcasts
 * back to this receiver. Each broadcast carries the reminder id in its data URI and the target
 * state as an extra. onReceive hands the work to a background handler, which loads the Remind and
 * calls the matching set...State method. That method saves the state, updates the notification or
 * alarm playback, and schedules the next step: silence, has-pre, pre-fired, on-time, fired,
 * missed, then dismissed, with snooze looping back to fired. Id 0 is a periodic heartbeat rather
 * than a stored reminder, and registerInstance rebuilds the right state from the current time.
 */
package com.gallabex.alarms;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.gallabex.R;
import com.gallabex.display.Common;
import com.gallabex.display.MemoryDbAdapter;
import com.gallabex.myclock.AlarmAlertWakeLock;
import com.gallabex.myclock.AsyncHandler;
import com.gallabex.provider.Remind;
import com.gallabex.utils.AlarmUtils;
import com.gallabex.utils.DLog;

import java.util.Calendar;
import java.util.List;

public class AlarmStateManager extends BroadcastReceiver {
    // Intent action to change the state of a remind
    public static final String CHANGE_STATE_ACTION = "com.gallabex.CHANGE_STATE";

    // Intent extra carrying the global intent id
    public static final String ALARM_GLOBAL_ID_EXTRA = "intent.extra.remind.global.id";

    // Intent extra used to identify the alarm's new state
    public static final String ALARM_STATE_EXTRA = "intent.extra.alarm.state";

    // Category added to the state change intents
    public static final String ALARM_MANAGER_TAG = "ALARM_MANAGER";

    /**
     * Log tag used by every DLog call in this class.
     */
    public static final String TAG = "AlarmStateManager";

    public static final String SET_ALARM_ACTION = "com.gallabex.myclock.SET_ALARM";

    public static final String HEARTBEAT_ACTION = "com.gallabex.myclock.HEART_BIT";

    // Time to delay missing an alarm to allow for lag in the alarm firing
    public static final int ALARM_FIRE_BUFFER = 30; // In Seconds

    public AlarmStateManager() { }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // goAsync keeps the broadcast alive after onReceive returns, so the database and
        // AlarmManager work can run off the main thread; finish must be called once the handler
        // has run.
        final PendingResult result = goAsync();
        AlarmAlertWakeLock.acquirePartialWakeLock(context);
        AsyncHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the AsyncHandler thread; result.finish only follows a normal return, not
                // an exception.
                handleIntent(context, intent);
                result.finish();
            }
        });
    }

    /**
     * Routes a received broadcast: id 0 means a heartbeat tick, and any other id is looked up as a
     * stored Remind.
     */
    private void handleIntent(final Context context, final Intent intent) {
        final String action = intent.getAction();
        DLog.d(TAG,"received intent " + intent);

        final Uri uri = intent.getData();
        // The reminder id comes from the intent's data URI, which createStateChangeIntent sets
        // through Remind.createIntent.
        final long instanceId = Remind.getId(uri);

        // A heartbeat tick shows its notification (when the interval preference allows) and
        // schedules the next tick.
        if (instanceId == 0) {
            //心跳包用于提醒
            setHeartbeatState(context,true);
        }
        // Load the alarm instance from the data source
        else {
            Remind remind = Remind.getRemind(context, instanceId);
            // The reminder may have been deleted since its broadcast was scheduled, so a missing
            // row just ends handling.
            if (remind == null) {
                DLog.e(TAG, "Can't change state for unknown instance: " + uri);
                return;
            }

            if (CHANGE_STATE_ACTION.equals(action)) {
                int globalId = getGlobalIntentId(context);
                int intentId = intent.getIntExtra(ALARM_GLOBAL_ID_EXTRA, -1);
                // -1 marks an intent without a state extra; cancelScheduledInstance builds such
                // intents, while scheduled ones always carry a state.
                int alarmState = intent.getIntExtra(ALARM_STATE_EXTRA, -1);

                DLog.i(TAG,"globalId: "+globalId+",intentId: "+intentId+",Instance: " + instanceId + ",alarmState: " + alarmState);
                // Change state if an explicit alarmState is set
                if (alarmState >= 0) {
                    // The broadcast's target state is applied without checking the reminder's
                    // current state.
                    setAlarmState(context, remind, alarmState);
                } else {
                    // Just update the alarm with current application code.
                    registerInstance(context, remind, true);
                }
            }
        }
    }

    /**
     * Maps a state constant to its transition method; each transition schedules the broadcast for
     * the following state.
     */
    private void setAlarmState(Context context, Remind remind, int newState) {
        switch (newState) {
            case Remind.SILENCE_STATE:
                setSilenceState(context, remind);
                break;
            case Remind.HASPRE_STATE:
                setHasPreNotificationState(context, remind);
                break;
            case Remind.PRE_FIRED_STATE:
                setPreFiredState(context, remind);
                break;
            case Remind.ONTIME_STATE:
                setOnTimeState(context, remind);
                break;
            case Remind.SNOOZE_STATE:
                setSnoozeState(context, remind);
                break;
            case Remind.FIRED_STATE:
                setFiredState(context, remind);
                break;
            case Remind.MISSED_STATE:
                setMissedState(context, remind);
                break;
            case Remind.DISMISSED_STATE:
                setDismissState(context, remind);
                break;
            default:
                DLog.e(TAG, "Trying to change to unknown remind state: "+ newState);
        }
    }

    /**
     * Only removes the reminder's notification; neither the stored state nor any scheduled
     * broadcast changes.
     */
    public static void setHideNotificationState (Context context,Remind remind){
        DLog.d(TAG, "setHideNotificationState to instance " + remind.id);
        AlarmNotification.clearNotification(context, remind);
    }

    /**
     * Entered while the reminder is still far off; clears its notification and schedules the next
     * visible step.
     */
    public static void setSilenceState(Context context, Remind remind){
        DLog.d(TAG, "setSilenceState to instance " + remind.id);
        final Calendar silenceTime = remind.getMemoryTime();
        final Calendar preSilenceTime = remind.getPreAlarmTime();
        // Both silence boundaries are offset by NOTIFICATION_HOUR_OFFSET hours from the pre-alarm
        // time and memory time.
        silenceTime.add(Calendar.HOUR, Remind.NOTIFICATION_HOUR_OFFSET);
        preSilenceTime.add(Calendar.HOUR, Remind.NOTIFICATION_HOUR_OFFSET);

        remind.state = Remind.SILENCE_STATE;
        Remind.updateRemind(remind);
        AlarmNotification.clearNotification(context, remind);

        if (remind.remindType != Remind.SILENCE){
            // Types above RINGTONE get a pre-alarm step, but only while its boundary is still
            // ahead; otherwise control goes straight to the on-time notification.
            if((remind.remindType>Remind.RINGTONE)&&Calendar.getInstance().before(preSilenceTime)){
                scheduleInstanceStateChange(context, preSilenceTime, remind, Remind.HASPRE_STATE);
            }
            else {
                scheduleInstanceStateChange(context, silenceTime, remind, Remind.ONTIME_STATE);
            }
        }
    }

    /**
     * Shows the pre-alarm notice and schedules the pre-alarm itself at the pre-alarm time.
     */
    public static void setHasPreNotificationState(Context context, Remind remind){
        DLog.d(TAG, "setHasPreState to instance " + remind.id);
        remind.state = Remind.HASPRE_STATE;
        Remind.updateRemind(remind);
        AlarmNotification.showHasPreNotification(context, remind);
        scheduleInstanceStateChange(context, remind.getPreAlarmTime(), remind, Remind.PRE_FIRED_STATE);
    }

    /**
     * Starts the pre-alarm sound and schedules the switch to on-time at the pre-alarm timeout.
     */
    public static void setPreFiredState(Context context, Remind remind){
        DLog.d(TAG, "setPreNotificationState to instance " + remind.id);
        remind.state = Remind.PRE_FIRED_STATE;
        Remind.updateRemind(remind);
        final Calendar preTimeout = remind.getPreTimeout();
        scheduleInstanceStateChange(context, preTimeout, remind, Remind.ONTIME_STATE);
        AlarmService1.startAlarm(context, remind);
    }

    public static void setOnTimeState(Context context, Remind remind){
        DLog.d(TAG, "setOnTimeState to instance " + remind.id);
        // The pre-alarm may still be sounding, so it is stopped before moving on; other prior
        // states leave playback alone.
        if (remind.state == Remind.PRE_FIRED_STATE)
            AlarmService1.stopAlarm(context, remind);

        remind.state = Remind.ONTIME_STATE;
        Remind.updateRemind(remind);

        // The on-time notification stays until the memory time, when the reminder fires.
        AlarmNotification.showOnTimeNotification(context, remind);

        // Fire the alarm at the memory time.
        scheduleInstanceStateChange(context, remind.getMemoryTime(), remind, Remind.FIRED_STATE);
    }

    public static void setFiredState(Context context, Remind remind){
        DLog.d(TAG, "setFiredState to instance " + remind.id);

        // The old state must be read before it is overwritten, because it decides which timeout
        // applies.
        final int oldState = remind.state;
        remind.state = Remind.FIRED_STATE;
        Remind.updateRemind(remind);

        final Calendar timeout = oldState==Remind.SNOOZE_STATE?remind.getSnoozeTimeout():remind.getTimeout();
        // A null timeout schedules nothing, so the alarm keeps running until another action
        // changes the state.
        if(timeout != null)
            scheduleInstanceStateChange(context, timeout, remind, Remind.MISSED_STATE);

        AlarmService1.startAlarm(context, remind);
    }

    public static void setSnoozeState(Context context, Remind remind){
        DLog.d(TAG, "setSnoozeState1 to instance " + remind.id);
        // Snooze length comes from the snooze_duration preference, stored as a string with default
        // 5; a non-numeric value makes parseInt throw NumberFormatException.
        String snooze_minutes = PreferenceManager.getDefaultSharedPreferences(context).getString("snooze_duration", "5");
        setSnoozeState(context,remind,Integer.parseInt(snooze_minutes));
    }
    public static void setSnoozeState(Context context, Remind remind,int snoozeMinutes){
        DLog.d(TAG, "setSnoozeState2 to instance " + remind.id);
        AlarmService1.stopAlarm(context,remind);
        remind.state = Remind.SNOOZE_STATE;
        // Snooze counts from now, not from the memory time: at 10:02 with 5 minutes it fires at
        // 10:07.
        Calendar snoozeTime = Calendar.getInstance();
        snoozeTime.add(Calendar.MINUTE, snoozeMinutes);
        DLog.i(TAG, "setSnoozeState to instance " + remind.id + " at " + AlarmUtils.getFormattedDateTime(context, snoozeTime));
        remind.setSnoozeTime(snoozeTime);
        Remind.updateRemind(remind);
        AlarmNotification.showSnoozeNotification(context, remind);

        // Unregister the missedTime time out and register a new one With the snoozed Time.
        cancelScheduledInstance(context, remind);
        scheduleInstanceStateChange(context, snoozeTime, remind, Remind.FIRED_STATE);
    }

    /**
     * Stops playback, shows the missed notice and keeps it until the missed time-to-live, when the
     * reminder is dismissed.
     */
    public static void setMissedState(Context context, Remind remind){
        DLog.i(TAG, "setMissedState to instance " + remind.id);
        AlarmService1.stopAlarm(context,remind);
        remind.state = Remind.MISSED_STATE;
        Remind.updateRemind(remind);
        AlarmNotification.showMissedNotification(context, remind);

        // Schedule Remind to advance to the dismissed state
        scheduleInstanceStateChange(context, remind.getMissedTimeToLive(), remind, Remind.DISMISSED_STATE);
    }
    /**
     * Clears playback, notification and pending broadcasts, then moves a repeating reminder to its
     * next occurrence.
     */
    public static void setDismissState(Context context, Remind remind){
        DLog.i(TAG, "setDismissState to instance " + remind.id);
        remind.state = Remind.DISMISSED_STATE;
        unregisterInstance(context, remind, true);
        // The next time comes after the later of now and this occurrence, so a dismiss before
        // its time skips it.
        Calendar from = remind.getMemoryTime();
        // Example: memory time 08:00 dismissed at 07:50 searches after 08:00:01, skipping today;
        // dismissed at 09:00 it searches after 09:00.
        from.add(Calendar.SECOND, 1);
        Calendar now = Calendar.getInstance();
        if (remind.getNextAlarmTimeAfter(now.after(from) ? now : from)) {
            // Register again if the remind has a next alarm time.
            registerInstance(context, remind, false);
        }

    }
    /**
     * Schedules the next heartbeat tick at a boundary picked by the time_period preference;
     * isFirst also shows the heartbeat notification.
     */
    public static void setHeartbeatState(Context context,boolean isFirst){
        DLog.i(TAG, "setHeartbeatState to instance 0" );
        Remind remind = new Remind();
        remind.id = 0;

        int intervals = Common.getIntPreference(context, "time_period", 1);
        Calendar calendar;
        // Interval values 1 to 3 show the notification; if the screen is off, a partial wake lock
        // is taken and the notification is told so.
        if(isFirst&&(intervals<4)) {
            boolean isWake = AlarmAlertWakeLock.isScreenOn(context);
            isWake = !isWake;
            if (isWake) {
                DLog.d(TAG, "启动  WakeUp");
                AlarmAlertWakeLock.acquirePartialWakeLock(context);
            }
            AlarmNotification.showHeartbeatNotification(context, remind,isWake);
        }
        calendar = Calendar.getInstance();
        int minutes = calendar.get(Calendar.MINUTE);
        // Rounds down to the interval and adds one step: at 10:47 with interval 2, minute 45 plus
        // 15 gives 11:00; intervals 1 and 3 step by 30 and 5 minutes, any other value gives the
        // next full hour.
        if(intervals==1) {
            calendar.set(Calendar.MINUTE, minutes / 30 * 30);
            calendar.add(Calendar.MINUTE,30);
        } else if(intervals==2) {
            calendar.set(Calendar.MINUTE, minutes / 15 * 15);
            calendar.add(Calendar.MINUTE,15);
        } else if(intervals==3) {
            calendar.set(Calendar.MINUTE, minutes / 5 * 5);
            calendar.add(Calendar.MINUTE,5);
        } else {
            calendar.add(Calendar.HOUR_OF_DAY, 1);
            calendar.set(Calendar.MINUTE, 0);
        }
        calendar.set(Calendar.SECOND, 0);


        // Fixed state 99 is never dispatched, because handleIntent routes id 0 to setHeartbeatState
        // before reading the state.
        cancelScheduledInstance(context, remind);
        scheduleInstanceStateChange(context, calendar, remind, Remind.HEARTBEAT_STATE);
    }

    /**
     * Works out the reminder's correct state from the current time and enters or schedules it;
     * disabled reminders and the SILENCE type are left alone.
     */
    public static void registerInstance(Context context, Remind remind, boolean noticeNextAlarm) {
        if (remind.enabled) {
            if (remind.remindType == Remind.SILENCE) {
                //提醒类型为无的信息忽略
                return;
            }

            Calendar now = Calendar.getInstance();
            Calendar memoryTime = remind.getMemoryTime();

            Calendar earlyReminderTime = remind.getPreAlarmTime();
            Calendar timeout = remind.getTimeout();
            Calendar missedTime = remind.getMissedTimeToLive();
            Calendar bufferTime = Calendar.getInstance();
            // 02 Handle the three states where the instance needs to be shown as a fired alarm.
            if (remind.state == Remind.PRE_FIRED_STATE) {
                timeout = remind.getPreTimeout();
                if (now.after(earlyReminderTime) && now.before(timeout)) {
                    setPreFiredState(context, remind);
                    return;
                }
            } else if (remind.state == Remind.FIRED_STATE) {
                timeout = remind.getTimeout();
                if (bufferTime != null && now.after(memoryTime) && now.before(timeout)) {
                    setFiredState(context, remind);
                    return;
                }
            } else if (remind.state == Remind.SNOOZE_STATE) {
                Calendar snoozeTime = remind.getSnoozeTime();
                if (now.before(snoozeTime)) {
                    // Schedule this to fire at the snooze time.
                    AlarmNotification.showSnoozeNotification(context, remind);
                    scheduleInstanceStateChange(context, remind.getSnoozeTime(), remind, Remind.FIRED_STATE);
                    return;
                }
            }
            // 03 检测闹钟是否已经错过
            if (now.after(missedTime)) {
                setMissedState(context, remind);
            } else {
                Calendar preAlarmTime = remind.getPreAlarmTime();
                Calendar preSilenceTime = remind.getPreAlarmTime();
                preSilenceTime.add(Calendar.HOUR, Remind.NOTIFICATION_HOUR_OFFSET);

                Calendar preWearAlarmTime = remind.getPreAlarmTime();
                // The 24-hour offsets give a day-ahead boundary; before it, only a broadcast into
                // silence is scheduled.
                preWearAlarmTime.add(Calendar.HOUR, -24);

                Calendar silenceTime = remind.getMemoryTime();
                silenceTime.add(Calendar.HOUR, Remind.NOTIFICATION_HOUR_OFFSET);

                Calendar wearAlarmTime = remind.getMemoryTime();
                wearAlarmTime.add(Calendar.HOUR, -24);
                // 04 处于静默期的状态
                if (remind.remindType > Remind.RINGTONE) {
                    if (now.before(preWearAlarmTime)) {
                        scheduleInstanceStateChange(context, preWearAlarmTime, remind, Remind.SILENCE_STATE);
                        return;
                    }
                    if (now.before(preSilenceTime)) {
                        setSilenceState(context, remind);
                        return;
                    } else if (now.before(preAlarmTime)) {
                        setHasPreNotificationState(context, remind);
                        return;
                    }

                    // Fire the pre alarm if it is still within the buffer time.
                    if (remind.state < Remind.ONTIME_STATE) {
                        bufferTime.setTime(preAlarmTime.getTime());
                        bufferTime.add(Calendar.SECOND, ALARM_FIRE_BUFFER);

                        if (now.before(bufferTime)) {
                            AlarmNotification.updateAlarmNotification(context, remind);
                            setPreFiredState(context, remind);
                            return;
                        }
                    }
                }

                // Same ladder for the memory time: schedule silence, enter silence, show on-time,
                // then fire or miss.
                if (now.before(wearAlarmTime)) {
                    scheduleInstanceStateChange(context, wearAlarmTime, remind, Remind.SILENCE_STATE);
                } else if (now.before(silenceTime)) {
                    setSilenceState(context, remind);
                } else if (now.before(memoryTime)) {
                    setOnTimeState(context, remind);
                } else if (remind.state < Remind.MISSED_STATE) {
                    bufferTime.setTime(memoryTime.getTime());
                    bufferTime.add(Calendar.SECOND, ALARM_FIRE_BUFFER);

                    // Example: memory time 08:00 reached at 08:00:20 still fires; at 08:00:40 the
                    // 30-second buffer has passed, so it is missed.
                    if (now.before(bufferTime)) {
                        AlarmNotification.updateAlarmNotification(context, remind);
                        setFiredState(context, remind);
                    } else {
                        setMissedState(context, remind);
                    }
                }
            }
        }
    }

    /**
     * Stops playback and cancels any pending state broadcast; kill also removes the notification.
     */
    public static void unregisterInstance(Context context, Remind remind, boolean kill) {
        AlarmService1.stopAlarm(context, remind);

        if (kill) {
            AlarmNotification.clearNotification(context, remind);
        }

        cancelScheduledInstance(context, remind);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static void scheduleInstanceStateChange(Context context, Calendar time,
            Remind remind, int newState) {
        long timeInMillis = time.getTimeInMillis();
        DLog.i(TAG, "Scheduling state:" + newState + " to instance:" + remind.id + " at " + AlarmUtils.getFormattedDateTime(context,time) + "(" + timeInMillis + ")");
        Intent intent = createStateChangeIntent(context, ALARM_MANAGER_TAG, remind.id, newState,null);
        // The request code and the intent's action, data and category must equal those in
        // cancelScheduledInstance for cancel to hit this alarm; extras are not compared.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, remind.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From M, setExactAndAllowWhileIdle also fires during Doze; from KitKat, plain set is
        // inexact, so setExact is used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            am.setExact(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
        else
            am.set(AlarmManager.RTC_WAKEUP,timeInMillis,pendingIntent);
    }

    private static void cancelScheduledInstance(Context context, Remind remind) {
        // No state extra is needed, since PendingIntent matching ignores extras.
        Intent intent = createStateChangeIntent(context, ALARM_MANAGER_TAG, remind.id, null,null);
        // FLAG_CANCEL_CURRENT also drops the existing PendingIntent before AlarmManager cancels
        // it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, remind.hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
    }

    /**
     * Every state-change intent carries the current global id, read from preferences when it is
     * built.
     */
    public static Intent createStateChangeIntent(Context context, String tag, long instanceId, Integer alarmState,Boolean inCall) {
        Intent intent = Remind.createIntent(context, AlarmStateManager.class, instanceId,inCall);
        intent.setAction(AlarmStateManager.CHANGE_STATE_ACTION);
        intent.addCategory(tag);
        intent.putExtra(AlarmStateManager.ALARM_GLOBAL_ID_EXTRA, AlarmStateManager.getGlobalIntentId(context));
        DLog.d(TAG,"createStateChangeIntent GlobalIntentId = "+AlarmStateManager.getGlobalIntentId(context));
        // A null state leaves the extra out, which handleIntent reads as -1 and answers with
        // registerInstance.
        if (alarmState != null) {
            intent.putExtra(ALARM_STATE_EXTRA, alarmState.intValue());
        }
        return intent;
    }

    public static void updateNextAlarm(Context context) {
        Remind nextRemind = getNearestAlarm(context);
        AlarmNotification.broadcastNextAlarm(context, nextRemind);
    }

    /**
     * Returns the first reminder MemoryDbAdapter lists after now, or null when the list is empty.
     */
    public static Remind getNearestAlarm(Context context) {
        Calendar now = Calendar.getInstance();
        final List<Remind> remindAlarms = MemoryDbAdapter.getRemindAfterCalendar(now);
        return remindAlarms.size()>0?remindAlarms.get(0):null;
    }
    /**
     * Re-registers reminders from scratch: clears every notification, restarts the heartbeat
     * without showing its notification, then rebuilds each selected reminder.
     */
    public static void fixReminds(Context context){
        Toast.makeText(context, context.getString(R.string.alarm_register), Toast.LENGTH_LONG).show();
        DLog.d(TAG,"fixReminds:重新登录提醒信息");
        AlarmNotification.clearAllNotification(context);
        setHeartbeatState(context.getApplicationContext(),false);

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR,178);
        // Picks rows with number4=1 and a data2 date no later than 178 hours from now.
        String selection = "number4=1 AND data2<=" + Common._calendar2yyyyMMdd(calendar);
        List<Remind> reminds = Remind.getRemindsBySelection(selection);
        for(Remind remind:reminds){
            // Only reminders whose alarm time changeAlarmTimeAfter updates are cancelled and
            // registered again.
            if(remind.changeAlarmTimeAfter(Calendar.getInstance())) {
                AlarmNotification.clearNotification(context.getApplicationContext(), remind);
                cancelScheduledInstance(context, remind);
                AlarmStateManager.registerInstance(context, remind, false);
            }
        }
    }

    /**
     * Returns -1 until updateGlobalIntentId has run once.
     */
    public static int getGlobalIntentId(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(AlarmStateManager.ALARM_GLOBAL_ID_EXTRA, -1);
    }

    public static void updateGlobalIntentId(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Starting from the -1 default, the first increment stores 0; commit writes synchronously.
        int globalId = prefs.getInt(AlarmStateManager.ALARM_GLOBAL_ID_EXTRA, -1) + 1;
        prefs.edit().putInt(AlarmStateManager.ALARM_GLOBAL_ID_EXTRA, globalId).commit();
    }
}

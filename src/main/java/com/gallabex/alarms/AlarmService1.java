/*
 * Manages the single alarm that is currently firing, kept in static fields that every method
 * shares. startAlarm snoozes a different alarm that is already firing, wakes the device if the
 * screen is off, and hands off to startAlarmKlaxon. That method records the alarm and registers a
 * call-state listener. During a call it only updates the notification; otherwise it plays the
 * klaxon and shows a notification. In both cases it then launches AlarmActivity. stopAlarm and
 * stopCurrentAlarm broadcast ALARM_DONE_ACTION, unregister the listener, stop the klaxon and clear
 * the current alarm. The listener reacts when a call starts or ends while an alarm is held.
 */
package com.gallabex.alarms;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.gallabex.display.Constant;
import com.gallabex.myclock.AlarmAlertWakeLock;
import com.gallabex.provider.Remind;
import com.gallabex.utils.DLog;

public class AlarmService1 {

    private static final String TAG = "AlarmService";

    public static final String START_ALARM_ACTION = "com.gallabex.myClock.START_ALARM";
    public static final String STOP_ALARM_ACTION = "com.gallabex.myClock.STOP_ALARM";


    public static final String ALARM_ALERT_ACTION = "com.android.deskclock.ALARM_ALERT";

    public static final String ALARM_DONE_ACTION = "com.android.deskclock.ALARM_DONE";


    public static final String PRE_SHUT_DOWN = "android.intent.action.ACTION_PRE_SHUTDOWN";

    // alarm instance for the alert that is currently firing
    private static Remind mCurrentAlarm = null;
    /**
     * Written by startAlarm only; startAlarmKlaxon reads a local variable of the same name
     * instead.
     */
    static boolean isScreenOn;

    // Call state when the current alarm started; one of the TelephonyManager call states.
    private static int mInitialCallState;

    /**
     * Assigned in startAlarmKlaxon right after mCurrentAlarm is set, so the code paths guarded by
     * a non-null mCurrentAlarm can use it.
     */
    private static TelephonyManager mTelephonyManager;
    /**
     * Application context, refreshed on every startAlarm and stopAlarm call; stopFireState and
     * startAlarmKlaxon use it and expect an earlier call to have set it.
     */
    private static Context mContext = null;


    /**
     * A null instance is only logged. If the instance has the same id as the firing alarm, the
     * method returns, so the running alert is not restarted. If the id differs, the old alarm's
     * state is changed through snoozeAlarm before the new alarm takes over.
     */
    public static void startAlarm(Context context, final Remind instance) {
       DLog.d(TAG,"startAlarm()");
        mContext=context.getApplicationContext();
        if (instance == null) {
           DLog.d(TAG,"onStartCommond()  mInstance==null");


        } else {

            if (mCurrentAlarm != null) {
               DLog.i(TAG,"onStartCommond()  " + mCurrentAlarm.id + " : " + instance.id);
                if (mCurrentAlarm.id == instance.id) {
                   DLog.i(TAG,"onStartCommond()  same instance");

                    return;
                } else {
                   DLog.d(TAG,"onStartCommond() same time");
                    // This only changes the old alarm's state; its sound is stopped later by
                    // startAlarmKlaxon.
                    snoozeAlarm(mContext,mCurrentAlarm);
                }

            }
            isScreenOn = AlarmAlertWakeLock.isScreenOn(mContext);
            if (!isScreenOn) {
               DLog.i(TAG,"唤醒休眠手机");
                AlarmAlertWakeLock.acquirePartialWakeLock(mContext);
            }

            startAlarmKlaxon(instance);

        }


    }


    /**
     * Acts only when the instance's id matches the firing alarm; any other id is ignored. The
     * instance's id is read whenever an alarm is current, so it must then be non-null.
     */
    public static void stopAlarm(Context context, final Remind instance) {

        mContext = context.getApplicationContext();
        if (mCurrentAlarm != null && mCurrentAlarm.id == instance.id) {
            stopCurrentAlarm();

           DLog.d(TAG,"stop alarm");

            mCurrentAlarm=null;

        }


    }

    /**
     * Broadcasts a dismiss action, then moves a pre-fired alarm to the on-time state and any other
     * state to dismissed.
     */
    private static void stopFireState(Context context, Remind instance) {
        final Intent intent = new Intent("com.android.deskclock.ALARM_DISMISS");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The flag is added only on API 26 and later.
            intent.setFlags(intent.getFlags() | Constant.FLAG_RECEIVER_INCLUDE_BACKGROUND);
        }
        mContext.sendBroadcast(intent);
        if (instance.state == Remind.PRE_FIRED_STATE) {
            AlarmStateManager.setOnTimeState(context, instance);
        } else {
            AlarmStateManager.setDismissState(context, instance);
        }

    }

    /**
     * A pre-fired alarm is advanced to on-time rather than snoozed; all other states are snoozed
     * with the argument 1.
     */
    private static void snoozeAlarm(Context context, Remind instance) {
        if (instance.state == Remind.PRE_FIRED_STATE) {
            AlarmStateManager.setOnTimeState(context, instance);
        } else {
            AlarmStateManager.setSnoozeState(context, instance, 1);
        }
    }


    /**
     * Any alarm still held is dismissed and silenced before the new instance replaces it, so only
     * one alert sounds at a time.
     */
    private static void startAlarmKlaxon(Remind instance) {

       DLog.i(TAG,"startAlarmKlaxon()");
        if (mCurrentAlarm != null) {
            stopFireState(mContext, mCurrentAlarm);
            stopCurrentAlarm();
        }

        boolean isScreenOn = AlarmAlertWakeLock.isScreenOn(mContext);
        if (!isScreenOn) {
           DLog.i(TAG,"唤醒休眠手机");
            AlarmAlertWakeLock.acquirePartialWakeLock(mContext);
        }

        // listen for call state changes; if the device is in a call,
        // only the notification is updated
        mCurrentAlarm = instance;

        mTelephonyManager =
                (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Saved before listening starts; the listener compares later states against this starting
        // value.
        saveInitialCallState();
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        // Example: a phone that is ringing or off-hook when the alarm fires gives isCall true, and
        // the alarm stays silent.
        boolean isCall = mInitialCallState != TelephonyManager.CALL_STATE_IDLE;

        if (isCall) {
           DLog.i(TAG,"startAlarmKlaxon()    in calling ");
            AlarmNotification.updateAlarmNotification(mContext, mCurrentAlarm);
        } else {
            AlarmKlaxon.start(mContext, mCurrentAlarm);
            if (instance.state == Remind.PRE_FIRED_STATE) {
               DLog.i(TAG,"startAlarmKlaxon()    AlarmNotification.showPreAlarmNotification() ");
                AlarmNotification.showPreAlarmNotification(mContext, mCurrentAlarm, isCall);
            } else {
               DLog.i(TAG,"startAlarmKlaxon()    AlarmNotification.showAlarmNotification() ");
                AlarmNotification.showAlarmNotification(mContext, mCurrentAlarm, isCall);
            }
        }


        // The activity opens whether or not a call is active; isCall and the screen state travel
        // with the intent. FLAG_ACTIVITY_NEW_TASK is required because the start comes from a
        // non-activity context.
        Intent alarmIntent = Remind.createIntent(mContext, AlarmActivity.class, instance.id,isCall);
        alarmIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        alarmIntent.putExtra("IS_SCREEN_ON", isScreenOn);
        mContext.startActivity(alarmIntent);


    }

    /**
     * ALARM_DONE_ACTION is broadcast even when no alarm is held. When one is held, the listener is
     * removed before the klaxon stops, the same intent is sent a second time, and the alarm is
     * cleared.
     */
    private static void stopCurrentAlarm() {
        final Intent intent = new Intent(ALARM_DONE_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.addFlags(Constant.FLAG_RECEIVER_INCLUDE_BACKGROUND);
        }
        mContext.sendBroadcast(intent);
        if (mCurrentAlarm == null) return;

        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        AlarmKlaxon.stop(mContext, mCurrentAlarm);
        mContext.sendBroadcast(intent);
        mCurrentAlarm = null;

    }


    private static void saveInitialCallState() {
        mInitialCallState = mTelephonyManager.getCallState();

    }


    /**
     * Runs on each call-state change while registered; does nothing once mCurrentAlarm is null.
     */
    private static PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String ignored) {
            final int initialCallState = mInitialCallState;
            final int newCallState = mTelephonyManager.getCallState();


            if (mCurrentAlarm == null) {
               DLog.d(TAG,"onStateChange mCurrentAlarm is null, just return");

            } else {
                // A call has begun after an alarm that started while idle. A fired alarm is asked
                // to become dismissed, and a pre-fired alarm to become on-time, through an
                // explicit broadcast to AlarmStateManager.
                if (state != TelephonyManager.CALL_STATE_IDLE && mInitialCallState == TelephonyManager.CALL_STATE_IDLE) {
                   DLog.i(TAG,"AlarmService onCallStateChanged sendBroadcast to Missed alarm");

                    if (mCurrentAlarm.state == Remind.FIRED_STATE) {

                        Intent intent2 = AlarmStateManager.createStateChangeIntent(mContext, TAG, mCurrentAlarm.id, Remind.DISMISSED_STATE,  null);



                        intent2.setPackage(mContext.getPackageName());
                        intent2.setClassName(mContext, "com.gallabex.alarms.AlarmStateManager");
                        intent2.addFlags(Constant.FLAG_RECEIVER_INCLUDE_BACKGROUND);
                        mContext.sendBroadcast(intent2);

                    } else if (mCurrentAlarm.state == Remind.PRE_FIRED_STATE) {
                        Intent intent2 = AlarmStateManager.createStateChangeIntent(mContext, TAG, mCurrentAlarm.id, Remind.ONTIME_STATE,  null);
                        intent2.setPackage(mContext.getPackageName());
                        intent2.setClassName(mContext, "com.gallabex.alarms.AlarmStateManager");

                        intent2.addFlags(Constant.FLAG_RECEIVER_INCLUDE_BACKGROUND);
                        mContext.sendBroadcast(intent2);
                    }
                }
                else if (newCallState == TelephonyManager.CALL_STATE_IDLE && state == TelephonyManager.CALL_STATE_IDLE && state != initialCallState) {
                   DLog.i(TAG,"AlarmService onCallStateChanged user hung up the phone");
                    // Example: the alarm started during a call (initial OFFHOOK); when the call
                    // ends, both state and getCallState are IDLE and differ from OFFHOOK, so a
                    // fired or pre-fired alarm is restarted with sound.
                    if (mCurrentAlarm.state == Remind.FIRED_STATE || mCurrentAlarm.state == Remind.PRE_FIRED_STATE) {
                       DLog.i(TAG,"AlarmService AlarmFiredState startAlarm");
                        // The alarm that waited out the call is let go first, or startAlarm would
                        // take it for the one already firing and return.
                        final Remind instance = mCurrentAlarm;
                        stopCurrentAlarm();
                        startAlarm(mContext, instance);
                    }
                }

            }

        }
    };

}

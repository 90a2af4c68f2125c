/*
 * Shows a firing remind over the lock screen and turns the user's choice into a change of the
 * remind's state. onCreate loads the remind named by the intent's data URI and picks a layout from
 * the IS_SCREEN_ON extra. It wires snooze and stop to one listener, which posts the state change
 * to AsyncHandler and closes the screen at once. A receiver for ALARM_DONE and ALARM_DISMISS
 * closes the screen when the alert ends elsewhere, and onDestroy unregisters it and releases the
 * partial wake lock.
 */
package com.gallabex.alarms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextClock;
import android.widget.TextView;

import com.gallabex.R;
import com.gallabex.myclock.AlarmAlertWakeLock;
import com.gallabex.myclock.AsyncHandler;
import com.gallabex.provider.Remind;
import com.gallabex.utils.AlarmUtils;
import com.gallabex.utils.DLog;

/**
 * The screen of a firing remind, shown over the lock screen. Snooze and dismiss change the remind's
 * state; ALARM_DONE or ALARM_DISMISS from AlarmService1 close it.
 */
public class AlarmActivity extends Activity {
    private static final String TAG = "AlarmActivity";
    private static final String ALARM_DISMISS_ACTION = "com.android.deskclock.ALARM_DISMISS";

    private Remind mRemind;
    /**
     * Set only after registration, so onDestroy never unregisters a receiver that onCreate skipped
     * by finishing early for an unknown remind.
     */
    private boolean mReceiverRegistered = false;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DLog.i(TAG, "received " + intent.getAction());
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags let the window show over the keyguard, turn the screen on and keep it on
        // while the alert is up.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

        long id = Remind.getId(getIntent().getData());
        mRemind = Remind.getRemind(this, id);
        // An id with no stored remind closes the screen before any view or receiver is set up.
        if (mRemind == null) {
            DLog.e(TAG, "unknown instance " + id);
            finish();
            return;
        }

        // True, as the firing notification's tap sends it, picks the compact layout; a missing
        // extra counts as false and picks the full-screen one.
        if (getIntent().getBooleanExtra("IS_SCREEN_ON", false)) {
            setContentView(R.layout.alarm_alert);
        } else {
            setContentView(R.layout.alarm_alert_fullscreen);
        }

        final boolean isPreAlarm = mRemind.state == Remind.PRE_FIRED_STATE;
        AlarmUtils.setTimeFormat((TextClock) findViewById(R.id.digitalClock),
                (int) getResources().getDimension(R.dimen.bottom_text_size));
        ((TextView) findViewById(R.id.alertTitle)).setText(mRemind.title);
        ((TextView) findViewById(R.id.date)).setText(AlarmUtils.getFormattedDateTime(this, mRemind.memoryDate));
        TextView preAlert = (TextView) findViewById(R.id.preAlert);
        preAlert.setText(R.string.alarm_alert_pre_alarm_title);
        preAlert.setVisibility(isPreAlarm ? View.VISIBLE : View.GONE);

        // Snooze, or stop: a pre-alarm goes on to its on-time state, a remind is dismissed.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Context context = getApplicationContext();
                // The remind is captured before finish(), and its state is read when the posted
                // task runs, not at the tap.
                final Remind remind = mRemind;
                AsyncHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Both buttons share this listener, so the view id tells snooze from stop.
                        if (v.getId() == R.id.snooze) {
                            AlarmStateManager.setSnoozeState(context, remind);
                        } else if (remind.state == Remind.PRE_FIRED_STATE) {
                            AlarmStateManager.setOnTimeState(context, remind);
                        } else {
                            AlarmStateManager.setDismissState(context, remind);
                        }
                    }
                });
                // The screen closes without waiting for the posted state change to run.
                finish();
            }
        };

        Button snooze = (Button) findViewById(R.id.snooze);
        snooze.setText(R.string.alarm_alert_snooze_text);
        // A pre-alarm is only stopped; it fires again at the remind's time.
        snooze.setVisibility(isPreAlarm ? View.GONE : View.VISIBLE);
        snooze.setOnClickListener(listener);

        Button stop = (Button) findViewById(R.id.stop);
        // The same button reads Stop for a pre-alarm and Dismiss otherwise, matching the
        // listener's two non-snooze branches.
        stop.setText(isPreAlarm ? R.string.alarm_alert_stop_text : R.string.alarm_alert_dismiss_text);
        stop.setOnClickListener(listener);

        IntentFilter filter = new IntentFilter(AlarmService1.ALARM_DONE_ACTION);
        filter.addAction(ALARM_DISMISS_ACTION);
        registerReceiver(mReceiver, filter);
        mReceiverRegistered = true;
    }

    @Override
    protected void onDestroy() {
        if (mReceiverRegistered) {
            unregisterReceiver(mReceiver);
        }
        // Runs on every destroy, including the early finish for an unknown remind.
        AlarmAlertWakeLock.releasePartialLock();
        super.onDestroy();
    }
}

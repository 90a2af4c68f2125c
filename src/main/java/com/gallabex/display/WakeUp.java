/*
 * Shows a clock screen over the lock screen. When the report-time volume preference is above zero,
 * it speaks the time through IFlyTts or Tts, chosen by Common.voicer. A handler speaks through
 * Common.voiceTime after 2 s, and another calls stopReportTime at 8 s, which the continue button
 * also calls. stopReportTime stops and releases the engine, restores the saved volume and closes
 * the screen. onDestroy releases any engine still held and the partial wake lock.
 */
package com.gallabex.display;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextClock;

import com.gallabex.R;
import com.gallabex.iflytek.IFlyTts;
import com.gallabex.myclock.AlarmAlertWakeLock;
import com.gallabex.setting.ReportTimeDialog;
import com.gallabex.utils.AlarmUtils;
import com.gallabex.utils.DLog;

import java.util.Calendar;

public class WakeUp extends Activity {
    public static Context context;
    private static final String TAG = "WakeUp";
    private WindowManager.LayoutParams attrParams = null;
    private Window mWindow = null;
    private Button btnContinue;
    private boolean isSpeech = false;
    /**
     * These engines are static and shared across instances; onCreate clears mTts, and onDestroy
     * releases both.
     */
    private static Tts mTts = null;
    private static IFlyTts mIflyTts = null;
    SharedPreferences mysp;
    Calendar calendar = Calendar.getInstance();
    private int voiceTimeVolume=0;

    @Override
    public Resources getResources() {
        // Each call overwrites the resource configuration with defaults, including a font scale of
        // 1, so text sizes read from resources ignore the system font-size setting.
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DLog.i(TAG, "onCreate--->被创建");

        context = getApplicationContext();
        mWindow = getWindow();
        mWindow.setGravity(Gravity.CENTER);
        attrParams = mWindow.getAttributes();
        // TYPE_APPLICATION_OVERLAY replaces TYPE_SYSTEM_ALERT from Android O on; either type needs
        // the draw-over-other-apps permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            attrParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else
            attrParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        mWindow.setAttributes(attrParams);
        mWindow.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON                    // Keeps the screen on
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        Intent intent = getIntent();
        // The caller's IS_SCREEN_ON flag picks the windowed layout when the screen is already on
        // and the full-screen layout otherwise. A missing extra counts as off.
        boolean isScreenOn = intent.getBooleanExtra("IS_SCREEN_ON", false);
        if (isScreenOn) {
            setContentView(R.layout.wakeup);
        } else setContentView(R.layout.wakeup_fullscreen);

        Resources res = getResources();
        AlarmUtils.setTimeFormat((TextClock) findViewById(R.id.text_clock), (int) res.getDimension(R.dimen.bottom_text_size));
       	btnContinue = (Button) findViewById(R.id.button_continue);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopReportTime();
            }
        });
        // At volume 0 no engine is made, both handlers then do nothing, and the screen stays until
        // continue is pressed.
        voiceTimeVolume = Common.getIntPreference(context, ReportTimeDialog.KEY_VOICE, ReportTimeDialog.DEFAULT_VOICE_VOLUME); //default is middle
        mTts = null;
        if(voiceTimeVolume > 0) {
            DLog.i(TAG, "new Tts");
            // Any voicer other than "google" selects IFlyTts.
            if (!Common.voicer(this).equals("google")) { //IFLY tts
                mIflyTts = new IFlyTts(this);
            } else {
                mTts = new Tts(context);
            }
        }
        Handler startHandler = new Handler();
        // This runs 2 s after creation, leaving time for the engine's asynchronous start before
        // Common.voiceTime uses it.
        startHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(voiceTimeVolume > 0) {
                    // The level stored here is what Common.resetSavedVolume in stopReportTime
                    // restores.
                    Common.saveVolume();
                    DLog.i(TAG, "Call Common.voiceTimeVolume");
                    if (!Common.voicer(WakeUp.this).equals("google")) {
                        if (mIflyTts != null)
                            Common.voiceTime(WakeUp.this, mIflyTts, voiceTimeVolume);
                    } else {
                        if (mTts != null)
                            Common.voiceTime(getApplicationContext(), mTts, voiceTimeVolume);
                    }
                    isSpeech = true;
                }
            }
        }, 2000);
        Handler stopHandler = new Handler();
        stopHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // At 8 s the screen closes itself if an engine is still held. After the button has
                // run stopReportTime, both engines are null and nothing happens.
                if (mIflyTts != null || mTts != null)
                    stopReportTime();
            }
        }, 8000);
        DLog.i(TAG, "onCreate end");
    }

    private void stopReportTime() {
        DLog.i(TAG, "Call mTts.shutDownSpeech()");
        // The voicer is read again here, and only that engine is stopped; onDestroy releases the
        // other one if it is still held.
        if (!Common.voicer(this).equals("google")) {   //IFLY TTS
            if (mIflyTts != null) {
                if (voiceTimeVolume > 0)
                    mIflyTts.stopSpeech();
                mIflyTts.shutDown();
                mIflyTts = null;
            }
        } else {
            if (mTts != null) {
                if(voiceTimeVolume > 0)
                    mTts.stopSpeech();
                mTts.shutDownSpeech();
                mTts = null;
            }
        }
        // This runs even when no engine was held.
        Common.resetSavedVolume();
        finish();
    }

    @Override
    protected void onDestroy() {
        DLog.i(TAG, "onDestroy--->被终止");
        // The partial wake lock is released whatever path closed the screen.
        AlarmAlertWakeLock.releasePartialLock();
        // An engine that stopReportTime has not let go, as when the screen is recreated, goes too.
        if (mIflyTts != null) {
            mIflyTts.shutDown();
            mIflyTts = null;
        }
        if (mTts != null) {
            mTts.shutDownSpeech();
            mTts = null;
        }
        super.onDestroy();
    }
}

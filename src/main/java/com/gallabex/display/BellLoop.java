/*
 * Drives the alarm stream volume while an alarm rings. The constructor records the current volume
 * and sets a starting level from the volume_settings preference. In the increasing mode,
 * doBellLoop then raises the level in steps on a timer. shutDownBell restores the recorded volume
 * and stops the timer.
 */
package com.gallabex.display;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import com.gallabex.utils.DLog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 控制响铃的类，可以实现响铃时音量的渐渐增大，直到关闭闹钟
 * 
 */
public class BellLoop {

    public static final String TAG = "BellLoop";
    /**
     * Both flags are static, so they are shared by every instance, and each constructor resets
     * them. While volumeKey is true the timer keeps stepping curVolume but no longer applies it.
     */
    public static boolean volumeUp = true;  //according to setting value
    public static boolean volumeKey = false;

    private TimerTask task;
    private Timer timer;
    private AudioManager audioMgr = null;
    private int streamType;
    private float curVolume;
    private float stepVolume;
    public int savedVolume;
    private int maxVolume;

    public BellLoop(Context ctx) {
        audioMgr = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        streamType = AudioManager.STREAM_ALARM;
        savedVolume = audioMgr.getStreamVolume(streamType);
        maxVolume = audioMgr.getStreamMaxVolume(streamType);
        // The starting level and the step are both a tenth of the maximum, e.g. 0.7 for a maximum
        // of 7.
        curVolume = maxVolume * 0.1f;
        stepVolume = maxVolume * 0.1f;
        
        int volume=0;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        String settingVolume = pref.getString("volume_settings", "4");
        // The preference must hold digits, since any other text makes parseInt throw. A missing
        // value defaults to 4, the increasing mode.
        volume = Integer.parseInt(settingVolume);
        
        volumeUp = false;
        volumeKey = false;
        switch(volume) {
        case 0:  //default
            curVolume = savedVolume;
            break;
        case 2:  //middle
            curVolume = maxVolume * 0.5f;
            break;
        case 3:  //max
            curVolume = (float) maxVolume;
            break;
        case 4:  //increase
            volumeUp = true;
            break;
        case 1:
        default:
            // The low setting is a tenth of the maximum but at least 1, e.g. 1 for a maximum of 7.
            curVolume = Math.max(1, curVolume);
            break;
        }

        adjustVolume((int) curVolume);
    }

    public void doBellLoop() {
        if (volumeUp) {
        task = new TimerTask() {
            public void run() {
                    if (!volumeKey) {
                        adjustVolume((int) curVolume);
                    }
                    /*
                     * 如果当前音量小于最大音量时才增加
                     */
                    if (curVolume < maxVolume && volumeUp) {
                        // With a maximum of 7, each 4 second tick applies the truncated level
                        // before stepping. That gives about 0, 1, 2, 2, 3, 4, 4, 5, 6 and then 7,
                        // where stepping stops.
                        curVolume += stepVolume;
                    }
                }
            };
            timer = new Timer();
            // 循环响铃
            timer.schedule(task, 0, 4000);
        }
    }

    public void shutDownBell() {
        DLog.i(TAG, "shutDownBell");
        adjustVolume(savedVolume);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /**
     * 函数名：adjustVolume 作用：设置音量大小
     * 
     * @param: int vol 音量大小
     */
    public void adjustVolume(int vol) {
        audioMgr.setStreamVolume(streamType, vol, AudioManager.FLAG_PLAY_SOUND);
        DLog.i(TAG, "Volume=" + audioMgr.getStreamVolume(streamType));
    }
    
}

/*
 * Repeats a piece of text through TextToSpeech on a background thread until stopped. When the
 * volume_settings preference asks for it, the music-stream volume rises between passes. The
 * constructor starts the engine and builds the loop Runnable. toSpeechLoop stores the text, sets
 * the rate, raises the loop flag and starts a thread, and stopSpeech clears the flag, stops the
 * engine and interrupts the thread. The loop flag, text, volume flags and thread are static, so
 * every TtsLoop instance shares them, and each pass reads txt anew.
 */
package com.gallabex.display;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import com.gallabex.R;
import com.gallabex.utils.DLog;

import java.util.Locale;

public class TtsLoop {
    private static Context mContext = null;
    /**
     * stopSpeech clears this flag. The worker tests it only after a full pass and its 2 s pause.
     */
    public static boolean loop = false;
    private static Thread trd = null;
    private Runnable mLoop;
    /**
     * The worker sets this from the preference; it becomes true only for setting 4.
     */
    public static boolean volumeUp = true;
    /**
     * While this is true, the loop stops setting the volume and leaves the stream level as it is.
     */
    public static boolean volumeKey = false;
    /**
     * This is static, so constructing another TtsLoop resets it to false until that engine's init
     * succeeds.
     */
    public static boolean isSuccess = false;
    private TextToSpeech mTts = null;
    public int savedVolume = -1;
    private AudioManager audioMgr = null;
    private int streamType;
    private String TAG = "TTS Loop";
    /**
     * This is static, so a running loop speaks the most recent text given to any instance.
     */
    private static String txt = "";

    public TtsLoop(final Context ctx) {
        mContext = ctx;
        audioMgr = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        streamType = AudioManager.STREAM_MUSIC;
        isSuccess = false;

        mTts = new TextToSpeech(ctx, new TextToSpeech.OnInitListener() {
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    DLog.i(TAG, " engine initialized");
                    String mLanguage = java.util.Locale.getDefault().getLanguage();
                    int result;
                    if (mLanguage.equals(java.util.Locale.CHINESE.getLanguage()) || mLanguage.equals(java.util.Locale.CHINA.getLanguage()))
                        result = mTts.setLanguage(Locale.CHINESE);
                    else if (mLanguage.equals(java.util.Locale.JAPANESE.getLanguage()) || mLanguage.equals(java.util.Locale.JAPAN.getLanguage()))
                        result = mTts.setLanguage(Locale.JAPANESE);
                    else
                        result = mTts.setLanguage(Locale.ENGLISH);

                    if (result == TextToSpeech.LANG_MISSING_DATA
                            || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        DLog.i(TAG, "No Language available!");
                        Toast.makeText(mContext, mContext.getString(R.string.language_error), Toast.LENGTH_LONG).show(); //Not Support
                    } else {
                        isSuccess = true;
                    }
                } else {
                    DLog.i(TAG, "engine failed to initialize");
                    Toast.makeText(mContext, "TextToSpeech error", Toast.LENGTH_LONG).show();
                }
            }
        });

        // The thread is created here and started by toSpeechLoop. A Thread can be started only
        // once, so toSpeechLoop gives mLoop a new one when this one has ended or was stopped.
        trd = new Thread(mLoop = new Runnable() {
            @Override
            public void run() {
                // repeat the text until loop is cleared
                int maxVolume = audioMgr.getStreamMaxVolume(streamType);
                float percentage = 0.2f;
                float stepVolume = maxVolume * 0.1f;
                float curVolume;
                // The preference is stored as a string; a value that is not a number throws
                // NumberFormatException here and ends the worker before any speech.
                int volumeSetting = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(mContext).getString("volume_settings", "4"));

                // Both flags are reset at the start of every run, so a state left by an earlier
                // loop does not carry over.
                volumeKey = false;
                volumeUp = false;
                switch (volumeSetting) {
                    case 0:  //current volume
                        curVolume = audioMgr.getStreamVolume(streamType);
                        // A muted stream under setting 0 ends the run without speaking, while loop
                        // stays true.
                        if (curVolume == 0) {
                            return;
                            //mute
                        }
                        break;
                    case 1:  //low
                        curVolume = maxVolume * 0.2f;
                        break;
                    case 2: //middle
                        curVolume = maxVolume * 0.5f;
                        break;
                    case 3:
                        curVolume = maxVolume;
                        break;  //high
                    case 4: //grow on each repeat
                        volumeUp = true;
                        curVolume = maxVolume * percentage;
                        break;
                    // Unknown settings speak at the low 20% level without growth.
                    default:
                        curVolume = maxVolume * percentage;
                        break;
                }
                do {
                    // Once volumeKey is set, later passes keep speaking at whatever level the
                    // stream has.
                    if (!volumeKey) {
                        adjustVolume((int) curVolume);
                    }
                    if(curVolume < maxVolume && volumeUp)
                        curVolume += stepVolume;
                    DLog.i(TAG, "Volume=" + audioMgr.getStreamVolume(streamType));
                    if (mTts != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            mTts.speak(txt, TextToSpeech.QUEUE_ADD, null, "TtsLoop");
                        else
                            mTts.speak(txt, TextToSpeech.QUEUE_ADD, null);
                    }
                    // Waits in 1 s steps until the utterance ends, so the next pass does not queue
                    // text over this one. An interrupt only cuts one sleep short, because it is
                    // caught and the wait goes on.
                    while (mTts != null && mTts.isSpeaking()) //must have
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    if (mTts != null) {
                        try {
                            // Because interrupts are caught and ignored, a run ends only through
                            // the loop test after this pause.
                            Thread.sleep(2000);  //pause for 2s
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } while (loop);
            }
        });
    }

    public void stopSpeech() {
        DLog.i(TAG, "TTS shutDownSpeech");
        if(mTts != null)
            mTts.stop();
        // Clearing the flag lets the worker leave after its current pass. Dropping trd makes the
        // next toSpeechLoop build a fresh thread.
        loop = false;
        if(mTts != null)
            mTts.setSpeechRate(1.0F);//reset
        if (trd != null) {
            trd.interrupt();
            trd = null;
        }
    }

    public void shutDownSpeech() {
        // After this, mTts is null and toSpeechLoop does nothing, because it requires an engine.
        if (mTts != null) {
            mTts.shutdown();
            mTts = null;
        }
    }

    public void toSpeechLoop(String inputContent) {
        txt = inputContent;
        if (mTts != null && txt.length() != 0) {
            DLog.i(TAG, "speech " + txt);
            audioMgr.setSpeakerphoneOn(true); //loud speaker on
            mTts.setSpeechRate(1.0f);//reset
            String mLanguage = java.util.Locale.getDefault().getLanguage();
            // Locale.US and Locale.UK both have the language "en", so all three tests match the
            // same code.
            if(mLanguage.equals(java.util.Locale.ENGLISH.getLanguage())||
               mLanguage.equals(java.util.Locale.US.getLanguage())||
               mLanguage.equals(java.util.Locale.UK.getLanguage()))//slow english speech
               mTts.setSpeechRate(0.75f);
            // This is set before the thread check, so a worker still in its last pass sees true
            // and keeps looping with the new text.
            loop = true;
            if (trd == null || trd.getState() == Thread.State.TERMINATED)
                trd = new Thread(mLoop);
            // A loop that still runs speaks the new text on its next pass.
            if (trd.getState() == Thread.State.NEW)
                trd.start();
        }

    }

    public boolean getIsSuccess() {
        // This returns the shared static flag, so it reflects the init of the most recently
        // constructed engine.
        return isSuccess;
    }

    /**
     * 调节音量
     */
    public void adjustVolume(final int curVolume) {
        // The worker thread calls this on every pass unless volumeKey is set.
        audioMgr.setStreamVolume(streamType, curVolume, AudioManager.FLAG_PLAY_SOUND);
        DLog.d(TAG, "Volume=" + audioMgr.getStreamVolume(streamType));
    }
}

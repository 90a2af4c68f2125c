/*
 * Wraps the platform TextToSpeech engine for one-shot announcements on the music stream. The
 * constructor starts the engine asynchronously. Its init listener picks Chinese, Japanese or
 * English from the default locale and sets isSuccess only when that language is usable. toSpeech
 * queues text and may first change the stream level through setVolume and adjustVolume. stopSpeech
 * waits for the current utterance to end before stopping, and shutDownSpeech releases the engine,
 * leaving mTts null so toSpeech can no longer be used.
 */
package com.gallabex.display;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import com.gallabex.R;
import com.gallabex.utils.DLog;

import java.util.Locale;

public class Tts {
    public TextToSpeech mTts;
    /**
     * These are static, so each new Tts replaces the context and audio manager seen by every
     * instance.
     */
    private static Context mContext = null;
    private static AudioManager audioMgr = null;
    private String txt = "";
    // 声音最大值
    public int maxVolume = 50;
    public double curVolume = 1;
    public double stepVolume = 0.5;
    public String engineString;
    private boolean isSuccess = false;
    public int savedVolume = -1;
    private int streamType;

    public Tts(Context context) {
        audioMgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        streamType = AudioManager.STREAM_MUSIC;
        mContext = context;
        isSuccess = false;
        mTts = new TextToSpeech(mContext, new TextToSpeech.OnInitListener() {
            public void onInit(int status) {
                // This callback runs after the constructor has returned; until it does, the
                // language chosen below is not applied.
                if (status == TextToSpeech.SUCCESS) {
                    DLog.i("TTS", " engine initialized");
                    String mLanguage = java.util.Locale.getDefault().getLanguage();
                    int result = 0;
                    // Locale.CHINA also has the language "zh", so both tests match the same code;
                    // any other language, such as "fr", falls back to English.
                    if (mLanguage.equals(java.util.Locale.CHINESE.getLanguage()) || mLanguage.equals(java.util.Locale.CHINA.getLanguage()))
                        result = mTts.setLanguage(Locale.CHINESE);
                    else if (mLanguage.equals(java.util.Locale.JAPANESE.getLanguage()) || mLanguage.equals(java.util.Locale.JAPAN.getLanguage()))
                        result = mTts.setLanguage(Locale.JAPANESE);
                    else
                        result = mTts.setLanguage(Locale.ENGLISH);
                    // A missing or unsupported language only shows a toast, and isSuccess stays
                    // false.
                    if (result == TextToSpeech.LANG_MISSING_DATA
                            || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        DLog.i("TTS", "No Language available!");
                        Toast.makeText(mContext, mContext.getString(R.string.language_error), Toast.LENGTH_LONG).show(); //Not Support
                    } else {
                        DLog.i("TTS", "Set Language success!");
                        isSuccess = true;
                    }
                } else {
                    DLog.i("TTS", "engine failed to initialize");
                    Toast.makeText(mContext, "TextToSpeech error", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public void stopSpeech() {
        // Polls every 500 ms while the engine is speaking, so this call blocks its thread for the
        // rest of the current utterance before stop runs.
        while (mTts != null && mTts.isSpeaking()) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (mTts != null) mTts.stop();
        if (mTts != null) mTts.setSpeechRate(1.0f);//reset
    }

    public void shutDownSpeech() {
        if (mTts != null) {
            mTts.shutdown();
            mTts = null;
        }
    }

    public void toSpeech(String inputText) {
        // Passing a level outside 1..3 keeps the current stream volume.
        toSpeech(inputText, 4);  //4 is invalid value
    }

    public void toSpeech(final String inputText, int volLevel) {
        DLog.i("TTS", "toSpeech1" + inputText);
        int ret;
        // Empty text does nothing; a null inputText throws here because length is read directly.
        if (inputText.length() > 0) {
            txt = inputText;
            // Only levels 1, 2 and 3 change the volume, so 0 or 4 keep the current stream level.
            if (volLevel <= 3 && volLevel >= 1)
                setVolume(volLevel);
            mTts.setSpeechRate(1.0f);//reset
            String mLanguage = java.util.Locale.getDefault().getLanguage();
            // Only the bare language code is compared, so en-US and en-GB both get the 0.85 rate.
            if (mLanguage.equals(java.util.Locale.ENGLISH.getLanguage())) //slow english speech
                mTts.setSpeechRate(0.85f);
            DLog.i("TTS", "toSpeech2" + inputText);
            // On Android M and later the speak overload that takes an utterance id is used, and
            // older releases get the form without one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ret = mTts.speak(txt, TextToSpeech.QUEUE_ADD, null, "mTts");
            else
                ret = mTts.speak(txt, TextToSpeech.QUEUE_ADD, null);
            if (ret != TextToSpeech.SUCCESS)
                Toast.makeText(mContext, "TextToSpeech error:" + ret, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 调节音量
     */
    public void adjustVolume(final int curVolume) {
        // FLAG_PLAY_SOUND makes the system play its feedback tone when the level is set.
        audioMgr.setStreamVolume(streamType, curVolume, AudioManager.FLAG_PLAY_SOUND);
        DLog.i("TextToSpeech", "Volume=" + audioMgr.getStreamVolume(streamType));
    }

    public void setVolume(int mode) {  //1-3
        // With a stream maximum of 15, level 1 gives 15 × 0.2 = 3.0, level 2 gives 7.5, which the
        // int cast truncates to 7, and level 3 gives 15.
        int streamMaxVolume = audioMgr.getStreamMaxVolume(streamType);
        float percentage = 0;
        switch (mode) {
            case 1:  //low
                percentage = 0.2f;
                break;
            case 2: //middle
                percentage = 0.5f;
                break;
            case 3:
                percentage = 1.0f;
                break;//high
            // Any other mode leaves percentage at 0, so the target is 0 and the stream is muted.
            default:
                break;
        }
        float targetVolume = streamMaxVolume * percentage;
        // savedVolume starts at -1, which no target can equal, so the level is applied unless a
        // caller has stored the same value there.
        if (targetVolume != savedVolume)
            adjustVolume((int) targetVolume);
    }


}

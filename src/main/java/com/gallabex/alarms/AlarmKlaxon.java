/*
 * Plays the sound, vibration and spoken text of one firing remind at a time, keeping every
 * playback object in static fields guarded by the class lock. start first stops whatever is
 * playing. It then either loops the ringtone, or plays it once and switches to a repeated reading
 * of the title and place when it completes; with no ringtone the reading starts at once. stopAll
 * tears down each part and restores the saved music volume, and stop is the public way to reach
 * it. Player and handler callbacks take the same lock and check that their objects are still
 * current.
 */
package com.gallabex.alarms;

import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.TextUtils;

import com.gallabex.R;
import com.gallabex.display.BellLoop;
import com.gallabex.display.Common;
import com.gallabex.display.TtsLoop;
import com.gallabex.iflytek.IflytecTtsLoop;
import com.gallabex.provider.Remind;
import com.gallabex.utils.DLog;

/**
 * Rings, vibrates and speaks a firing remind. The ringtone plays on the alarm stream with
 * BellLoop's volume. With the remind's voice on, the ringtone plays once and the remind is then
 * read out again and again (TtsLoop or IflytecTtsLoop, as Common.voicer chooses).
 */
public class AlarmKlaxon {
    private static final String TAG = "AlarmKlaxon";
    /**
     * With repeat index 0 the pattern waits 500 ms, vibrates 500 ms, and repeats from the start
     * until cancelled.
     */
    private static final long[] VIBRATE_PATTERN = {500, 500};
    /**
     * Delay between checks of whether Android's text-to-speech engine is ready.
     */
    private static final long TTS_WAIT_MILLIS = 500;

    private static final AudioAttributes ALARM_ATTRIBUTES = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();

    private static MediaPlayer sMediaPlayer;
    private static BellLoop sBellLoop;
    private static TtsLoop sTtsLoop;
    private static IflytecTtsLoop sIflyTtsLoop;
    private static Runnable sSpeechStarter;
    private static Handler sHandler;
    /**
     * Music-stream volume read when speech starts; -1 means none is saved, so stopAll restores it
     * at most once.
     */
    private static int sSavedMusicVolume = -1;
    private static boolean sVibrating;

    public static synchronized void start(Context context, final Remind remind) {
        DLog.i(TAG, "start " + remind.id);
        final Context ctx = context.getApplicationContext();
        // Stopping first keeps a second firing remind from leaving the previous player, speech
        // loop or vibration running.
        stopAll(ctx);

        final boolean speak = remind.voice != 0;
        // A null alert or the no-ringtone URI skips the player entirely.
        if (remind.alert != null && !Remind.NO_RINGTONE_URI.equals(remind.alert)) {
            sBellLoop = new BellLoop(ctx);
            sMediaPlayer = new MediaPlayer();
            sMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    DLog.e(TAG, "ringtone error " + what + "," + extra);
                    synchronized (AlarmKlaxon.class) {
                        stopRingtone();
                    }
                    // Returning true marks the error as handled, so MediaPlayer does not go on to
                    // call the completion listener.
                    return true;
                }
            });
            if (speak) {
                sMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        synchronized (AlarmKlaxon.class) {
                            // A completion from a player that has since been released or replaced
                            // is ignored, so a stopped remind never starts speaking.
                            if (mp == sMediaPlayer) {
                                startSpeech(ctx, remind);
                            }
                        }
                    }
                });
            }
            // When speaking, the ringtone plays once so its completion can hand over to speech;
            // otherwise it loops until stop.
            if (!playRingtone(ctx, remind.alert, !speak)) {
                // Both the remind's ringtone and the fallback failed: the player and bell loop are
                // released, and speech, if on, starts at once.
                stopRingtone();
                if (speak) {
                    startSpeech(ctx, remind);
                }
            } else {
                // BellLoop starts only once playback has begun.
                sBellLoop.doBellLoop();
            }
        } else if (speak) {
            startSpeech(ctx, remind);
        }

        if (remind.vibrate) {
            Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_PATTERN, 0, ALARM_ATTRIBUTES);
            sVibrating = true;
        }
    }

    public static synchronized void stop(Context context, Remind remind) {
        DLog.i(TAG, "stop " + remind.id);
        stopAll(context.getApplicationContext());
    }

    private static void stopAll(Context ctx) {
        stopRingtone();
        if (sHandler != null && sSpeechStarter != null) {
            sHandler.removeCallbacks(sSpeechStarter);
        }
        sSpeechStarter = null;
        if (sTtsLoop != null) {
            sTtsLoop.stopSpeech();
            sTtsLoop.shutDownSpeech();
            sTtsLoop = null;
        }
        if (sIflyTtsLoop != null) {
            sIflyTtsLoop.stopSpeech();
            sIflyTtsLoop.shutDownSpeech();
            sIflyTtsLoop = null;
        }
        if (sSavedMusicVolume >= 0) {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            am.setStreamVolume(AudioManager.STREAM_MUSIC, sSavedMusicVolume, 0);
            sSavedMusicVolume = -1;
        }
        if (sVibrating) {
            ((Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE)).cancel();
            sVibrating = false;
        }
    }

    private static void stopRingtone() {
        if (sMediaPlayer != null) {
            sMediaPlayer.stop();
            sMediaPlayer.release();
            sMediaPlayer = null;
        }
        if (sBellLoop != null) {
            // restores the alarm stream's volume
            sBellLoop.shutDownBell();
            sBellLoop = null;
        }
    }

    /**
     * Plays the remind's ringtone, or R.raw.ring when that one cannot be played.
     */
    private static boolean playRingtone(Context ctx, Uri alert, boolean looping) {
        try {
            sMediaPlayer.setDataSource(ctx, alert);
            prepareAndStart(looping);
            return true;
        } catch (Exception e) {
            DLog.e(TAG, "cannot play " + alert + ": " + e);
        }
        try {
            // reset returns the player to its idle state, which setDataSource needs after a failed
            // attempt.
            sMediaPlayer.reset();
            sMediaPlayer.setDataSource(ctx, getFallbackRingUri(ctx));
            prepareAndStart(looping);
            return true;
        } catch (Exception e) {
            DLog.e(TAG, "cannot play the fallback ring: " + e);
        }
        // False only when both the remind's ringtone and R.raw.ring fail to play.
        return false;
    }

    static Uri getFallbackRingUri(Context ctx) {
        // Builds an android.resource URI from the package name and the raw resource id.
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + ctx.getPackageName() + "/" + R.raw.ring);
    }

    private static void prepareAndStart(boolean looping) throws Exception {
        sMediaPlayer.setAudioAttributes(ALARM_ATTRIBUTES);
        sMediaPlayer.setLooping(looping);
        // prepare blocks until the source is ready, so start can follow directly.
        sMediaPlayer.prepare();
        sMediaPlayer.start();
    }

    /**
     * Starts the reading loop. Android's engine starts asynchronously, so the loop starts once
     * getIsSuccess() is true.
     */
    private static void startSpeech(final Context ctx, Remind remind) {
        // Releases the ringtone player, which has finished playing when this runs from its
        // completion listener.
        stopRingtone();
        // Example: title "Meeting" and local "Room 2" are read as "Meeting Room 2"; an empty or
        // null local reads the title alone.
        final String text = TextUtils.isEmpty(remind.local) ? remind.title
                : remind.title + " " + remind.local;
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        // Saved so stopAll can set the music stream back to this level.
        sSavedMusicVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Any voicer other than "google" uses IflytecTtsLoop, which starts reading right away
        // without polling.
        if (!Common.voicer(ctx).equals("google")) {
            sIflyTtsLoop = new IflytecTtsLoop(ctx);
            sIflyTtsLoop.toSpeechLoop(text);
            return;
        }
        sTtsLoop = new TtsLoop(ctx);
        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }
        sSpeechStarter = new Runnable() {
            @Override
            public void run() {
                synchronized (AlarmKlaxon.class) {
                    // A starter removed by stopAll or replaced by a newer startSpeech stops
                    // polling here.
                    if (sTtsLoop == null || sSpeechStarter != this) {
                        return;
                    }
                    if (sTtsLoop.getIsSuccess()) {
                        sSpeechStarter = null;
                        sTtsLoop.toSpeechLoop(text);
                    } else {
                        // Not ready yet: checks again every TTS_WAIT_MILLIS, so at 500 ms, 1000 ms
                        // and onward, until ready or stopped.
                        sHandler.postDelayed(this, TTS_WAIT_MILLIS);
                    }
                }
            }
        };
        sHandler.postDelayed(sSpeechStarter, TTS_WAIT_MILLIS);
    }

    private AlarmKlaxon() {
    }
}

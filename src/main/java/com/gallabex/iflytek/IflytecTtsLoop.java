/*
 * Repeats one text on a background thread until stopped, fixing or raising the volume on each pass
 * according to the volume_settings preference. txt, loop, trd and the volume flags are static, so
 * all instances share one text, one loop flag and one thread slot. toSpeechLoop stores the text,
 * sets loop and starts the thread if none is running. Each pass sets the volume, speaks txt, polls
 * until speech ends, then waits two seconds. stopSpeech clears loop and interrupts the thread, and
 * shutDownSpeech destroys and clears mTts.
 */
package com.gallabex.iflytek;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import com.gallabex.utils.DLog;
import com.iflytek.cloud.SpeechSynthesizer;

public class IflytecTtsLoop extends IFlyTts {
	// 循环输出
	private String TAG = "TTS Loop";
	/**
	 * Set by each constructor and read on the loop thread to open the default preferences.
	 */
	private static Context mContext = null;
	private static String txt = "";
	public static boolean loop = false;
	// 循环播报所用的线程
	private static Thread trd = null;
	private Runnable mLoop;
	public static boolean volumeUp = true;
	/**
	 * While true, a pass leaves the stream volume unchanged; run resets it to false when it
	 * starts.
	 */
	public static boolean volumeKey = false;
	public static boolean isSuccess = false;

	public IflytecTtsLoop(Context context) {
		super(context);
		mContext = context;
		// A Thread can only be started once, so toSpeechLoop gives mLoop a new one when this one
		// has ended or was stopped.
		trd = new Thread(mLoop = new Runnable() {

			@Override
			public void run() {
				int maxVolume = audioMgr.getStreamMaxVolume(streamType);

				float curVolume = maxVolume * 0.2f;
				float stepVolume = maxVolume * 0.1f;

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                // Settings 0 to 4 choose the starting volume. A non-integer value makes parseInt
                // throw on this thread. A value outside 0 to 4 keeps the 20% start with no rise.
                int speakerVolume = Integer.parseInt(prefs.getString("volume_settings", "4"));
                volumeKey = false;
                volumeUp = false;
                switch (speakerVolume) {
                    case 0:
                        // Setting 0 keeps the user's current volume, and when that volume is 0 the
                        // run ends without speaking.
                        curVolume = audioMgr.getStreamVolume(streamType);
                        if (curVolume == 0)
                            return;
                        break;
                    case 1:
                        break;
                    case 2:
                        curVolume = maxVolume * 0.5f;
                        break;
                    case 3:
                        curVolume = maxVolume;
                        break;
                    case 4:
                        // Setting 4 starts at 20% and adds 10% of the maximum after each pass
                        // until the maximum is reached. With a maximum of 15 the passes set 3, 4,
                        // 6, 7, 9, 10, 12, 13, then 15 on every later pass.
                        volumeUp = true;
                        break;
                }

				// Rereads the voicer from Common and reapplies all parameters before the first
				// pass.
				setParam();

				do {
					if (!volumeKey) {
						adjustVolume((int) curVolume);
					}

					if (curVolume < maxVolume && volumeUp)
						curVolume += stepVolume;
					DLog.i(TAG, "Volume="
							+ audioMgr.getStreamVolume(streamType));
					// Read once, since shutDownSpeech may clear mTts between a check and a call.
					SpeechSynthesizer tts = mTts;
					if (tts != null)
						tts.startSpeaking(txt, mTtsListener);

					// 等待本次播报结束
					while ((tts = mTts) != null && tts.isSpeaking()) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// The two-second pause between repeats happens only while a synthesizer
					// exists.
					if (mTts != null) {
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							// 线程用于对话停顿
							e.printStackTrace();
						}
					}
				} while (loop);

			}
		});
	}

	public void stopSpeech() {
		DLog.i(TAG, "TTS shutDownSpeech");
		if (mTts != null)
			mTts.stopSpeaking();
		// Clearing loop ends the do-while after the current pass. The interrupt cuts short a sleep
		// in progress, and nulling trd makes the next toSpeechLoop build a fresh thread.
		loop = false;
		if (trd != null) {
			trd.interrupt();
			trd = null;
		}
	}

	public void shutDownSpeech() {
		if (mTts != null) {
			mTts.destroy();
			mTts = null;
		}
	}

	public void toSpeechLoop(String str) {
		txt = str;
		// txt is stored before this check, so the new text is kept even when nothing is started.
		if (mTts == null)
			return;
		if (txt.length() == 0)
			return;
		DLog.i(TAG, "speech " + txt);

		// 在这里启用扬声器功能
		audioMgr.setSpeakerphoneOn(true);

		loop = true;

		if (trd == null || trd.getState() == Thread.State.TERMINATED)
			trd = new Thread(mLoop);
		// A loop that still runs speaks the new text on its next pass.
		if (trd.getState() == Thread.State.NEW)
			trd.start();
	}

	public boolean getIsSuccess() {
		return isSuccess;
	}

	/**
	 * Same as the parent's adjustVolume but logs at debug level under this class's tag; toSpeech
	 * calls on this object also use it.
	 */
	public void adjustVolume(int curVolume) {
		audioMgr.setStreamVolume(streamType, curVolume,
				AudioManager.FLAG_PLAY_SOUND);
		DLog.d(TAG, "Volume=" + audioMgr.getStreamVolume(streamType));
	}

}

/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud), written from this app's calls only.
 * It is not the vendor's code.
 */
package com.iflytek.cloud;

import android.os.Bundle;

/**
 * Callbacks of one dictation session, all on the main thread.
 */
public interface RecognizerListener {
	void onBeginOfSpeech();

	void onError(SpeechError error);

	void onEndOfSpeech();

	void onResult(RecognizerResult results, boolean isLast);

	void onVolumeChanged(int volume, byte[] data);

	void onEvent(int eventType, int arg1, int arg2, Bundle obj);
}

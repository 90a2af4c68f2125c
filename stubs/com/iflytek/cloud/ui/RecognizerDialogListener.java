/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud.ui), written from this app's calls only.
 * It is not the vendor's code.
 */
package com.iflytek.cloud.ui;

import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;

/**
 * What a RecognizerDialog reports, on the main thread.
 */
public interface RecognizerDialogListener {
	void onResult(RecognizerResult results, boolean isLast);

	void onError(SpeechError error);
}

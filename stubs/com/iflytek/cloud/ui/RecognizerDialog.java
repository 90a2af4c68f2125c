/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud.ui), written from this app's calls only.
 * It is not the vendor's code.
 */
package com.iflytek.cloud.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ProgressBar;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;

/**
 * A dialog that dictates while it is shown. show() starts a SpeechRecognizer session; the dialog
 * closes on the last result or on an error and passes it to the listener. Closing it ends the
 * session. The recognizer is created on show(), not before.
 */
public class RecognizerDialog extends Dialog {
	private final InitListener mInitListener;
	private RecognizerDialogListener mListener = null;
	private SpeechRecognizer mIat = null;

	public RecognizerDialog(Context context, InitListener listener) {
		super(context);
		mInitListener = listener;
	}

	public void setListener(RecognizerDialogListener listener) {
		mListener = listener;
	}

	@Override
	public void show() {
		setContentView(new ProgressBar(getContext()));
		super.show();
		mIat = SpeechRecognizer.createRecognizer(getContext(), mInitListener);
		mIat.startListening(new RecognizerListener() {
			@Override
			public void onBeginOfSpeech() {
			}

			@Override
			public void onError(SpeechError error) {
				dismiss();
				mListener.onError(error);
			}

			@Override
			public void onEndOfSpeech() {
			}

			@Override
			public void onResult(RecognizerResult results, boolean isLast) {
				if (isLast)
					dismiss();
				mListener.onResult(results, isLast);
			}

			@Override
			public void onVolumeChanged(int volume, byte[] data) {
			}

			@Override
			public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
		mIat.destroy();
	}
}

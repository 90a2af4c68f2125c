/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud), written from this app's calls only.
 * It is not the vendor's code.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.HashMap;

/**
 * Speaks through the platform's android.speech.tts.TextToSpeech.
 * <p>
 * startSpeaking may be called from any thread. A text given before the engine has started is
 * spoken once it has. isSpeaking() is true from startSpeaking until the text has been spoken,
 * has failed, or was stopped (stopSpeaking/destroy). The listener's onCompleted runs on the main
 * thread. Parameters honoured: speed, pitch, volume (0-100, 50 is the engine's normal rate and
 * pitch) and stream_type; "params" clears them.
 */
public class SpeechSynthesizer {
	private static final int INIT_PENDING = 1;

	private final Handler mMain = new Handler(Looper.getMainLooper());
	private final TextToSpeech mTts;
	private final InitListener mInitListener;
	private final HashMap<String, String> mParams = new HashMap<String, String>();

	// All fields below are guarded by this.
	private int mInitStatus = INIT_PENDING;
	private boolean mDestroyed = false;
	private int mSeq = 0;
	// The utterance now on the engine, or null when nothing is (not started yet, paused, stopped).
	private String mUtteranceId = null;
	private String mText = null;
	private SynthesizerListener mListener = null;
	private boolean mSpeaking = false;

	private SpeechSynthesizer(Context context, InitListener listener) {
		mInitListener = listener;
		mTts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				onEngineInit(status);
			}
		});
		mTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			@Override
			public void onStart(String utteranceId) {
			}

			@Override
			public void onDone(String utteranceId) {
				finish(utteranceId, null);
			}

			@Override
			public void onError(String utteranceId) {
				finish(utteranceId, error(TextToSpeech.ERROR));
			}

			@Override
			public void onError(String utteranceId, int errorCode) {
				finish(utteranceId, error(errorCode));
			}
		});
	}

	public static SpeechSynthesizer createSynthesizer(Context context, InitListener listener) {
		return new SpeechSynthesizer(context, listener);
	}

	public synchronized void setParameter(String key, String value) {
		if ("params".equals(key))
			mParams.clear();
		else
			mParams.put(key, value);
	}

	/**
	 * Replaces whatever is being spoken. Returns 0, or the platform's error code when the text
	 * cannot be handed to the engine.
	 */
	public synchronized int startSpeaking(String text, SynthesizerListener listener) {
		if (mDestroyed)
			return TextToSpeech.ERROR;
		if (mInitStatus != INIT_PENDING && mInitStatus != TextToSpeech.SUCCESS)
			return mInitStatus;
		mUtteranceId = null;
		mText = text;
		mListener = listener;
		mSpeaking = true;
		if (mInitStatus == INIT_PENDING)
			return 0; // onEngineInit speaks it
		int code = speak();
		if (code != TextToSpeech.SUCCESS)
			mSpeaking = false;
		return code;
	}

	public synchronized void stopSpeaking() {
		pauseSpeaking();
		mSpeaking = false;
		mListener = null;
	}

	/**
	 * The platform engine cannot pause: the text is taken off the engine, and resumeSpeaking
	 * speaks it again from its start.
	 */
	public synchronized void pauseSpeaking() {
		if (mUtteranceId != null) {
			mUtteranceId = null;
			mTts.stop();
		}
	}

	public synchronized void resumeSpeaking() {
		if (mSpeaking && mUtteranceId == null && mInitStatus == TextToSpeech.SUCCESS)
			startSpeaking(mText, mListener);
	}

	public synchronized boolean isSpeaking() {
		return mSpeaking;
	}

	public synchronized void destroy() {
		stopSpeaking();
		mDestroyed = true;
		mTts.shutdown();
	}

	// Called with the lock held: hands mText to the engine in place of what it is saying.
	private int speak() {
		String id = "iflytek-tts-" + ++mSeq;
		mTts.setSpeechRate(intParam("speed") / 50f);
		mTts.setPitch(intParam("pitch") / 50f);
		Bundle params = new Bundle();
		params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, intParam("stream_type"));
		params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, intParam("volume") / 100f);
		int code = mTts.speak(mText, TextToSpeech.QUEUE_FLUSH, params, id);
		if (code == TextToSpeech.SUCCESS)
			mUtteranceId = id;
		return code;
	}

	private int intParam(String key) {
		return Integer.parseInt(mParams.get(key));
	}

	// The engine has started (or failed to): a waiting text is spoken now, or fails.
	private void onEngineInit(final int status) {
		SynthesizerListener failed = null;
		int code = status;
		synchronized (this) {
			mInitStatus = status;
			if (mSpeaking) {
				if (status == TextToSpeech.SUCCESS)
					code = speak();
				if (code != TextToSpeech.SUCCESS) {
					failed = mListener;
					mSpeaking = false;
					mListener = null;
				}
			}
		}
		if (failed != null)
			complete(failed, error(code));
		post(new Runnable() {
			@Override
			public void run() {
				mInitListener.onInit(status);
			}
		});
	}

	// The utterance ended, spoken out (error null) or failed. Callbacks of a stopped one are dropped.
	private void finish(String utteranceId, SpeechError error) {
		SynthesizerListener listener;
		synchronized (this) {
			if (!utteranceId.equals(mUtteranceId))
				return;
			listener = mListener;
			mUtteranceId = null;
			mSpeaking = false;
			mListener = null;
		}
		complete(listener, error);
	}

	private void complete(final SynthesizerListener listener, final SpeechError error) {
		post(new Runnable() {
			@Override
			public void run() {
				listener.onCompleted(error);
			}
		});
	}

	private void post(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			mMain.post(r);
	}

	private static SpeechError error(int code) {
		switch (code) {
		case TextToSpeech.ERROR_SYNTHESIS:
			return new SpeechError(code, "Speech synthesis failed");
		case TextToSpeech.ERROR_SERVICE:
			return new SpeechError(code, "The text-to-speech service failed");
		case TextToSpeech.ERROR_OUTPUT:
			return new SpeechError(code, "The audio output failed");
		case TextToSpeech.ERROR_NETWORK:
			return new SpeechError(code, "Network error in speech synthesis");
		case TextToSpeech.ERROR_NETWORK_TIMEOUT:
			return new SpeechError(code, "Network timeout in speech synthesis");
		case TextToSpeech.ERROR_INVALID_REQUEST:
			return new SpeechError(code, "Invalid speech request");
		case TextToSpeech.ERROR_NOT_INSTALLED_YET:
			return new SpeechError(code, "The voice data is not installed yet");
		default:
			return new SpeechError(code, "Text-to-speech error");
		}
	}
}

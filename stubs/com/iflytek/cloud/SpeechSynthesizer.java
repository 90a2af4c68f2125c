/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud), written from this app's calls only.
 * It is not the vendor's code.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.media.AudioManager;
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
 * has failed, or was stopped (stopSpeaking/destroy); a paused text still counts as speaking.
 * Listener callbacks run on the main thread. Parameters honoured: speed, pitch, volume (0-100,
 * 50 is the engine's normal rate and pitch) and stream_type; "params" with null clears them.
 */
public class SpeechSynthesizer {
	private static final int INIT_PENDING = 1;

	private final Handler mMain;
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
	// Where in mText the engine's current utterance begins (it is a tail after a resume).
	private int mBase = 0;
	// The last position the engine reported, the point a resume starts from.
	private int mPosition = 0;
	private SynthesizerListener mListener = null;
	private boolean mSpeaking = false;
	private boolean mPaused = false;

	private SpeechSynthesizer(Context context, InitListener listener) {
		mMain = new Handler(Looper.getMainLooper());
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
				final SynthesizerListener listener = current(utteranceId);
				if (listener != null)
					post(new Runnable() {
						@Override
						public void run() {
							listener.onSpeakBegin();
						}
					});
			}

			@Override
			public void onDone(String utteranceId) {
				finish(utteranceId, null);
			}

			@Override
			public void onError(String utteranceId) {
				finish(utteranceId, new SpeechError(TextToSpeech.ERROR, describe(TextToSpeech.ERROR)));
			}

			@Override
			public void onError(String utteranceId, int errorCode) {
				finish(utteranceId, new SpeechError(errorCode, describe(errorCode)));
			}

			@Override
			public void onRangeStart(String utteranceId, int start, int end, int frame) {
				final SynthesizerListener listener;
				final int begin;
				final int stop;
				final int percent;
				synchronized (SpeechSynthesizer.this) {
					listener = current(utteranceId);
					if (listener == null)
						return;
					begin = mBase + start;
					stop = mBase + end;
					mPosition = begin;
					percent = mText.length() == 0 ? 100 : stop * 100 / mText.length();
				}
				post(new Runnable() {
					@Override
					public void run() {
						listener.onSpeakProgress(percent, begin, stop);
					}
				});
			}
		});
	}

	public static SpeechSynthesizer createSynthesizer(Context context, InitListener listener) {
		return new SpeechSynthesizer(context, listener);
	}

	public synchronized boolean setParameter(String key, String value) {
		if ("params".equals(key)) {
			if (value == null)
				mParams.clear();
		} else if (value == null) {
			mParams.remove(key);
		} else {
			mParams.put(key, value);
		}
		return true;
	}

	/**
	 * Replaces whatever is being spoken. Returns 0, or the platform's error code when the text
	 * cannot be handed to the engine.
	 */
	public synchronized int startSpeaking(String text, SynthesizerListener listener) {
		if (mDestroyed || text == null)
			return TextToSpeech.ERROR_INVALID_REQUEST;
		if (mInitStatus != INIT_PENDING && mInitStatus != TextToSpeech.SUCCESS)
			return mInitStatus;
		// QUEUE_FLUSH drops the text now on the engine; its callbacks no longer match.
		mUtteranceId = null;
		mText = text;
		mBase = 0;
		mPosition = 0;
		mListener = listener;
		mSpeaking = true;
		mPaused = false;
		if (mInitStatus == TextToSpeech.SUCCESS) {
			int code = speakFrom(0);
			if (code != TextToSpeech.SUCCESS) {
				mSpeaking = false;
				return code;
			}
		}
		// A pending engine speaks the text from onEngineInit.
		return 0;
	}

	public synchronized void stopSpeaking() {
		if (mDestroyed)
			return;
		boolean onEngine = mUtteranceId != null;
		mUtteranceId = null;
		mSpeaking = false;
		mPaused = false;
		mListener = null;
		if (onEngine)
			mTts.stop();
	}

	/**
	 * The platform engine cannot pause, so the text is stopped at the last reported position and
	 * resumeSpeaking speaks the rest.
	 */
	public void pauseSpeaking() {
		final SynthesizerListener listener;
		synchronized (this) {
			if (mDestroyed || !mSpeaking || mPaused)
				return;
			mPaused = true;
			if (mUtteranceId != null) {
				mUtteranceId = null;
				mTts.stop();
			}
			listener = mListener;
		}
		if (listener != null)
			post(new Runnable() {
				@Override
				public void run() {
					listener.onSpeakPaused();
				}
			});
	}

	public void resumeSpeaking() {
		final SynthesizerListener listener;
		synchronized (this) {
			if (mDestroyed || !mSpeaking || !mPaused)
				return;
			mPaused = false;
			if (mInitStatus == TextToSpeech.SUCCESS && speakFrom(mPosition) != TextToSpeech.SUCCESS) {
				mSpeaking = false;
				mListener = null;
				return;
			}
			listener = mListener;
		}
		if (listener != null)
			post(new Runnable() {
				@Override
				public void run() {
					listener.onSpeakResumed();
				}
			});
	}

	public synchronized boolean isSpeaking() {
		return mSpeaking;
	}

	public synchronized boolean destroy() {
		if (mDestroyed)
			return true;
		stopSpeaking();
		mDestroyed = true;
		mTts.shutdown();
		return true;
	}

	// Called with the lock held: hands mText from position on to the engine.
	private int speakFrom(int position) {
		mSeq++;
		String id = "iflytek-tts-" + mSeq;
		mBase = position;
		mPosition = position;
		mTts.setSpeechRate(Math.max(1, intParam("speed", 50)) / 50f);
		mTts.setPitch(Math.max(1, intParam("pitch", 50)) / 50f);
		Bundle params = new Bundle();
		params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM,
				intParam("stream_type", AudioManager.STREAM_MUSIC));
		params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME,
				Math.min(100, Math.max(0, intParam("volume", 100))) / 100f);
		int code = mTts.speak(mText.substring(position), TextToSpeech.QUEUE_FLUSH, params, id);
		if (code == TextToSpeech.SUCCESS)
			mUtteranceId = id;
		return code;
	}

	private int intParam(String key, int dflt) {
		String value = mParams.get(key);
		if (value == null)
			return dflt;
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	// The engine has started (or failed to): a waiting text is spoken now, or fails.
	private void onEngineInit(int status) {
		SynthesizerListener failed = null;
		synchronized (this) {
			if (mDestroyed)
				return;
			mInitStatus = status;
			if (mSpeaking && !mPaused) {
				if (status != TextToSpeech.SUCCESS || speakFrom(0) != TextToSpeech.SUCCESS) {
					failed = mListener;
					mSpeaking = false;
					mListener = null;
				}
			}
		}
		if (failed != null) {
			final SynthesizerListener listener = failed;
			final int code = status != TextToSpeech.SUCCESS ? status : TextToSpeech.ERROR;
			post(new Runnable() {
				@Override
				public void run() {
					listener.onCompleted(new SpeechError(code, describe(code)));
				}
			});
		}
		if (mInitListener != null) {
			final int code = status == TextToSpeech.SUCCESS ? 0 : status;
			post(new Runnable() {
				@Override
				public void run() {
					mInitListener.onInit(code);
				}
			});
		}
	}

	private synchronized SynthesizerListener current(String utteranceId) {
		if (utteranceId == null || !utteranceId.equals(mUtteranceId))
			return null;
		return mListener;
	}

	// The utterance ended, spoken out (error null) or failed. Callbacks of a stopped one are dropped.
	private void finish(String utteranceId, final SpeechError error) {
		final SynthesizerListener listener;
		synchronized (this) {
			if (utteranceId == null || !utteranceId.equals(mUtteranceId))
				return;
			listener = mListener;
			mUtteranceId = null;
			mSpeaking = false;
			mListener = null;
		}
		if (listener != null)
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

	private static String describe(int code) {
		switch (code) {
		case TextToSpeech.ERROR_SYNTHESIS:
			return "Speech synthesis failed";
		case TextToSpeech.ERROR_SERVICE:
			return "The text-to-speech service failed";
		case TextToSpeech.ERROR_OUTPUT:
			return "The audio output failed";
		case TextToSpeech.ERROR_NETWORK:
			return "Network error in speech synthesis";
		case TextToSpeech.ERROR_NETWORK_TIMEOUT:
			return "Network timeout in speech synthesis";
		case TextToSpeech.ERROR_INVALID_REQUEST:
			return "Invalid speech request";
		case TextToSpeech.ERROR_NOT_INSTALLED_YET:
			return "The voice data is not installed yet";
		default:
			return "Text-to-speech error";
		}
	}
}

/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud), written from this app's calls only.
 * It is not the vendor's code.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Dictates through the platform's android.speech.SpeechRecognizer. Create and use it on the main
 * thread, as the platform recognizer requires.
 * <p>
 * A session delivers onBeginOfSpeech when the recognizer is ready, onVolumeChanged (0-30),
 * onEndOfSpeech, and then either one result marked last or onError with the platform's error code.
 * The result JSON is {"sn":1,"ls":true,"ws":[{"bg":0,"cw":[{"w":"word","sc":0}]},...]}; its words
 * joined give the best recognized text. After cancel() or destroy() the session calls nothing more.
 * The parameter honoured is language (zh_cn, ja_jp, en_us, ...).
 */
public class SpeechRecognizer {
	private final Context mContext;
	private final Handler mMain;
	private final android.speech.SpeechRecognizer mRecognizer;
	private final HashMap<String, String> mParams = new HashMap<String, String>();
	private RecognizerListener mListener = null;
	private int mSession = 0;
	private boolean mDestroyed = false;

	private SpeechRecognizer(Context context, final InitListener listener) {
		mContext = context;
		mMain = new Handler(Looper.getMainLooper());
		mRecognizer = android.speech.SpeechRecognizer.createSpeechRecognizer(context);
		if (listener != null) {
			// With no recognition service installed the platform fails a session with ERROR_CLIENT.
			final int code = android.speech.SpeechRecognizer.isRecognitionAvailable(context) ? 0
					: android.speech.SpeechRecognizer.ERROR_CLIENT;
			mMain.post(new Runnable() {
				@Override
				public void run() {
					listener.onInit(code);
				}
			});
		}
	}

	public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
		return new SpeechRecognizer(context, listener);
	}

	public boolean setParameter(String key, String value) {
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
	 * Starts a session that reports to listener. Returns 0, or ERROR_CLIENT after destroy().
	 */
	public int startListening(RecognizerListener listener) {
		if (mDestroyed || listener == null)
			return android.speech.SpeechRecognizer.ERROR_CLIENT;
		final int session = ++mSession;
		mListener = listener;
		mRecognizer.setRecognitionListener(new RecognitionListener() {
			private byte[] mBuffer = new byte[0];

			@Override
			public void onReadyForSpeech(Bundle params) {
				deliver(session, false, new Call() {
					@Override
					public void on(RecognizerListener l) {
						l.onBeginOfSpeech();
					}
				});
			}

			@Override
			public void onBeginningOfSpeech() {
			}

			@Override
			public void onRmsChanged(float rmsdB) {
				// The platform level runs about -2 to 10 dB; the listener takes 0 to 30.
				final int volume = Math.max(0, Math.min(30, Math.round((rmsdB + 2f) * 30f / 12f)));
				final byte[] data = mBuffer;
				deliver(session, false, new Call() {
					@Override
					public void on(RecognizerListener l) {
						l.onVolumeChanged(volume, data);
					}
				});
			}

			@Override
			public void onBufferReceived(byte[] buffer) {
				if (buffer != null)
					mBuffer = buffer;
			}

			@Override
			public void onEndOfSpeech() {
				deliver(session, false, new Call() {
					@Override
					public void on(RecognizerListener l) {
						l.onEndOfSpeech();
					}
				});
			}

			@Override
			public void onError(final int error) {
				deliver(session, true, new Call() {
					@Override
					public void on(RecognizerListener l) {
						l.onError(new SpeechError(error, describe(error)));
					}
				});
			}

			@Override
			public void onResults(Bundle results) {
				final RecognizerResult result = new RecognizerResult(toJson(results));
				deliver(session, true, new Call() {
					@Override
					public void on(RecognizerListener l) {
						l.onResult(result, true);
					}
				});
			}

			@Override
			public void onPartialResults(Bundle partialResults) {
			}

			@Override
			public void onEvent(int eventType, Bundle params) {
			}
		});
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, mContext.getPackageName());
		String language = mParams.get("language");
		if (language != null) {
			// zh_cn -> zh-CN
			String[] parts = language.split("_");
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, parts.length == 2
					? parts[0] + "-" + parts[1].toUpperCase(Locale.ROOT) : language);
		}
		mRecognizer.startListening(intent);
		return 0;
	}

	/**
	 * Stops taking audio; the result of what was heard still comes.
	 */
	public void stopListening() {
		if (!mDestroyed)
			mRecognizer.stopListening();
	}

	public void cancel() {
		mSession++;
		mListener = null;
		if (!mDestroyed)
			mRecognizer.cancel();
	}

	public boolean destroy() {
		if (mDestroyed)
			return true;
		cancel();
		mDestroyed = true;
		mRecognizer.destroy();
		return true;
	}

	private interface Call {
		void on(RecognizerListener l);
	}

	// Runs the call on the main thread if the session is still the current one; a final call
	// (result or error) ends the session.
	private void deliver(final int session, final boolean last, final Call call) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (session != mSession || mListener == null)
					return;
				RecognizerListener l = mListener;
				if (last)
					mListener = null;
				call.on(l);
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper())
			r.run();
		else
			mMain.post(r);
	}

	// The best hypothesis, split into words that keep their trailing blanks so that the words
	// joined give the text back.
	private static String toJson(Bundle results) {
		ArrayList<String> texts = results == null ? null
				: results.getStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION);
		float[] scores = results == null ? null
				: results.getFloatArray(android.speech.SpeechRecognizer.CONFIDENCE_SCORES);
		String text = texts != null && !texts.isEmpty() && texts.get(0) != null ? texts.get(0) : "";
		int score = scores != null && scores.length > 0 && scores[0] > 0 ? Math.round(scores[0] * 100) : 0;
		StringBuilder json = new StringBuilder("{\"sn\":1,\"ls\":true,\"bg\":0,\"ed\":0,\"ws\":[");
		boolean first = true;
		for (String word : text.split("(?<=\\s)(?=\\S)")) {
			if (word.length() == 0)
				continue;
			if (!first)
				json.append(',');
			first = false;
			json.append("{\"bg\":0,\"cw\":[{\"w\":").append(JSONObject.quote(word))
					.append(",\"sc\":").append(score).append("}]}");
		}
		return json.append("]}").toString();
	}

	private static String describe(int error) {
		switch (error) {
		case android.speech.SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
			return "Network timeout";
		case android.speech.SpeechRecognizer.ERROR_NETWORK:
			return "Network error";
		case android.speech.SpeechRecognizer.ERROR_AUDIO:
			return "Audio recording error";
		case android.speech.SpeechRecognizer.ERROR_SERVER:
			return "The recognition server reported an error";
		case android.speech.SpeechRecognizer.ERROR_CLIENT:
			return "Speech recognition client error";
		case android.speech.SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
			return "No speech was heard";
		case android.speech.SpeechRecognizer.ERROR_NO_MATCH:
			return "No recognition result matched";
		case android.speech.SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
			return "The recognizer is busy";
		case android.speech.SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
			return "Permission to record audio is missing";
		case android.speech.SpeechRecognizer.ERROR_TOO_MANY_REQUESTS:
			return "Too many recognition requests";
		case android.speech.SpeechRecognizer.ERROR_SERVER_DISCONNECTED:
			return "The recognition service disconnected";
		case android.speech.SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED:
			return "The language is not supported";
		case android.speech.SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE:
			return "The language is not available yet";
		default:
			return "Speech recognition error";
		}
	}
}

/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud), written from this app's calls only.
 * It is not the vendor's code.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Dictates through the platform's android.speech.SpeechRecognizer. Create and use it on the main
 * thread, as the platform recognizer requires; the platform calls back on that thread too.
 * <p>
 * A session delivers onBeginOfSpeech when the recognizer is ready, onVolumeChanged (0-30, no
 * audio data), onEndOfSpeech, and then either one result marked last or onError with the
 * platform's error code. The result JSON is {"ws":[{"cw":[{"w":"the best recognized text"}]}]}.
 * After cancel() or destroy() the session calls nothing more. The parameter honoured is language
 * (zh_cn, ja_jp, en_us); "params" clears it.
 */
public class SpeechRecognizer {
	private final android.speech.SpeechRecognizer mRecognizer;
	private String mLanguage = null;
	private RecognizerListener mListener = null;

	private SpeechRecognizer(Context context, InitListener listener) {
		mRecognizer = android.speech.SpeechRecognizer.createSpeechRecognizer(context);
		mRecognizer.setRecognitionListener(new RecognitionListener() {
			@Override
			public void onReadyForSpeech(Bundle params) {
				if (mListener != null)
					mListener.onBeginOfSpeech();
			}

			@Override
			public void onBeginningOfSpeech() {
			}

			@Override
			public void onRmsChanged(float rmsdB) {
				// The platform level runs about -2 to 10 dB; the listener takes 0 to 30.
				if (mListener != null)
					mListener.onVolumeChanged(Math.max(0, Math.min(30, Math.round((rmsdB + 2f) * 30f / 12f))), null);
			}

			@Override
			public void onBufferReceived(byte[] buffer) {
			}

			@Override
			public void onEndOfSpeech() {
				if (mListener != null)
					mListener.onEndOfSpeech();
			}

			@Override
			public void onError(int error) {
				if (mListener != null)
					mListener.onError(new SpeechError(error, describe(error)));
			}

			@Override
			public void onResults(Bundle results) {
				if (mListener != null)
					mListener.onResult(new RecognizerResult(toJson(results)), true);
			}

			@Override
			public void onPartialResults(Bundle partialResults) {
			}

			@Override
			public void onEvent(int eventType, Bundle params) {
			}
		});
		// With no recognition service installed the platform fails a session with ERROR_CLIENT.
		listener.onInit(android.speech.SpeechRecognizer.isRecognitionAvailable(context) ? 0
				: android.speech.SpeechRecognizer.ERROR_CLIENT);
	}

	public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
		return new SpeechRecognizer(context, listener);
	}

	public void setParameter(String key, String value) {
		if ("params".equals(key))
			mLanguage = null;
		else if ("language".equals(key))
			mLanguage = value;
	}

	/**
	 * Starts a session that reports to listener. The platform reports any failure through onError,
	 * so this returns 0.
	 */
	public int startListening(RecognizerListener listener) {
		mListener = listener;
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		if (mLanguage != null) // zh_cn -> zh-CN
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,
					Locale.forLanguageTag(mLanguage.replace('_', '-')).toLanguageTag());
		mRecognizer.startListening(intent);
		return 0;
	}

	/**
	 * Stops taking audio; the result of what was heard still comes.
	 */
	public void stopListening() {
		mRecognizer.stopListening();
	}

	public void cancel() {
		mListener = null;
		mRecognizer.cancel();
	}

	public void destroy() {
		mListener = null;
		mRecognizer.destroy();
	}

	// The best hypothesis as one word of the result.
	private static String toJson(Bundle results) {
		ArrayList<String> texts = results.getStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION);
		String text = texts == null || texts.isEmpty() ? "" : texts.get(0);
		return "{\"ws\":[{\"cw\":[{\"w\":" + JSONObject.quote(text) + "}]}]}";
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


/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud), written from this app's calls only.
 * It is not the vendor's code.
 */
package com.iflytek.cloud;

/**
 * One piece of dictation result as JSON: {"ws":[{"cw":[{"w":"word"}]},...]}, the words of the
 * text, each with its candidates, the best first.
 */
public class RecognizerResult {
	private final String mJson;

	public RecognizerResult(String json) {
		mJson = json;
	}

	public String getResultString() {
		return mJson;
	}
}

/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud), written from this app's calls only.
 * It is not the vendor's code.
 */
package com.iflytek.cloud;

import android.content.Context;

/**
 * The SDK's one-time setup. The speech work is handed to the platform engines, which need no
 * appid, so this only keeps the first parameters it was given. Calling it again returns the same
 * object.
 */
public class SpeechUtility {
	private static SpeechUtility sUtility = null;

	private final String mParams;

	private SpeechUtility(String params) {
		mParams = params;
	}

	public static synchronized SpeechUtility createUtility(Context context, String params) {
		if (sUtility == null)
			sUtility = new SpeechUtility(params);
		return sUtility;
	}
}

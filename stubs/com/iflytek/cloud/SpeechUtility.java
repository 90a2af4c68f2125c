/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud), written from this app's calls only.
 * It is not the vendor's code.
 */
package com.iflytek.cloud;

import android.content.Context;

/**
 * The SDK's one-time setup with the app's appid. The speech work is handed to the platform
 * engines, which need no appid and no setup, so there is nothing to do here.
 */
public class SpeechUtility {
	public static void createUtility(Context context, String params) {
	}
}

/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud), written from this app's calls only.
 * It is not the vendor's code.
 */
package com.iflytek.cloud;

/**
 * An error of the speech engines: the platform's error code and a description of it.
 */
public class SpeechError {
	private final int mCode;
	private final String mDescription;

	public SpeechError(int code, String description) {
		mCode = code;
		mDescription = description;
	}

	/**
	 * The description followed by the code; the app always asks for the code (withCode true).
	 */
	public String getPlainDescription(boolean withCode) {
		return mDescription + " (error code " + mCode + ")";
	}
}

/*
 * Stand-in for the iFlytek speech SDK (com.iflytek.cloud), written from this app's calls only.
 * It is not the vendor's code.
 */
package com.iflytek.cloud;

/**
 * Told once when a synthesizer or recognizer has started: 0 means ready, any other value is the
 * platform's error code.
 */
public interface InitListener {
	void onInit(int code);
}

package com.gallabex.display;

import android.app.Application;

import com.gallabex.R;

/**
 * Sets what Common's static helpers read before any activity or the alarm receiver runs.
 */
public class MemoApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		Common.mCtx = getApplicationContext();
		Common.remindMinutes = getResources().getIntArray(R.array.remind_minuts);
	}
}

package com.gallabex.display;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView that can be switched off, so that a child (the paint view) gets every touch.
 * When mEnable is false it neither intercepts nor consumes touches; scrollTo still works.
 */
public class InnerScrollView extends ScrollView {
	public boolean mEnable = true;

	public InnerScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!mEnable) {
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mEnable) {
			return false;
		}
		return super.onTouchEvent(ev);
	}
}

package com.gallabex.paintpad.painttools;

import android.graphics.BlurMaskFilter;

/**
 * Extends PenAbstract, not PlainPen: the save code tells the pens apart with instanceof.
 */
public class BlurPen extends PenAbstract {

	public BlurPen(int penSize, int penColor, int style, int pathEffectIdx, int penType) {
		super(penSize, penColor, style, pathEffectIdx, penType);
		mPenPaint.setMaskFilter(new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL));
	}
}

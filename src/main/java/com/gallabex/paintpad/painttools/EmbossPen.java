package com.gallabex.paintpad.painttools;

import android.graphics.EmbossMaskFilter;

/**
 * Extends PenAbstract, not PlainPen: the save code tells the pens apart with instanceof.
 */
public class EmbossPen extends PenAbstract {

	public EmbossPen(int penSize, int penColor, int style, int pathEffectIdx, int penType) {
		super(penSize, penColor, style, pathEffectIdx, penType);
		mPenPaint.setMaskFilter(new EmbossMaskFilter(new float[] {1, 1, 1}, 0.4f, 6, 3.5f));
	}
}

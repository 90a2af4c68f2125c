/*
 * A pen with no mask filter: only PenAbstract's stroke, colour and dash.
 */
package com.gallabex.paintpad.painttools;

public class PlainPen extends PenAbstract {

	public PlainPen(int penSize, int penColor, int style, int pathEffectIdx, int penType) {
		super(penSize, penColor, style, pathEffectIdx, penType);
	}
}

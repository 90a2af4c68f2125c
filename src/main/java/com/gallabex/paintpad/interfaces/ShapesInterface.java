/*
 * Draws a shape onto a canvas with the paint its pen supplies.
 */
package com.gallabex.paintpad.interfaces;

import android.graphics.Canvas;
import android.graphics.Paint;

public interface ShapesInterface {
	void draw(Canvas canvas, Paint paint);
}

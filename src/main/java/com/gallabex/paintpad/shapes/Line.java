/*
 * Straight segment between the pen's first and current points, saved as LINE and hit-tested by
 * distance to the segment.
 */
package com.gallabex.paintpad.shapes;

import android.content.ContentValues;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.gallabex.paintpad.interfaces.Shapable;
import com.gallabex.paintpad.utils.PaintConstants;

import java.util.ArrayList;

public class Line extends ShapeAbstract{
	
	public Line(Shapable p) {
		super(p);
	}

	@Override
	public void draw(Canvas canvas, Paint mPaint) {
		super.draw(canvas,mPaint);
		// Drags shorter than 4 pixels along both axes draw nothing, so a tap leaves no dot.
		if(Math.abs(x1-x2) < 4 && Math.abs(y1-y2) < 4){
			return;
		}
		canvas.drawLine(x1, y1, x2, y2, mPaint);
	}
	
	@Override
	public ArrayList<ContentValues> toDb(int shapeType) {
		return super.toDb(PaintConstants.SHAPE.LINE);
	}
	
	@Override
	public boolean isNear(float x,float y) {
		return isNearLine(x, y);
	};

	@Override
	public String toString() {
		return " line";
	}
}

/*
 * Draws a straight segment from the pen's first point to its current point, with a two-line
 * arrowhead at the current end that is sized from the pen width. Each draw call refreshes the
 * endpoints first. It then leaves the direction, tip base and lengths in protected fields, which
 * Arrow2 reuses to add a head at the start. Hit testing measures distance to the segment only and
 * ignores the head.
 */
package com.gallabex.paintpad.shapes;

import android.content.ContentValues;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.gallabex.paintpad.interfaces.Shapable;
import com.gallabex.paintpad.painttools.PlainPen;
import com.gallabex.paintpad.utils.PaintConstants;

import java.util.ArrayList;

public class Arrow extends ShapeAbstract{
	protected float x,y;

	protected float penSize;
	protected float width = 10 ,length = 30;
	protected float tipX ,tipY;
	protected float tipDx, tipDy;
	protected double vectorLength ,tipVectorLength;
	
	public Arrow(Shapable p) {
		super(p);
	}

	@Override
	public void draw(Canvas canvas,Paint mPaint) {
		super.draw(canvas,mPaint);
		// The paint tool must be a PlainPen. For example, pen size 4 gives a head width of 12 and
		// a head length of 34.
		penSize = ((PlainPen)paintTool).getPenSize();
		width = 10 + penSize/2;
		length = 30 + penSize;
		x = x2 - x1;
		y = y2 - y1;
		if(Math.abs(x) < 4 && Math.abs(y) < 4){
			return;
		}
		vectorLength = Math.sqrt(x*x + y*y);
		// The tip base lies a head length back from the end along the segment. For (0,0)-(100,0)
		// with width 12 and length 34, it is (66,0), and the two wings below run from (66,-24) and
		// (66,24) to (100,0).
		tipX = (float) (x2 - length*x/vectorLength);
		tipY = (float) (y2 - length*y/vectorLength);
		tipDx = tipX - x1;
		tipDy = tipY - y1;
		tipVectorLength = Math.sqrt(tipDx*tipDx + tipDy*tipDy);
		canvas.drawLine(x1, y1, x2, y2, mPaint);
		canvas.drawLine((float)(tipX + 2*width*tipDy/tipVectorLength),
				(float)(tipY - 2*width*tipDx/tipVectorLength), x2, y2, mPaint);
		canvas.drawLine((float)(tipX - 2*width*tipDy/tipVectorLength),
				(float)(tipY + 2*width*tipDx/tipVectorLength), x2, y2, mPaint);
	}

	@Override
	public ArrayList<ContentValues> toDb(int shapeType) {
		if(shapeType == PaintConstants.SHAPE.ARROW2){
			return super.toDb(PaintConstants.SHAPE.ARROW2);
		}
		return super.toDb(PaintConstants.SHAPE.ARROW);
	}
	
	@Override
	public boolean isNear(float x,float y) {
		return super.isNearLine(x, y);
	};
	
	@Override
	public String toString() {
		return " arrow";
	}
}

/*
 * Adds a second head at the start point to the single arrow, built from the direction and
 * perpendicular that Arrow.draw leaves in the shared fields. It always saves itself as ARROW2.
 */
package com.gallabex.paintpad.shapes;

import android.content.ContentValues;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.gallabex.paintpad.interfaces.Shapable;
import com.gallabex.paintpad.utils.PaintConstants;

import java.util.ArrayList;

public class Arrow2 extends Arrow{

	public Arrow2(Shapable p) {
		super(p);
	}

	@Override
	public void draw(Canvas canvas,Paint mPaint) {
		super.draw(canvas,mPaint);
		// Repeated here because Arrow.draw returns silently on a too-short drag, so this method
		// cannot tell that it stopped.
		if(Math.abs(x) < 4 && Math.abs(y) < 4){
			return;
		}
		float tipXb = (float) (x1 + length*x/vectorLength);
		float tipYb = (float) (y1 + length*y/vectorLength);
		canvas.drawLine((float)(tipXb + 2*width*tipDy/tipVectorLength),
				(float)(tipYb - 2*width*tipDx/tipVectorLength), x1, y1, mPaint);
		canvas.drawLine((float)(tipXb - 2*width*tipDy/tipVectorLength),
				(float)(tipYb + 2*width*tipDx/tipVectorLength), x1, y1, mPaint);
	}

	@Override
	public ArrayList<ContentValues> toDb(int shapeType) {
		return super.toDb(PaintConstants.SHAPE.ARROW2);
	}
	
	@Override
	public String toString() {
		return " arrow2";
	}
}

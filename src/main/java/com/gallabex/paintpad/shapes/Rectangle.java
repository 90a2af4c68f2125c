package com.gallabex.paintpad.shapes;

import android.content.ContentValues;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.gallabex.paintpad.interfaces.Shapable;
import com.gallabex.paintpad.utils.PaintConstants;

import java.util.ArrayList;

/**
 * The rectangle spanned by the first and the current point. The inherited isNear already tests
 * this box.
 */
public class Rectangle extends ShapeAbstract{

	public Rectangle(Shapable p) {
		super(p);
	}

	@Override
	public void draw(Canvas canvas, Paint mPaint) {
		super.draw(canvas,mPaint);
		canvas.drawRect(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), mPaint);
	}

	@Override
	public ArrayList<ContentValues> toDb(int shapeType) {
		return super.toDb(PaintConstants.SHAPE.RECT);
	}

	@Override
	public String toString() {
		return " rectangle";
	}
}

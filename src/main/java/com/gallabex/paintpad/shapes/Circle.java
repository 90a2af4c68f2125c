/*
 * Draws a circle whose diameter is the segment from the pen's first point to its current point,
 * and hit-tests it by distance from the centre.
 */
package com.gallabex.paintpad.shapes;

import android.content.ContentValues;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.gallabex.paintpad.interfaces.Shapable;
import com.gallabex.paintpad.painttools.PenAbstract;
import com.gallabex.paintpad.utils.PaintConstants;

import java.util.ArrayList;

public class Circle extends ShapeAbstract{
	
	public Circle(Shapable p) {
		super(p);
	}

	@Override
	public void draw(Canvas canvas, Paint mPaint) {
		if(canvas == null || mPaint == null){
			return;
		}
		super.draw(canvas,mPaint);
		float cx = (x1+x2)/2;
		float cy = (y1+y2)/2;
		float radius = distance(x1,y1,x2,y2)/2;
		canvas.drawCircle(cx, cy, radius, mPaint);
	}

	@Override
	public ArrayList<ContentValues> toDb(int shapeType) {
		return super.toDb(PaintConstants.SHAPE.CIRCLE);
	}
	
	@Override
	public boolean isNear(float x,float y) {
		firstCurrentPos = paintTool.getFirstLastPoint();
		x1 = firstCurrentPos.firstX;
		y1 = firstCurrentPos.firstY;
		x2 = firstCurrentPos.currentX;
		y2 = firstCurrentPos.currentY;
		int pen_style = ((PenAbstract)paintTool).getPenStyle();
		float cx = (x1+x2)/2;
		float cy = (y1+y2)/2;
		float radius = distance(x1,y1,x2,y2)/2;
		// With radius 100, a point 50 from the centre hits a filled circle, because d minus radius
		// is negative. It misses a stroked one, because radius minus d is 50, more than 40.
		// Circles of radius 40 or less count as hit anywhere within radius plus 40.
		float d = distance(cx,cy,x,y);
		if(radius <= diff && d-radius <= diff){
			return true;
		}
		if(d-radius <=diff && (pen_style == PaintConstants.PAINT_STYLE.FILL || pen_style == PaintConstants.PAINT_STYLE.FILL_AND_STROKE)){
			return true;
		}
		return d-radius <=diff && radius-d<=diff;
	}
	
	@Override
	public String toString() {
		return " circle";
	}
}

/*
 * Draws the ellipse inscribed in the box spanned by the pen's first and current points, and
 * hit-tests it through its foci.
 */
package com.gallabex.paintpad.shapes;

import android.content.ContentValues;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.gallabex.paintpad.interfaces.Shapable;
import com.gallabex.paintpad.painttools.PenAbstract;
import com.gallabex.paintpad.utils.PaintConstants;

import java.util.ArrayList;

public class Oval extends ShapeAbstract{
	RectF mRectF = new RectF();
	
	public Oval(Shapable p) {
		super(p);
	}

	@Override
	public void draw(Canvas canvas, Paint mPaint) {
		super.draw(canvas,mPaint);
		// min and max put the corners in order, so a drag in any direction gives a valid
		// rectangle.
		mRectF.set(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2));
		canvas.drawOval(mRectF, mPaint);  
	}

	@Override
	public ArrayList<ContentValues> toDb(int shapeType) {
		return super.toDb(PaintConstants.SHAPE.OVAL);
	}
	
	@Override
	public boolean isNear(float x,float y) {
		firstCurrentPos = paintTool.getFirstLastPoint();
		x1 = firstCurrentPos.firstX;
		y1 = firstCurrentPos.firstY;
		x2 = firstCurrentPos.currentX;
		y2 = firstCurrentPos.currentY;
		int pen_style = ((PenAbstract)paintTool).getPenStyle();
		float x0 = (x1+x2)/2;
		float y0 = (y1+y2)/2;
		float a = Math.abs(x1-x2)/2;
		float b = Math.abs(y1-y2)/2;
		// c is the focal distance, and on the outline half the summed distances to both foci
		// equals the semi-major axis. For corners (0,0)-(200,120), a is 100, b is 60 and c is 80,
		// so the foci are (20,60) and (180,60). Point (200,60) gives d3 of 100, which is a hit.
		float c = (float) Math.sqrt(Math.abs(a*a-b*b));
		float d ;
		float d1,d2;
		if(a>= b){
			d1 = distance(x,y,x0-c,y0);
			d2 = distance(x,y,x0+c,y0);
			d = a;
		}else{
			d1 = distance(x,y,x0,y0-c);
			d2 = distance(x,y,x0,y0+c);
			d = b;
		}
		float d3 = (d1+d2)/2;
		if((a<=diff || b<=diff)){
			return d3-d <=diff;
		}
		if((d3-d <=diff && (pen_style == PaintConstants.PAINT_STYLE.FILL || pen_style == PaintConstants.PAINT_STYLE.FILL_AND_STROKE))){
			return true;
		}
		return d3-d <=diff && d-d3<=diff;
	}
	
	@Override
	public String toString() {
		return " oval";
	}
}

/*
 * Base behaviour shared by all shapes. Every shape reads its endpoints from the paint tool's
 * first/current position object, which draw, fromDb and the hit tests reload before use. toDb
 * writes one row holding the type and two points, and fromDb reads them back into that object.
 * savePoint and drawBeziercurve rebuild a path point by point.
 */
package com.gallabex.paintpad.shapes;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.gallabex.paintpad.interfaces.Shapable;
import com.gallabex.paintpad.interfaces.ShapesInterface;
import com.gallabex.paintpad.painttools.FirstCurrentPosition;
import com.gallabex.paintpad.painttools.PenAbstract;
import com.gallabex.paintpad.utils.PaintConstants;

import java.util.ArrayList;

/**
 * All of shapes should derive from this
 */
public class ShapeAbstract implements ShapesInterface{
	protected Shapable paintTool = null;
	protected float x1 = 0,y1 = 0,x2 = 0,y2 = 0;
	protected boolean erased = false;
	Path mPath;
	ArrayList<Point> points;
	/**
	 * diff is the pixel tolerance, diff_2 marks a thin box, and diff2 is diff squared, used
	 * against squared distances.
	 */
	protected float diff = 40,diff_2 = 80,diff2 = 1600;
	float lastX,lastY;
	protected FirstCurrentPosition firstCurrentPos ;


	ShapeAbstract(Shapable p){
		assert p != null;
		paintTool = p;
	}
	
	@Override
	public void draw(Canvas canvas,Paint mPaint) {
		firstCurrentPos = paintTool.getFirstLastPoint();
		mPath = paintTool.getPath();
		x1 = firstCurrentPos.firstX;
		y1 = firstCurrentPos.firstY;
		x2 = firstCurrentPos.currentX;
		y2 = firstCurrentPos.currentY;
	}
	
	public void setErased(boolean e){
		erased = e;
	}
	
	public boolean isErased(){
		return erased;
	}
	
	/**
	 * firstCurrentPos is assigned only by draw, fromDb, isNear and isNearLine, so one of these
	 * must run before this method.
	 */
	public ArrayList<ContentValues> toDb(int shapeType) {
		ArrayList<ContentValues> aList = new ArrayList<ContentValues>();
		ContentValues v = new ContentValues();
		v.put("memory_type",shapeType);
		v.put("number1",firstCurrentPos.firstX);
		v.put("number2", firstCurrentPos.firstY);
		v.put("number3", firstCurrentPos.currentX);
		v.put("number4", firstCurrentPos.currentY);
		aList.add(v);
		return aList;
	}
	
	public void fromDb(Cursor c) {
		if(c != null){
			firstCurrentPos = paintTool.getFirstLastPoint();
			firstCurrentPos.firstX = c.getFloat(4);
			firstCurrentPos.firstY = c.getFloat(5);
			firstCurrentPos.currentX = c.getFloat(6);
			firstCurrentPos.currentY = c.getFloat(7);
			((PenAbstract)paintTool).savePoint(firstCurrentPos.currentX, firstCurrentPos.currentY);
		}
	}

	public boolean isNear(float x,float y) {
		firstCurrentPos = paintTool.getFirstLastPoint();
		x1 = firstCurrentPos.firstX;
		y1 = firstCurrentPos.firstY;
		x2 = firstCurrentPos.currentX;
		y2 = firstCurrentPos.currentY;
		int pen_style = ((PenAbstract)paintTool).getPenStyle();
		float xb = Math.min(x1, x2);
		float yb = Math.min(y1, y2);
		float xe = Math.max(x1, x2);
		float ye = Math.max(y1, y2);
		float x11 = xe + diff;
		float x12 = xb - diff;
		float y11 = ye + diff;
		float y12 = yb - diff;
		if((xe-xb <=diff_2 || ye-yb <=diff_2) && 
				(x<=x11)&&(x>=x12)&&
				(y<=y11)&&(y>=y12)){
			return true;
		}
		//画笔的x或者y坐标均在框框内，即认为画笔在框框内，即使把框框内画的部分都擦除也算正确。
		
		float x21 = xe - diff;
		float x22 = xb + diff;
		float y21 = ye - diff;
		float y22 = yb + diff;
		
		return (x<=x11)&&(x>=x12)&&
				(y<=y11)&&(y>=y12)&&
				(pen_style==PaintConstants.PAINT_STYLE.FILL || pen_style==PaintConstants.PAINT_STYLE.FILL_AND_STROKE ||
					x>=x21 || x<=x22 || y>=y21 || y<=y22);
	};
	
	public boolean isNearLine(float x,float y){
		firstCurrentPos = paintTool.getFirstLastPoint();
		x1 = firstCurrentPos.firstX;
		y1 = firstCurrentPos.firstY;
		x2 = firstCurrentPos.currentX;
		y2 = firstCurrentPos.currentY;
		
		// r0 is the dot product of the segment with the vector to the point. A zero-length segment
		// gives 0 and takes the first-endpoint branch, so c is never zero when it is divided by.
		float r0 = (x2-x1)*(x-x1)+(y2-y1)*(y-y1);
		if( r0 <= 0.0f){
			float a = distance2(x,y,x1,y1);
			return a <= diff2;
		}
		float c = distance2(x1, y1, x2, y2);
		if(r0 >= c){
			float b = distance2(x,y,x2,y2);
			return b <= diff2;
		}
		float r = r0 / c;
		float px = x1 + (x2-x1) * r;
		float py = y1 + (y2-y1) * r;
		// For segment (0,0)-(100,0) and point (50,30), r is 0.5 and the foot is (50,0). The
		// squared distance is 900, which is within 1600, so the point is near.
		float d = (x - px)*(x - px) + (py - y)*(py - y);
		return d <= diff2;
	}
	public float distance2(float x1, float y1, float x2, float y2){
		return (float) (Math.pow(x1-x2, 2) + Math.pow(y1-y2, 2));
	}
	public float distance(float x1, float y1, float x2, float y2){
		float a = (float) (Math.pow(x1-x2, 2) + Math.pow(y1-y2, 2));
		return (float) Math.sqrt(a);
	}
	
	public void savePoint(float x,float y){
		lastX = x;
		lastY = y;
		points.add(new Point(x,y));
	}
	
	public int drawBeziercurve(float x,float y){
		// An x or y equal to -1 ends the stroke. Otherwise the curve runs to the midpoint of the
		// last and new points, with the last point as control.
		if(!(x == -1 || y == -1)){
			mPath.quadTo(
	        		lastX,
	        		lastY, 
	        		(lastX + x)/2,
	        		(lastY + y)/2);
			savePoint(x,y);
			return 0;
		}
		// The terminator finishes the path with a line to the last point, which becomes the
		// current position. The -1 return tells callers to stop reading.
		mPath.lineTo(lastX,lastY);
		firstCurrentPos.currentX = lastX;
		firstCurrentPos.currentY = lastY;
		return -1;
	}
}

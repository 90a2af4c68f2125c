/*
 * Stores and rebuilds a freehand stroke: toDb flattens the pen's point list into database rows,
 * and fromDb replays those rows in order into the pen's path as smoothed quadratic segments. A
 * CURV row must be read first, because it resets the path and points and clears the end flag. Each
 * following CONTINUE row appends to them until the (-1, -1) terminator is met. The end flag is
 * static, so it carries across these calls and is shared by every Curv.
 */
package com.gallabex.paintpad.shapes;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.gallabex.paintpad.interfaces.Shapable;
import com.gallabex.paintpad.utils.PaintConstants;

import java.util.ArrayList;

public class Curv extends ShapeAbstract{
	private static int end = 0;//0:not end,else end.default=0.
	private static float x0,y0;

	public Curv(Shapable p) {
		super(p);
	}

	@Override
	public void draw(Canvas canvas, Paint mPaint) {
		super.draw(canvas,mPaint);
		mPaint.setStyle(Paint.Style.STROKE);
		canvas.drawPath(mPath,mPaint);
	}

	// The first row holds four points; each following row holds four points
	// plus two pairs of values stored in the pen columns.
	@Override
	public ArrayList<ContentValues> toDb(int shapeType) {
		ArrayList<ContentValues> aList = new ArrayList<ContentValues>();
		ContentValues v = null;
		Point p;
		// a trailing (-1, -1) marks the end of the stroke, also when the last row is full
		for(int i=0;i<=paintTool.getPoints().size();i++){
			// With five points, indices 0 to 3 fill the CURV row and index 4 starts a CONTINUE row
			// with that point in number1 and number2. Index 5, the terminator, lands in number3
			// and number4, which gives two rows.
			p = i<paintTool.getPoints().size() ? paintTool.getPoints().get(i) : new Point(-1, -1);
			switch(i){
			case 0:
				v = initContentValues();
				v.put("memory_type", PaintConstants.SHAPE.CURV);
				v.put("number1", p.x);
				v.put("number2", p.y);
				break;
			case 1:
				if(v != null){
					v.put("number3", p.x);
					v.put("number4", p.y);
				}
				break;
			case 2:
				if(v != null){
					v.put("number5", p.x);
					v.put("number6", p.y);
				}
				break;
			case 3:
				if(v != null){
					v.put("number7", p.x);
					v.put("number8", p.y);
				}
				break;
			default:
				switch((i-4)%6){
				case 0:
					aList.add(v);
					v = initContentValues();
					v.put("memory_type", PaintConstants.SHAPE.CONTINUE);
					v.put("number1", p.x);
					v.put("number2", p.y);
					break;
				case 1:
					if(v != null){
						v.put("number3", p.x);
						v.put("number4", p.y);
					}
					break;
				case 2:
					if(v != null){
						v.put("number5", p.x);
						v.put("number6", p.y);
					}
					break;
				case 3:
					if(v != null){
						v.put("number7", p.x);
						v.put("number8", p.y);
					}
					break;
				case 4:
					if(v != null){
						v.put("pen_size", p.x);
						v.put("pen_style", p.y);
					}
					break;
				case 5:
					if(v != null){
						v.put("pen_color", p.x);
						v.put("pen_effect", p.y);
					}
					break;
				}
				break;
			}
		}
		aList.add(v);
		return aList;
	}
	
	/**
	 * Every column starts at -1, so any slot read after the last point also looks like the
	 * terminator to drawBeziercurve.
	 */
	public ContentValues initContentValues(){
		ContentValues v = new ContentValues();
		v.put("number1", -1f);
		v.put("number2", -1f);
		v.put("number3", -1f);
		v.put("number4", -1f);
		v.put("number5", -1f);
		v.put("number6", -1f);
		v.put("number7", -1f);
		v.put("number8", -1f);
		v.put("pen_size", -1f);
		v.put("pen_style", -1f);
		v.put("pen_color", -1f);
		v.put("pen_effect", -1f);
		return v;
	}
	
	@Override
	public void fromDb(Cursor c) {
		if(c.getInt(3) == PaintConstants.SHAPE.CURV){
			mPath = paintTool.getPath();
			mPath.reset();
			points = paintTool.getPoints();
			points.clear();
			firstCurrentPos = paintTool.getFirstLastPoint();
			end = 0;
			firstCurrentPos.firstX = c.getFloat(4);
			firstCurrentPos.firstY = c.getFloat(5);
			mPath.moveTo(firstCurrentPos.firstX, firstCurrentPos.firstY);
			savePoint(firstCurrentPos.firstX, firstCurrentPos.firstY);
			// Java evaluates the two getFloat arguments left to right, so each call gets the x and
			// then the y of one pair. Columns 6 to 11 hold the remaining three points of the first
			// row.
			for(int i=6;i<12 && end==0;){
				end = drawBeziercurve(c.getFloat(i++), c.getFloat(i++));
			}
			return;
		}
		if(c.getInt(3) == PaintConstants.SHAPE.CONTINUE){
			// Columns 4 to 15 hold the six pairs of a continuation row, including the two pairs
			// stored in the pen columns.
			for(int i=4;i<16 && end==0;){
				end = drawBeziercurve(c.getFloat(i++), c.getFloat(i++));
			}
			return;
		}
	}
	
	@Override
	public boolean isNear(float x,float y) {
		boolean res = false;
		float a;
		// A point counts as near if any stored point is within 40 pixels (squared distance under
		// 1600). The stretches between stored points are not checked.
		for(Point p:paintTool.getPoints()){
			a = distance2(x, y, p.x, p.y);
			if(a < diff2){
				res = true;
				break;
			}
		}
		return res;
	};
	
	@Override
	public String toString() {
		return "curv";
	}
}

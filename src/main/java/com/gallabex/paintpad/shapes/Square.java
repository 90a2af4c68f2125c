package com.gallabex.paintpad.shapes;

import android.content.ContentValues;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.gallabex.paintpad.interfaces.Shapable;
import com.gallabex.paintpad.painttools.PenAbstract;
import com.gallabex.paintpad.utils.PaintConstants;

import java.util.ArrayList;

/**
 * A square with one corner at the first point, toward the current point. Its side is the larger
 * of the two distances, so the current point lies on its border.
 */
public class Square extends ShapeAbstract{

	public Square(Shapable p) {
		super(p);
	}

	// corner opposite (x1, y1), from x1..y2
	private float[] endCorner() {
		float side = Math.max(Math.abs(x2-x1), Math.abs(y2-y1));
		return new float[]{x2 >= x1 ? x1+side : x1-side, y2 >= y1 ? y1+side : y1-side};
	}

	@Override
	public void draw(Canvas canvas, Paint mPaint) {
		super.draw(canvas,mPaint);
		float[] e = endCorner();
		canvas.drawRect(Math.min(x1, e[0]), Math.min(y1, e[1]), Math.max(x1, e[0]), Math.max(y1, e[1]), mPaint);
	}

	@Override
	public ArrayList<ContentValues> toDb(int shapeType) {
		return super.toDb(PaintConstants.SHAPE.SQUARE);
	}

	/**
	 * The same test as ShapeAbstract.isNear, on the square's corners.
	 */
	@Override
	public boolean isNear(float x,float y) {
		firstCurrentPos = paintTool.getFirstLastPoint();
		x1 = firstCurrentPos.firstX;
		y1 = firstCurrentPos.firstY;
		x2 = firstCurrentPos.currentX;
		y2 = firstCurrentPos.currentY;
		int pen_style = ((PenAbstract)paintTool).getPenStyle();
		float[] e = endCorner();
		float xb = Math.min(x1, e[0]);
		float yb = Math.min(y1, e[1]);
		float xe = Math.max(x1, e[0]);
		float ye = Math.max(y1, e[1]);
		boolean inOuter = x<=xe+diff && x>=xb-diff && y<=ye+diff && y>=yb-diff;
		if(xe-xb <=diff_2 && inOuter){
			return true;
		}
		return inOuter && (pen_style==PaintConstants.PAINT_STYLE.FILL || pen_style==PaintConstants.PAINT_STYLE.FILL_AND_STROKE ||
				x>=xe-diff || x<=xb+diff || y>=ye-diff || y<=yb+diff);
	}

	@Override
	public String toString() {
		return " square";
	}
}

package com.gallabex.paintpad.painttools;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;

import com.gallabex.paintpad.interfaces.Shapable;
import com.gallabex.paintpad.interfaces.ShapesInterface;
import com.gallabex.paintpad.interfaces.ToolInterface;
import com.gallabex.paintpad.shapes.Point;
import com.gallabex.paintpad.shapes.Text;
import com.gallabex.paintpad.utils.PaintConstants;

import java.util.ArrayList;

/**
 * A pen draws one shape. The getters give back the very values the pen was made with, since
 * they are stored and passed to PaintView.newPen again on load. The touch code builds the path
 * the same way ShapeAbstract.drawBeziercurve rebuilds it from the stored points.
 */
public abstract class PenAbstract implements ToolInterface, Shapable {
	// moves shorter than this (in px, on both axes) are skipped
	private static final float TOUCH_TOLERANCE = 4;

	// line types 1 to 6, in units of the pen size; 0 and any other index draw a solid line
	private static final float[][] LINE_TYPES = {
			{4, 4},
			{6, 6},
			{8, 4},
			{16, 8},
			{8, 2, 2, 2},
			{8, 2, 2, 2, 2, 2}};

	protected Paint mPenPaint;
	protected Path mPath = new Path();
	protected ArrayList<Point> mPoints = new ArrayList<Point>();
	protected FirstCurrentPosition mFirstCurrentPos = new FirstCurrentPosition();
	protected ShapesInterface mCurrentShape = null;
	protected int mPenSize;
	protected int mPenColor;
	protected int mPenStyle;
	protected int mEffectIdx;
	protected int mPenType;
	protected float mLastX, mLastY;
	protected boolean mHasDraw = false;

	/**
	 * @param penSize stroke width in px
	 * @param style 0 stroke, 1 fill, 2 fill and stroke (PaintConstants.PAINT_STYLE)
	 * @param pathEffectIdx line type 0 to 6, 0 being solid
	 * @param penType PaintConstants.PEN_TYPE
	 */
	PenAbstract(int penSize, int penColor, int style, int pathEffectIdx, int penType) {
		mPenSize = penSize;
		mPenColor = penColor;
		mPenStyle = style;
		mEffectIdx = pathEffectIdx;
		mPenType = penType;
		mPenPaint = new Paint();
		mPenPaint.setAntiAlias(true);
		mPenPaint.setDither(true);
		mPenPaint.setColor(penColor);
		mPenPaint.setStrokeWidth(penSize);
		mPenPaint.setStrokeJoin(Paint.Join.ROUND);
		mPenPaint.setStrokeCap(Paint.Cap.ROUND);
		switch (style) {
			case PaintConstants.PAINT_STYLE.FILL:
				mPenPaint.setStyle(Paint.Style.FILL);
				break;
			case PaintConstants.PAINT_STYLE.FILL_AND_STROKE:
				mPenPaint.setStyle(Paint.Style.FILL_AND_STROKE);
				break;
			default:
				mPenPaint.setStyle(Paint.Style.STROKE);
				break;
		}
		mPenPaint.setPathEffect(newPathEffect(pathEffectIdx, penSize));
	}

	private static PathEffect newPathEffect(int idx, float unit) {
		if (idx < 1 || idx > LINE_TYPES.length) {
			return null;
		}
		float[] intervals = new float[LINE_TYPES[idx - 1].length];
		for (int i = 0; i < intervals.length; i++) {
			intervals[i] = LINE_TYPES[idx - 1][i] * unit;
		}
		return new DashPathEffect(intervals, 0);
	}

	@Override
	public void touchDown(float x, float y) {
		mPath.reset();
		mPath.moveTo(x, y);
		mPoints.clear();
		savePoint(x, y);
		mFirstCurrentPos.firstX = x;
		mFirstCurrentPos.firstY = y;
		mFirstCurrentPos.currentX = x;
		mFirstCurrentPos.currentY = y;
		mHasDraw = false;
	}

	@Override
	public void touchMove(float x, float y) {
		if (Math.abs(x - mLastX) >= TOUCH_TOLERANCE || Math.abs(y - mLastY) >= TOUCH_TOLERANCE) {
			mPath.quadTo(mLastX, mLastY, (mLastX + x) / 2, (mLastY + y) / 2);
			savePoint(x, y);
			mFirstCurrentPos.currentX = x;
			mFirstCurrentPos.currentY = y;
			mHasDraw = true;
		}
	}

	/**
	 * Ends the path at the last kept point, as the end mark does on load.
	 */
	@Override
	public void touchUp(float x, float y) {
		// a text needs no move: a tap places it
		if (mCurrentShape instanceof Text) {
			mHasDraw = true;
		}
		mPath.lineTo(mLastX, mLastY);
		mFirstCurrentPos.currentX = mLastX;
		mFirstCurrentPos.currentY = mLastY;
	}

	@Override
	public boolean hasDraw() {
		return mHasDraw;
	}

	@Override
	public void draw(Canvas c) {
		if (mCurrentShape != null) {
			mCurrentShape.draw(c, mPenPaint);
		}
	}

	public void savePoint(float x, float y) {
		mLastX = x;
		mLastY = y;
		mPoints.add(new Point(x, y));
	}

	@Override
	public FirstCurrentPosition getFirstLastPoint() {
		return mFirstCurrentPos;
	}

	@Override
	public Path getPath() {
		return mPath;
	}

	@Override
	public ArrayList<Point> getPoints() {
		return mPoints;
	}

	@Override
	public void setShape(ShapesInterface s) {
		mCurrentShape = s;
	}

	public ShapesInterface getShape() {
		return mCurrentShape;
	}

	public Paint getPaint() {
		return mPenPaint;
	}

	public int getPenSize() {
		return mPenSize;
	}

	public int getPenColor() {
		return mPenColor;
	}

	public int getPenStyle() {
		return mPenStyle;
	}

	public int getEffectIdx() {
		return mEffectIdx;
	}

	public int getPenType() {
		return mPenType;
	}
}

/*
 * Draws a string along the freehand path the pen tool recorded, always left-aligned from the
 * path's start. toDb writes a header row holding the text settings, then CONTINUE rows that each
 * carry up to six path points in dip. The point list ends with a (-1, -1) pair. fromDb must see
 * the header row first, because that row resets mPath, points and firstCurrentPos. Each CONTINUE
 * row after it appends its points until the end is reached. isNear tests the touch against the
 * recorded points.
 */
package com.gallabex.paintpad.shapes;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.gallabex.display.Common;
import com.gallabex.paintpad.interfaces.Shapable;
import com.gallabex.paintpad.painttools.PenAbstract;
import com.gallabex.paintpad.utils.PaintConstants;

import java.util.ArrayList;

public class TextOnPath extends ShapeAbstract {
	public Paint paint;
	public int mTextSize = Common.dip2px(20);

	public String mText;
	public int mPenType;
	//Paint.Align.LEFT(左对齐)，Paint.Align.CENTER(居中对齐)或Paint.Align.RIGHT(右对齐).
	public Paint.Align mAlign = Paint. Align.LEFT;
	public int mTType = 0; //  1 bold 2: inclined 4:underlined
	// 0: left, 1: center, 2: right
	public int mTAlign = PaintConstants.ALIGN.LEFT;

	public TextOnPath(Shapable paintTool) {
		super(paintTool);
		this.paint = ((PenAbstract) paintTool).getPaint();
	}

	public float w;
	public float h;
	public void setPenPaint(String text, int textSize,  int textAlign, int textType) {
		mText = text;
		mTextSize = Common.dip2px(textSize);
		mTAlign = textAlign;
		mAlign = getAlign(mTAlign);
		mTType = textType;
		// The stroke width and text size are set before measuring, so w and h match what draw
		// uses.
		paint.setStrokeWidth(Common.dip2px(1));
		Rect bounds = new Rect();
		paint.setTextSize(mTextSize);
		paint.getTextBounds(mText, 0, mText.length(), bounds);
		w = bounds.width();
		h = bounds.height();
	}

	/**
	 * The argument is ignored.
	 */
	public android.graphics.Paint.Align getAlign(int align) {
		return android.graphics.Paint.Align.LEFT;
	}

	/**
	 * Holds the caller's paint style while the underline path is stroked.
	 */
	private Paint.Style style=null;
	@Override
	public void draw(Canvas canvas, Paint paint) {
		if (canvas == null || paint == null || mText==null|| mText.isEmpty()) {
			return;
		}
		super.draw(canvas, paint);
		paint.setTextSize(mTextSize);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setStrokeWidth(Common.dip2px(1));

		if ((mTType & PaintConstants.FONT_TYPE.ITALIC) == PaintConstants.FONT_TYPE.ITALIC) {
			paint.setTextSkewX(-0.5f);
		} else {
			paint.setTextSkewX(0);
		}
		if ((mTType & PaintConstants.FONT_TYPE.BOLD) == PaintConstants.FONT_TYPE.BOLD) {
			paint.setFakeBoldText(true);
		} else {
			paint.setFakeBoldText(false);
		}
//		1 bold 2: inclined 4:underlined
		if ((mTType & PaintConstants.FONT_TYPE.UNDERLINE) == PaintConstants.FONT_TYPE.UNDERLINE) {
			paint.setUnderlineText(true);
			canvas.drawTextOnPath(mText, mPath, 0f, -20, paint);
			style=paint.getStyle();
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(Common.dip2px(2));
			canvas.drawPath(mPath,  paint);
			paint.setStyle(style);
		} else {
			canvas.drawTextOnPath(mText, mPath, 0f, h/2, paint);
		}
	}


	/**
	 * Every slot starts at -1, so slots after the last point read like the end marker.
	 */
	public ContentValues initContentValues(){
		ContentValues values=new ContentValues();
		values.put("number1",-1f);
		values.put("number2",-1f);
		values.put("number3", -1f);
		values.put("number4", -1f);
		values.put("number5", -1f);
		values.put("number6", -1f);
		values.put("number7", -1f);
		values.put("number8", -1f);
		values.put("pen_size", -1f);
		values.put("pen_style",-1f);
		values.put("pen_color", -1f);
		values.put("pen_effect", -1f);
		return  values;
	}

	@Override
	public ArrayList<ContentValues> toDb(int shapeId) {
		ArrayList<ContentValues> aList = new ArrayList<>();
		ContentValues values = new ContentValues();
		values.put("memory_type", PaintConstants.SHAPE.TEXTONPATH);
		values.put("number3", Common.px2dip(w));
		values.put("number4", Common.px2dip(h));
		values.put("text1", mText);
		values.put("number5", mTAlign);
		values.put("number6", Common.px2dip(mTextSize));
		values.put("number7", mTType);
		aList.add(values);
		float x, y;
		int count=paintTool.getPoints().size();
		Point point;
		// six points per row; a trailing (-1, -1) marks the end of the path
		for (int i = 0; i <=count; i++) {
			if (i<count) {
				point = paintTool.getPoints().get(i);
				x = Common.px2dip(point.x);
				y = Common.px2dip(point.y);

			}else{
				x=-1;y=-1;
			}
			// Slot i % 6 picks the column pair; a row joins the list when its first pair is
			// written.
			switch (i % 6) {
				case 0:
					// The row is added before it is filled; the puts after this still reach the
					// listed object.
					values = initContentValues();
					aList.add(values);
					values.put("memory_type", PaintConstants.SHAPE.CONTINUE);
					values.put("number1", x);
					values.put("number2", y);
					break;
				case 1:
					values.put("number3", x);
					values.put("number4", y);
					break;
				case 2:
					values.put("number5", x);
					values.put("number6", y);
					break;
				case 3:
					values.put("number7", x);
					values.put("number8", y);
					break;
				case 4:
					values.put("pen_size", x);
					values.put("pen_style", y);
					break;
				case 5:
					values.put("pen_color", x);
					values.put("pen_effect", y);
					break;

			}
		}
		return aList;
	}

	/**
	 * This field is static, so every TextOnPath shares it; it is reset at the start of each
	 * CONTINUE row.
	 */
	private  static  int end=0;
	@Override
	public void fromDb(Cursor cursor) {
		// A header row needs the cursor's column 3 to equal TEXTONPATH; it clears the tool's path
		// and points, then reloads the text fields.
		if(cursor.getInt(3)== PaintConstants.SHAPE.TEXTONPATH) {
			mPath=paintTool.getPath();
			mPath.reset();
			points=paintTool.getPoints();
			points.clear();
			firstCurrentPos=paintTool.getFirstLastPoint();
			w=Common.dip2px(cursor.getFloat(6));
			h=Common.dip2px(cursor.getFloat(7));
			mText=cursor.getString(cursor.getColumnIndex("text1"));

			mTAlign= cursor.getInt(cursor.getColumnIndex("number5"));
			mTextSize= Common.dip2px(cursor.getInt(cursor.getColumnIndex("number6")));
			mTType=cursor.getInt(cursor.getColumnIndex("number7"));
			mAlign=getAlign(mTAlign);
		}else if(cursor.getInt(3)==PaintConstants.SHAPE.CONTINUE){
			end=0;
			float x2,y2;
			// read point pairs from columns 4..15 until the end of the path is reached
			for(int i=4;i<16&&end==0;){
				x2=cursor.getFloat(i++);
				y2=cursor.getFloat(i++);
				// -1 is passed through unconverted, so the end marker stays recognisable.
				x2=x2==-1?-1:Common.dip2px(x2);
				y2=y2==-1?-1:Common.dip2px(y2);
				// The first point starts the path; each later point goes to drawBeziercurve, and a
				// non-zero result stops reading this row.
				if(points.size()==0){
					firstCurrentPos.firstX=x2;
					firstCurrentPos.firstY=y2;
					mPath.moveTo(x2,y2);
					savePoint(x2,y2);
				}else{
					end=drawBeziercurve(x2,y2);
				}
			}
		}
	}

	@Override
	public boolean isNear(float x, float y) {
		boolean ret = false;
		float d = 0;
		// Returns true at the first point where distance2 is below diff2; an empty point list
		// gives false.
		for (Point pointPath : paintTool.getPoints()) {
			d = distance2(x, y, pointPath.x, pointPath.y);
			if (d < diff2) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	@Override
	public String toString() {
		return " text";
	}

	public Shapable getPaintTool() {
		return paintTool;
	}
}

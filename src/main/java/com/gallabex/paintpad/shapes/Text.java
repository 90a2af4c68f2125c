/*
 * Draws one string at the pen tool's current point, with an alignment code and bold, italic and
 * underline flags. setPenPaint stores the settings and measures the text's pixel bounds into w and
 * h. isNear reloads the anchor (x2, y2) from the tool and builds a hit box from w, h and the
 * alignment, and draw writes the text at that anchor. toDb writes all of this as one database row,
 * and fromDb reads it back.
 */
package com.gallabex.paintpad.shapes;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.gallabex.display.Common;
import com.gallabex.paintpad.interfaces.Shapable;
import com.gallabex.paintpad.painttools.BlurPen;
import com.gallabex.paintpad.painttools.PenAbstract;
import com.gallabex.paintpad.painttools.PlainPen;
import com.gallabex.paintpad.utils.PaintConstants;

import java.util.ArrayList;

public class  Text  extends ShapeAbstract {
	public Paint paint;
	/**
	 * Starts at 20 dip in pixels; setPenPaint converts its dip argument, but fromDb loads the
	 * stored number as it is.
	 */
	public int mTextSize = Common.dip2px(20);

	public String mText;
	public int mPenType;
//Paint.Align.LEFT(左对齐)，Paint.Align.CENTER(居中对齐)或Paint.Align.RIGHT(右对齐).
	public Paint.Align mAlign = Paint. Align.CENTER;
	/**
	 * Flags are ORed together, and draw tests each one with its own mask.
	 */
	public int mTType = 0; //  1 bold 2: inclined 4:underlined
	// 0: left, 1: center, 2: right
	public int mTAlign = PaintConstants.ALIGN.CENTER;

	public Text( Shapable paintTool) {
		super(paintTool);
		// The tool must be a PenAbstract, or the cast throws; setPenPaint measures text with this
		// paint.
		this.paint = ((PenAbstract) paintTool).getPaint();
	}

	/**
	 * These are pixel bounds of the measured text; isNear reuses them as the box width (x1) and
	 * height (y1).
	 */
	public float w;
	public float h;
	/**
	 * textSize is in dip; text must not be null, because mText.length() is called while measuring.
	 */
	public void setPenPaint(String text, int textSize,  int textAlign, int textType) {
		mText = text;
		mTextSize = Common.dip2px(textSize);
		mTAlign = textAlign;
		mAlign = getAlign(mTAlign);
		mTType = textType;
		paint.setTextSize(mTextSize);
		Rect bounds = new Rect();
		paint.getTextBounds(mText, 0, mText.length(), bounds);
		w = bounds.width();
		h = bounds.height();
	}

	/**
	 * Unknown codes fall back to LEFT, like code 0.
	 */
	public android.graphics.Paint.Align getAlign(int align) {
		// 0: left, 1: center, 2: right
		android.graphics.Paint.Align ret = android.graphics.Paint.Align.LEFT;
		switch (align) {
			case PaintConstants.ALIGN.CENTER:
				ret = android.graphics.Paint.Align.CENTER;
				break;

			case PaintConstants.ALIGN.RIGHT:
				ret = android.graphics.Paint.Align.RIGHT;
				break;
			default:
				ret = android.graphics.Paint.Align.LEFT;
				break;
		}
		return ret;
	}

	@Override
	public void draw(Canvas canvas, Paint paint) {
		// Null or empty text draws nothing and leaves the paint untouched.
		if (canvas == null || paint == null || mText==null||mText.isEmpty()) {
			return;
		}
		// The text settings are applied after super.draw, so they are the last ones written before
		// drawText.
		super.draw(canvas, paint);
		paint.setStrokeWidth(Common.dip2px(1));
		paint.setTextSize(mTextSize);
		paint.setTextAlign(mAlign);
//		1 bold 2: inclined 4:underlined
		if ((mTType & PaintConstants.FONT_TYPE.UNDERLINE) == PaintConstants.FONT_TYPE.UNDERLINE) {
			paint.setUnderlineText(true);
		} else {
			paint.setUnderlineText(false);
		}
		if ((mTType & PaintConstants.FONT_TYPE.ITALIC) == PaintConstants.FONT_TYPE.ITALIC) {
			// A negative skew slants the glyphs to the right, giving a fake italic.
			paint.setTextSkewX(-0.5f);
		} else {
			paint.setTextSkewX(0);
		}
		if ((mTType & PaintConstants.FONT_TYPE.BOLD) == PaintConstants.FONT_TYPE.BOLD) {
			paint.setFakeBoldText(true);
		} else {
			paint.setFakeBoldText(false);
		}
		// x2 is the left edge, centre or right edge depending on mAlign, and y2 is the baseline.
		canvas.drawText(mText,  x2,y2, paint );
	}

	@Override
	public ArrayList<ContentValues> toDb(int shapeType) {
		ArrayList<ContentValues> aList = new ArrayList<>();
		// The tool must be a PenAbstract, or the cast throws.
		PenAbstract penTool=(PenAbstract)paintTool;
		ContentValues values=new ContentValues();
		values.put("memory_type", PaintConstants.SHAPE.TEXT);
		values.put("number1", w);
		values.put("number2", h);
		values.put("number3", firstCurrentPos.currentX);
		values.put("number4", firstCurrentPos.currentY);
		values.put("pen_size", penTool.getPenSize());
		values.put("pen_style", penTool.getPenStyle());
		values.put("pen_color", penTool.getPenColor());
		values.put("pen_effect", penTool.getEffectIdx());
		// The class check below overwrites this value: anything other than PlainPen or BlurPen is
		// saved as EMBOSS.
		values.put("pen_type", penTool.getPenType());
		values.put("text1", mText);
		values.put("number5", mTAlign);
		values.put("number6",mTextSize);
		values.put("number7", mTType);
		if (penTool instanceof PlainPen) {
			values.put("pen_type", PaintConstants.PEN_TYPE.PLAIN_PEN);
		} else if (penTool instanceof BlurPen) {
			values.put("pen_type", PaintConstants.PEN_TYPE.BLUR);

		} else {
			values.put("pen_type", PaintConstants.PEN_TYPE.EMBOSS);

		}
		aList.add(values);
		return aList;
	}

	@Override
	public void fromDb(Cursor cursor) {
		super.fromDb(cursor);
		// Only a row whose column 3 equals SHAPE.TEXT fills the text fields.
		if(cursor.getInt(3)== PaintConstants.SHAPE.TEXT) {
			// w and h are taken from the first point rather than read from number1/number2.
			w=firstCurrentPos.firstX;
			h=firstCurrentPos.firstY;
			mText=cursor.getString(cursor.getColumnIndex("text1"));
			mTAlign= cursor.getInt(cursor.getColumnIndex("number5"));
			mTextSize=cursor.getInt(cursor.getColumnIndex("number6"));
			mTType=cursor.getInt(cursor.getColumnIndex("number7"));
			mAlign=getAlign(mTAlign);
		}
	}

	@Override
	public boolean isNear(float x, float y) {
		// Writes w and h into the tool's first point and refreshes x1..y2, the same fields draw
		// uses.
		firstCurrentPos=paintTool.getFirstLastPoint();
		x1=firstCurrentPos.firstX=w;
		y1=firstCurrentPos.firstY=h;
		x2=firstCurrentPos.currentX;
		y2=firstCurrentPos.currentY;
		float xb=0,xe=0;
//		 1: center 0: Left 2: Right
		switch(mTAlign){
			// Example: with x2 = 300 and w = 100, centred text spans 250 to 350.
			case PaintConstants.ALIGN.CENTER:xb=x2-x1/2;
				xe=x2+x1/2;break;

			case PaintConstants.ALIGN.RIGHT:xb=x2-x1;
				xe=x2;break;
			default:xb=x2;
				xe=x2+x1;break;
		}
		// The box reaches from the baseline up by h only, so descenders below the baseline count
		// only within the diff margin.
		float yb=y2-y1;
		float ye=y2;

		float x12=xe+diff;
		float x11=xb-diff;

		float y12=ye+diff;
		float y11=yb-diff;
		return x<= x12 && x>= x11 && y<= y12 && y>=y11;
	}

	@Override
	public String toString() {
		return " text";
	}

	public Shapable getPaintTool() {
		return paintTool;
	}
}

/*
 * Lets a user draw freehand strokes, shapes and text with a finger onto an offscreen bitmap, and
 * undo, redo or erase them one at a time. Each touch-down builds a fresh pen and shape from the
 * current settings. Moves extend it while onDraw paints it live over the bitmap, and touch-up
 * records it in the inner undo list and draws it into mBitmap through mCanvas. Undo and erasing
 * never delete a recorded tool: they flag its shape as erased and rebuild the bitmap by replaying
 * every unflagged tool over either the base image from setForeBitMap or a blank bitmap. The view
 * and the inner list share mCanvas, mBitmap and mOrgBitMap, so any method that replaces mBitmap
 * must rebind mCanvas to it.
 */
package com.gallabex.paintpad.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.gallabex.R;
import com.gallabex.display.Common;
import com.gallabex.paintpad.interfaces.PaintViewCallBack;
import com.gallabex.paintpad.interfaces.Shapable;
import com.gallabex.paintpad.interfaces.ShapesInterface;
import com.gallabex.paintpad.interfaces.ToolInterface;
import com.gallabex.paintpad.interfaces.UndoCommand;
import com.gallabex.paintpad.painttools.BlurPen;
import com.gallabex.paintpad.painttools.EmbossPen;
import com.gallabex.paintpad.painttools.PenAbstract;
import com.gallabex.paintpad.painttools.PlainPen;
import com.gallabex.paintpad.shapes.Arrow;
import com.gallabex.paintpad.shapes.Arrow2;
import com.gallabex.paintpad.shapes.Circle;
import com.gallabex.paintpad.shapes.Curv;
import com.gallabex.paintpad.shapes.Line;
import com.gallabex.paintpad.shapes.Oval;
import com.gallabex.paintpad.shapes.Rectangle;
import com.gallabex.paintpad.shapes.ShapeAbstract;
import com.gallabex.paintpad.shapes.Square;
import com.gallabex.paintpad.shapes.Text;
import com.gallabex.paintpad.shapes.TextOnPath;
import com.gallabex.paintpad.utils.BitMapUtils;
import com.gallabex.paintpad.utils.PaintConstants;

import java.util.ArrayList;

public class PaintView extends View implements UndoCommand {
    /**
     * Set after the first onSizeChanged builds the bitmap; from then on, size changes that do not
     * increase the height keep the existing bitmap and its drawing.
     */
    boolean canvasIsCreated = false;
    /**
     * Offscreen canvas that committed strokes and undo replays draw into; it must be bound to the
     * current mBitmap before use.
     */
    private Canvas mCanvas = null;
    private ToolInterface mCurrentPainter = null;

    /**
     * Layer holding every committed, non-erased stroke; onDraw paints it over the background
     * colour.
     */
    public Bitmap mBitmap = null;

    /**
     * Copy of the image given to setForeBitMap, kept as the base that drawShapes(0) restores
     * before replaying strokes; null means replays start from a blank bitmap.
     */
    private Bitmap mOrgBitMap = null;
    public int mMinWidth = 0;
    public int mMinHeight = 0;
    private int mBackGroundColor = PaintConstants.DEFAULT.BACKGROUND_COLOR;
    private Paint mBitmapPaint = null;
    public paintPadUndoStack mUndoStack = null;
    private int mEraserSize = 5;
    int mPaintType = PaintConstants.PEN_TYPE.PLAIN_PEN;
    private PaintViewCallBack mCallBack = null;
    public int mCurrentShapeType = PaintConstants.SHAPE.CURV;
    private ShapesInterface mCurrentShape = null;
    public int mStyle = PaintConstants.PAINT_STYLE.FILL_AND_STROKE;
    private boolean isTouchUp = false;
    private int mStackedSize = PaintConstants.UNDO_STACK_SIZE;
    public boolean mEnable = true;
    public int mPathEffect = 0;
    /**
     * Nineteen preset colours; setPenColorIdx overwrites the last slot (index 18) with the palette
     * colour, so that index always means the custom colour.
     */
    private int[] mColor = {PaintConstants.COLOR1, PaintConstants.COLOR2,
            PaintConstants.COLOR3, PaintConstants.COLOR4,
            PaintConstants.COLOR5, PaintConstants.COLOR6,
            PaintConstants.COLOR7, PaintConstants.COLOR8,
            PaintConstants.COLOR9, PaintConstants.COLOR10, PaintConstants.COLOR11,
            PaintConstants.COLOR12, PaintConstants.COLOR13, PaintConstants.COLOR14,
            PaintConstants.COLOR15, PaintConstants.COLOR16, PaintConstants.COLOR17,
            PaintConstants.COLOR18, PaintConstants.COLOR19};
    /**
     * Seven pen widths picked by setPenSizeIdx, so valid indices are 0 to 6.
     */
    private int[] mSize = {PaintConstants.PEN_SIZE.SIZE_1, PaintConstants.PEN_SIZE.SIZE_2,
            PaintConstants.PEN_SIZE.SIZE_3, PaintConstants.PEN_SIZE.SIZE_4,
            PaintConstants.PEN_SIZE.SIZE_5, PaintConstants.PEN_SIZE.SIZE_6,
            PaintConstants.PEN_SIZE.SIZE_7};

    /**
     * Seven text sizes picked by setTextSizeIdx, valid indices 0 to 6; the default index 3 selects
     * SIZE_3.
     */
    private int[] mTSize = {PaintConstants.TEXT_SIZE.SIZE_0, PaintConstants.TEXT_SIZE.SIZE_1,
            PaintConstants.TEXT_SIZE.SIZE_2, PaintConstants.TEXT_SIZE.SIZE_3,
            PaintConstants.TEXT_SIZE.SIZE_4, PaintConstants.TEXT_SIZE.SIZE_5,
            PaintConstants.TEXT_SIZE.SIZE_6};

    public int mPaletteColor = PaintConstants.COLOR19;
    public int mPenSizeIdx = 0;
    /**
     * Field initialisers run in textual order, so mSize is already filled when this reads its
     * first entry.
     */
    public int mPenSize = mSize[mPenSizeIdx];
    public int mPenColorIdx = 0;
    public int mPenColor = mColor[mPenColorIdx];
    public int mTextSizeIdx = 3;
    public int mTextSize = mTSize[mTextSizeIdx];
    public int mTextType = 0;
    public int mTextAlign = Paint.Align.LEFT.ordinal();
    public String mText = "";

    public int getmMinWidth() {
        return mMinWidth;
    }

    @Override
    public void setMinimumWidth(int mMinWidth) {
        this.mMinWidth = mMinWidth;
        super.setMinimumWidth(mMinWidth);
    }

    public int getmMinHeight() {
        return mMinHeight;
    }

    @Override
    public void setMinimumHeight(int mMinHeight) {
        this.mMinHeight = mMinHeight;
        super.setMinimumHeight(mMinHeight);
    }

    public PaintView(Context context) {
        this(context, null);
    }

    public PaintView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public PaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * The pen, shape and undo list must exist before the first touch; the bitmap itself is only
     * created later in onSizeChanged.
     */
    private void init() {
        mCanvas = new Canvas();
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        mUndoStack = new paintPadUndoStack(this, mStackedSize);
        mPaintType = PaintConstants.PEN_TYPE.PLAIN_PEN;
        mCurrentShapeType = PaintConstants.SHAPE.CURV;
        createNewPen();
        setBackGroundColor(mBackGroundColor);
    }

    public void setCallBack(PaintViewCallBack callBack) {
        mCallBack = callBack;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Returning false leaves the gesture unconsumed, so the view does not receive the rest of
        // that gesture's events.
        if (!mEnable) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        // Cleared on every event so onDraw shows the live stroke until this gesture's ACTION_UP
        // sets it again.
        isTouchUp = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // painter type 2 is the eraser
                if (mPaintType != PaintConstants.PEN_TYPE.ERASER) {
                    // Rebinds the canvas because setForeBitMap, clearAll or a replay may have
                    // swapped mBitmap since the last stroke.
                    mCanvas.setBitmap(mBitmap);
                    // Pen size, colour, style, effect, shape and text are read here, so setter
                    // changes apply from the next stroke on.
                    createNewPen();
                    mCurrentPainter.touchDown(x, y);
                    // a new stroke drops the redo history
                    mUndoStack.clearRedo();
                    mCallBack.onTouchDown();
                } else {
                    // Erasing acts once per touch-down; moves and the lift are ignored for the
                    // eraser.
                    eraserPaint(x, y);
                }

                break;
            case MotionEvent.ACTION_MOVE:
                if (mPaintType != PaintConstants.PEN_TYPE.ERASER) {
                    mCurrentPainter.touchMove(x, y);
                    mCallBack.onTouchMove(y);
                    // Skips redraws until the painter reports it has drawn something.
                    if (mCurrentPainter.hasDraw()) {
                        invalidate();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:

                if (mPaintType != PaintConstants.PEN_TYPE.ERASER) {
                    mCurrentPainter.touchUp(x, y);
                    if (mCurrentPainter.hasDraw()) {
                        // push leaves the list unchanged and shows a tip when the list already
                        // holds mStackedSize tools.
                        mUndoStack.push(mCurrentPainter);
                        // A full undo list keeps no new stroke, so none is drawn into mBitmap.
                        if (!mUndoStack.mUndoStack.contains(mCurrentPainter)) {
                            isTouchUp = true;
                            break;
                        }
                        if (mCallBack != null) {
                            mCallBack.onHasDraw();
                        }
                        // Baking the stroke into mBitmap here is why onDraw stops drawing the live
                        // painter once isTouchUp is true.
                        mCurrentPainter.draw(mCanvas);
                        invalidate();
                    }
                }
                isTouchUp = true;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Wraps the painter in the shape matching the type, and links the two through setShape;
     * outline and filled variants (such as SQUARE and SQUARE_F) build the same class. An unknown
     * type falls back to Curv. A painter that is not Shapable gets no shape, and the result is
     * null.
     */
    public static ShapesInterface newShape(int mCurrentShapeType,
                                           ToolInterface mCurrentPainter) {
        ShapesInterface mCurrentShape = null;
        if (mCurrentPainter instanceof Shapable) {
            switch (mCurrentShapeType) {
                case PaintConstants.SHAPE.CURV:
                    mCurrentShape = new Curv((Shapable) mCurrentPainter);
                    break;
                case PaintConstants.SHAPE.SQUARE:
                case PaintConstants.SHAPE.SQUARE_F:
                    mCurrentShape = new Square((Shapable) mCurrentPainter);
                    break;
                case PaintConstants.SHAPE.CIRCLE:
                case PaintConstants.SHAPE.CIRCLE_F:
                    mCurrentShape = new Circle((Shapable) mCurrentPainter);
                    break;
                case PaintConstants.SHAPE.RECT:
                case PaintConstants.SHAPE.RECT_F:
                    mCurrentShape = new Rectangle((Shapable) mCurrentPainter);
                    break;
                case PaintConstants.SHAPE.OVAL:
                case PaintConstants.SHAPE.OVAL_F:
                    mCurrentShape = new Oval((Shapable) mCurrentPainter);
                    break;
                case PaintConstants.SHAPE.LINE:
                    mCurrentShape = new Line((Shapable) mCurrentPainter);
                    break;
                case PaintConstants.SHAPE.ARROW:
                    mCurrentShape = new Arrow((Shapable) mCurrentPainter);
                    break;
                case PaintConstants.SHAPE.TEXT:
                    mCurrentShape = new Text((Shapable) mCurrentPainter);
                    break;
                case PaintConstants.SHAPE.TEXTONPATH:
                    mCurrentShape = new TextOnPath((Shapable) mCurrentPainter);
                    break;
                case PaintConstants.SHAPE.ARROW2:
                    mCurrentShape = new Arrow2((Shapable) mCurrentPainter);
                    break;
                default:
                    mCurrentShape = new Curv((Shapable) mCurrentPainter);
                    break;
            }
            ((Shapable) mCurrentPainter).setShape(mCurrentShape);
        }
        return mCurrentShape;
    }

    @Override
    public void onDraw(Canvas cv) {
        // The background is a colour painted under the bitmap, so changing it never touches the
        // strokes stored in mBitmap.
        cv.drawColor(mBackGroundColor);
        cv.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
        // While a finger is down the stroke exists only in the painter and is drawn here; after
        // the lift it lives in mBitmap instead.
        if (!isTouchUp && mPaintType != PaintConstants.PEN_TYPE.ERASER)
            mCurrentPainter.draw(cv);
    }

    void createNewPen() {
        mCurrentPainter = newPen(mPaintType, mPenSize, mPenColor, mStyle, mPathEffect);
        mCurrentShape = newShape(mCurrentShapeType, mCurrentPainter);
        // Text shapes also need the current string, size, alignment and text type; the casts rely
        // on newShape returning Text or TextOnPath for these two types.
        if (mCurrentShapeType == PaintConstants.SHAPE.TEXT) {
            //set mText
            ((Text) mCurrentShape).setPenPaint(mText, mTextSize, mTextAlign, mTextType);
        } else if (mCurrentShapeType == PaintConstants.SHAPE.TEXTONPATH) {
            //set mText path
            ((TextOnPath) mCurrentShape).setPenPaint(mText, mTextSize, mTextAlign, mTextType);
        }
    }

    /**
     * Builds the pen for a pen type; ERASER or any other unlisted type gets no case, so the result
     * is null.
     */
    public static ToolInterface newPen(int mPainterType, int mPenSize, int mPenColor,
                                       int mStyle, int mPathEffect) {
        ToolInterface mCurrentPainter = null;
        switch (mPainterType) {
            case PaintConstants.PEN_TYPE.PLAIN_PEN:
                mCurrentPainter = new PlainPen(
                        mPenSize,
                        mPenColor,
                        mStyle,
                        mPathEffect,
                        mPainterType);
                break;
            case PaintConstants.PEN_TYPE.BLUR:
                mCurrentPainter = new BlurPen(
                        mPenSize,
                        mPenColor,
                        mStyle,
                        mPathEffect,
                        mPainterType);
                break;
            case PaintConstants.PEN_TYPE.EMBOSS:
                mCurrentPainter = new EmbossPen(
                        mPenSize,
                        mPenColor,
                        mStyle,
                        mPathEffect,
                        mPainterType);
                break;
        }
        return mCurrentPainter;
    }

    // The bitmap only grows: once created it is recreated only when the new height exceeds mMinHeight.
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Example: with mMinHeight 800, a new height of 600 gives 800 and a new height of 1000
        // gives 1000.
        int useHeight = Math.max(mMinHeight, h);

        if (canvasIsCreated) { //if canvas was created, don't always recreate canvas
            // Example: once the bitmap exists, a shrink from 1000 to 600 returns here and keeps
            // the 1000-tall bitmap and its strokes.
            if (mMinHeight >= h) {
                return;
            }
            recycleMBitmap();
        }

        mMinHeight = useHeight;
        // The width passed on and used for the bitmap is mMinWidth, not w, so setMinimumWidth must
        // have been called for the bitmap to get a usable width.
        super.onSizeChanged(mMinWidth, mMinHeight, oldw, oldh);
        createCanvasBitmap(mMinWidth, mMinHeight);
        canvasIsCreated = true;
        // A new bitmap starts empty, so all recorded strokes are replayed onto it.
        mUndoStack.drawShapes(0);
    }

    /**
     * update mBitmap with a copy of the specified foreground, which may lead to old one recycled
     *
     * @param bitmap foreground set for current mBitmap, this value will be recycled.
     */
    public void setForeBitMap(Bitmap bitmap) {
        if (bitmap != null) {
            recycleMBitmap();
            recycleOrgBitmap();
        }
        // mMinWidth and mMinHeight are passed along with the source; the result replaces mBitmap
        // even when the argument is null.
        mBitmap = BitMapUtils.duplicateBitmap(bitmap, mMinWidth, mMinHeight);
        // Redo draws through mCanvas before any new touch binds it again.
        mCanvas.setBitmap(mBitmap);
        // A separate copy, so strokes drawn into mBitmap never reach the base that undo restores
        // from.
        mOrgBitMap = BitMapUtils.duplicateBitmap(mBitmap);
        if (bitmap != null && !bitmap.isRecycled()) {
            // The caller's bitmap is recycled here and must not be used after this call.
            bitmap.recycle();
        }
        invalidate();
    }

    private void recycleOrgBitmap() {
        if (mOrgBitMap != null && !mOrgBitMap.isRecycled()) {
            mOrgBitMap.recycle();
            mOrgBitMap = null;
        }

    }

    public void recycleMBitmap() {
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    /**
     * Drops the base image as well, so the next replay starts from a blank bitmap of the current
     * minimum size.
     */
    public void clearAll() {
        recycleMBitmap();
        recycleOrgBitmap();
        mUndoStack.clearAll();
        createCanvasBitmap(mMinWidth, mMinHeight);
        invalidate();
    }

    private void createCanvasBitmap(int w, int h) {
        // Any earlier mBitmap must be recycled by the caller; this only allocates and rebinds
        // mCanvas.
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mCanvas.setBitmap(mBitmap);
    }

    /**
     * Unknown types fall back to PLAIN_PEN, so mPaintType always holds one of the four listed
     * types.
     */
    public void setCurrentPainterType(int type) {
        switch (type) {
            case PaintConstants.PEN_TYPE.PLAIN_PEN:
            case PaintConstants.PEN_TYPE.ERASER:
            case PaintConstants.PEN_TYPE.BLUR:
            case PaintConstants.PEN_TYPE.EMBOSS:
                mPaintType = type;
                break;
            default:
                mPaintType = PaintConstants.PEN_TYPE.PLAIN_PEN;
                break;
        }
    }

    /**
     * The type is stored before it is checked; an unlisted type is then reset to CURV.
     */
    public void setCurrentShapeType(int type) {
        mCurrentShapeType = type;
        setPenStyle(mStyle);
        switch (type) {
            case PaintConstants.SHAPE.CURV:
            case PaintConstants.SHAPE.SQUARE:
            case PaintConstants.SHAPE.CIRCLE:
            case PaintConstants.SHAPE.RECT:
            case PaintConstants.SHAPE.OVAL:
            case PaintConstants.SHAPE.LINE:
            case PaintConstants.SHAPE.SQUARE_F:
            case PaintConstants.SHAPE.CIRCLE_F:
            case PaintConstants.SHAPE.RECT_F:
            case PaintConstants.SHAPE.OVAL_F:
            case PaintConstants.SHAPE.ARROW:
            case PaintConstants.SHAPE.TEXT:
            case PaintConstants.SHAPE.TEXTONPATH:
            case PaintConstants.SHAPE.ARROW2:
                break;
            default:
                mCurrentShapeType = PaintConstants.SHAPE.CURV;
                break;
        }
    }

    public int getCurrentPainter() {
        return mPaintType;
    }

    public void setPenSize(int size) {
        mPenSize = size;
    }

    /**
     * sizeIdx must be 0 to 6; the width itself comes from mSize.
     */
    public void setPenSizeIdx(int sizeIdx) {
        mPenSizeIdx = sizeIdx;
        mPenSize = mSize[mPenSizeIdx];
    }

    public void setTextSizeIdx(int sizeIdx) {
        mTextSizeIdx = sizeIdx;
        mTextSize = mTSize[sizeIdx];
    }

    public void setText(String t) {
        mText = t;
    }

    public int getPenSize() {
        return mPenSize;
    }

    public int getPenSizeIdx() {
        return mPenSizeIdx;
    }

    /**
     * Clears the undo and redo history but leaves mBitmap as it is, so drawn strokes stay visible
     * until the next replay or clearAll.
     */
    public void resetState() {
        setCurrentPainterType(PaintConstants.PEN_TYPE.PLAIN_PEN);
        setPenColorIdx(0, 0);
        setBackGroundColor(PaintConstants.DEFAULT.BACKGROUND_COLOR);
        mUndoStack.clearAll();
    }

    public void setBackGroundColor(int color) {
        mBackGroundColor = color;
        invalidate();
    }

    public int getBackGroundColor() {
        return mBackGroundColor;
    }

    /**
     * Example: setPenColorIdx(18, c) makes both slot 18 and mPenColor equal c, while
     * setPenColorIdx(2, c) still stores c in slot 18 but picks preset 2.
     */
    public void setPenColorIdx(int colorIdx, int paletteColor) {
        mPenColorIdx = colorIdx;
        mColor[mColor.length - 1] = paletteColor;
        mPaletteColor = paletteColor;
        mPenColor = mColor[mPenColorIdx];
    }

    public int getPenColor() {
        return mPenColor;
    }

    public int getPenColorIdx() {
        return mPenColorIdx;
    }

    /**
     * temp use a bitmap, it may  recycle current mBitmap and set newone
     */
    public void setTempForeBitmap(Bitmap bitmap) {
        // A null bitmap leaves mBitmap unchanged; drawShapes(0) relies on this copy so mOrgBitMap
        // itself is never drawn into.
        if (bitmap != null) {
            recycleMBitmap();
            mBitmap = BitMapUtils.duplicateBitmap(bitmap);
            if (mBitmap != null && mCanvas != null) {
                mCanvas.setBitmap(mBitmap);
                invalidate();
            }
        }
    }

    public void setPenStyle(int style) {
        mStyle = style;
    }

    @Override
    public void undo() {
        if (mUndoStack != null) {
            mUndoStack.undo();
        }
    }

    @Override
    public void redo() {
        if (mUndoStack != null) {
            mUndoStack.redo();
        }
    }

    @Override
    public boolean canUndo() {
        // The inner canUndo yields the index of the newest non-erased tool, or -1 when none
        // remain.
        return (mUndoStack.canUndo() >= 0);
    }

    @Override
    public boolean canRedo() {
        return mUndoStack.canRedo();
    }

    @Override
    public String toString() {
        return "mPaint" + mCurrentPainter + mUndoStack;
    }

    /**
     * Keeps every committed tool in drawing order; undone or erased tools stay in place with their
     * shape flagged, and the redo list holds their indices in the order they were undone.
     */
    public class paintPadUndoStack {
        private int m_stackSize = 0;
        private PaintView mPaintView = null;
        public ArrayList<ToolInterface> mUndoStack = new ArrayList<ToolInterface>();
        private ArrayList<Integer> mRedoStack = new ArrayList<Integer>();

        public paintPadUndoStack(PaintView paintView, int stackSize) {
            mPaintView = paintView;
            m_stackSize = stackSize;
        }

        public void push(ToolInterface penTool) {
            if (penTool != null) {
                // A stack size of zero or less means no limit.
                if (mUndoStack.size() == m_stackSize && m_stackSize > 0) {
                    Common.showTip(getContext(), getResources()
                            .getString(R.string.handdraw_error));
                } else {
                    mUndoStack.add(penTool); //Add pen to the last.
                }
            }
        }

        public void clearAll() {
            mRedoStack.clear();
            mUndoStack.clear();
        }

        public void undo() {
            undo(canUndo());
        }

        /**
         * Example: with tools [A, B, C] and idx 1, B is flagged, 1 is appended to the redo list,
         * and the bitmap is rebuilt with A and C only; erasing needs a full replay because pixels
         * cannot be removed from the bitmap.
         */
        public void undo(int idx) {
            if (idx >= 0 && mPaintView != null) {
                ToolInterface tool = mUndoStack.get(idx);
                ((ShapeAbstract) ((PenAbstract) tool).getShape()).setErased(true);
                mRedoStack.add(idx);
                drawShapes(0);
            }
        }

        public void redo() {
            // The last index appended by undo is restored first, so redo reverses undos and
            // erasures in reverse order.
            if (canRedo() && mPaintView != null) {
                int idx = mRedoStack.get(mRedoStack.size() - 1);
                ToolInterface tool = mUndoStack.get(idx);
                ((ShapeAbstract) ((PenAbstract) tool).getShape()).setErased(false);
                mRedoStack.remove(mRedoStack.size() - 1);
                // Draws from the restored index onward over the current bitmap instead of
                // rebuilding from the base.
                drawShapes(idx);
            }
        }

        /**
         * idx 0 means a full rebuild: the bitmap is first reset to the base image or to blank; any
         * other idx draws on top of what mBitmap already holds.
         */
        public void drawShapes(int idx) {
            if (idx == 0) {
                if (mOrgBitMap != null) {
                    mPaintView.setTempForeBitmap(mPaintView.mOrgBitMap);
                } else {
                    mPaintView.createCanvasBitmap(mPaintView.mMinWidth, mPaintView.mMinHeight);
                }
            }
            Canvas canvas = mPaintView.mCanvas;
            // Tools are drawn oldest first so later strokes end up over earlier ones.
            for (int i = idx; i < mUndoStack.size(); i++) {
                ToolInterface paint = mUndoStack.get(i);
                ShapeAbstract s = (ShapeAbstract) ((PenAbstract) paint)
                        .getShape();
                if (!s.isErased()) {
                    paint.draw(canvas);
                }
            }
            invalidate();
        }

        /**
         * Example: for [A, B, C] with B and C erased, the scan checks 2, then 1, then stops at 0
         * and returns 0; with all three erased it returns -1.
         */
        public int canUndo() {
            int idx = mUndoStack.size() - 1;
            while (idx >= 0) {
                ToolInterface tool = mUndoStack.get(idx);
                ShapeAbstract s = (ShapeAbstract) ((PenAbstract) tool)
                        .getShape();
                if (!s.isErased()) {
                    break;
                } else {
                    idx--;
                }
            }
            return idx;
        }

        public boolean canRedo() {
            return (mRedoStack.size() > 0);
        }

        public void clearRedo() {
            for (Integer idx : mRedoStack) {
                // remove(Object): erased tools stay in the list, flagged as erased
                mUndoStack.remove(idx);
            }
            mRedoStack.clear();
        }

        @Override
        public String toString() {
            return "canUndo" + canUndo();
        }
    }

    /**
     * Removes the topmost visible shape under the touch point, through the same path as undo, so
     * it can be redone.
     */
    public void eraserPaint(float x, float y) {
        int idx = findPaint(x, y);
        if (idx != -1) {
            mUndoStack.undo(idx);
            mCallBack.onHasDraw();
            mUndoStack.drawShapes(0);
        }

    }

    /**
     * Searches newest to oldest so the shape drawn last, which is on top, is found first; only
     * Shapable tools are tested, and the result is -1 when no visible shape is near the point.
     */
    public int findPaint(float x, float y) {
        ArrayList<ToolInterface> paints = mUndoStack.mUndoStack;
        for (int idx = paints.size() - 1; idx >= 0; idx--) {
            ToolInterface paint = paints.get(idx);
            if (paint instanceof Shapable) {
                ShapeAbstract s = (ShapeAbstract) ((PenAbstract) paint)
                        .getShape();
                if (!s.isErased() && (s.isNear(x, y))) {
                    return idx;
                }
            }
        }
        return -1;
    }

}

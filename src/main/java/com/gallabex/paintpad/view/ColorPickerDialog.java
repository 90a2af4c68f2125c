/*
 * Shows a dialog where the user picks a color from eight concentric hue rings or a vertical
 * black-to-color-to-white bar, then reports it to an OnColorChangedListener. The constructor
 * stores the initial color in a static field, and onCreate inflates the layout, wires the four
 * buttons and adds a ColorPickerView built from that color. Touches in the view update the static
 * mCenterColor (and, for rings, mSelectColor). The outer class reads that value back when the OK,
 * cancel or finish button is pressed. Because these three color fields are static, every dialog
 * and view instance shares them.
 */
package com.gallabex.paintpad.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.gallabex.R;
import com.gallabex.display.Common;
import com.gallabex.display.Help;

import java.util.ArrayList;

/**
 * 自定义的颜色选择器
 */
public class ColorPickerDialog extends AlertDialog
        implements View.OnClickListener {
    
    private Context mContext;
    
    private ColorPickerView colorPickView;
    
    private OnColorChangedListener mListener;
    
    /**
     * Written by the constructor and read in onCreate, so the value in force when onCreate runs is
     * the one the view starts from.
     */
    public static int mInitialColor;
    
    /**
     * Middle stop of the SV bar; changed by ring touches, the view constructor and setInitColor,
     * but not by touches on the bar itself.
     */
    public static int mSelectColor = 0;
    
    /**
     * The currently picked color, shared by all instances; getCenterColor, and through it the
     * listener, reads this field.
     */
    public static int mCenterColor;
    
    private Button btn_ok, btn_cancel ,btn_finish, btn_help;
    
    /**
     * 颜色选择的事件.
     */
    public interface OnColorChangedListener {
        /**
         * initColor carries the picked color; isChoose is true only when the OK button closed the
         * dialog.
         */
        void colorChanged(int initColor, boolean isChoose);
    }
    
    /**
     * 构造.
     * 
     * @param c 上下文
     * @param listener 监听器
     * @param initialColor 初始颜色
     */
    public ColorPickerDialog(Context c, OnColorChangedListener listener,
            int initialColor) {
        super(c);
        mContext = c;
        mListener = listener;
        ColorPickerDialog.mInitialColor = initialColor;
    }
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.palette);
        LinearLayout body = (LinearLayout) findViewById(R.id.ll_palette);
        btn_ok = (Button) findViewById(R.id.btn_ok);
        btn_cancel = (Button) findViewById(R.id.btn_cancel);
        btn_finish = (Button) findViewById(R.id.button_finish);
        btn_help = (Button) findViewById(R.id.button_help);
        btn_ok.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
        btn_finish.setOnClickListener(this);
        btn_help.setOnClickListener(this);
        colorPickView = new ColorPickerView(mContext, mListener,
                mInitialColor);
        body.addView(colorPickView);
        // Closing by an outside tap cancels the dialog without passing through onClick, so the
        // listener is not called in that case.
        setCanceledOnTouchOutside(true);
        setTitle(mContext.getString(R.string.color_picker));
    }
    
    public void onClick(View v) {
        // The help button leaves the dialog open and starts the Help activity, passing the list
        // [0, help string id, 1, help drawable id] under the key HELP_DATA.
        if (v == btn_help) {
            Intent intent = new Intent(mContext, Help.class);
            ArrayList<Integer> datas = new ArrayList<Integer>();
            datas.add(0);
            datas.add(R.string.color_picker_help);
            datas.add(1);
            datas.add(R.drawable.help_palette_1);
            intent.putIntegerArrayListExtra("HELP_DATA", datas);
            mContext.startActivity(intent);
        } else {
            // OK, cancel and finish all report the current center color and dismiss; only OK
            // passes true. colorPickView is set here because onCreate runs before any button can
            // be clicked.
            mListener.colorChanged(colorPickView.getCenterColor(), v == btn_ok);
            dismiss();
        }
    }
    
    /**
     * 颜色选择器视图.
     */
    private static class ColorPickerView extends View {
        
        /**
         * One stroke paint per ring, index 0 innermost, each shaded by a SweepGradient over the
         * matching row of mColors.
         */
        private Paint[] mPaint = new Paint[COUNT]; // 画笔
        
        private Paint mCenterPaint, mCenterPaint2; // 颜色预览框画笔
        
        private Paint mHSVPaint, mHSVPaint2; // HSV 颜色条画笔
        
        private boolean mTrackingCenter; // 是否点击了中间颜色圆的变量
        
        private boolean mHighlightCenter; // 是否画出被选中颜色环变量
        
        /**
         * Oval bounds for each ring, centered on the origin because onDraw translates the canvas
         * to (CENTER_X, CENTER_Y).
         */
        private RectF[] rect2 = new RectF[COUNT];
        
        /**
         * rect1 is filled with the SV gradient and rect3 outlines it; both span x HSV_X1..HSV_X2
         * and y -CENTER_Y..CENTER_Y in translated coordinates.
         */
        private RectF rect1;
        
        private Rect rect3;
        
        /**
         * 8个色环, 每个色环7个颜色.
         */
        private final int[][] mColors = new int[COUNT][7];
        
        /**
         * 显示SV(饱和度)模块的颜色数组.
         */
        private int[] mHSVColors;
        
        private OnColorChangedListener mListener;
        
        private static final int VIEW_X = Common.dip2px(260);
        
        private static final int VIEW_Y = Common.dip2px(220);
        
        private static final int CENTER_X = Common.dip2px(105);
        
        private static final int CENTER_Y = Common.dip2px(105);
        
        private static final int DP_WIDTH = 10; // 按下的画笔宽度
        
        private static final int DP_RADIUS = 24; // 颜色预览框大小
        
        private static final int WIDTH = Common.dip2px(DP_WIDTH); // 按下的画笔宽度
        
        private static final int CENTER_RADIUS = Common.dip2px(DP_RADIUS); // 颜色预览框大小
        
        private static final int OUTER_RADIUS = Common.dip2px(104); // 颜色环总体大小
        
        private static final int WIDTH50 = Common.dip2px(50);
        
        /**
         * SV模块的大小.
         */
        private static final int HSV_X2 = Common.dip2px(150); // SV的X最大坐标
        
        private static final int HSV_X1 = Common.dip2px(120); // SV的X最小坐标
        
        private static final float PI = 3.1415926f; // 圆周率
        
        private static final int COUNT = 8; // 画笔数
        
        public LinearGradient linearGradient;
        
        /**
         * 显示HSV的模块的shader在g颜色发生改变时需要重绘.
         */
        private boolean mRedrawHSV;
        
        ColorPickerView(Context c, OnColorChangedListener l, int initColor) {
            super(c);
            mListener = l;
            float p = 0f; // 颜色数组中的位置
            float step = 1.f / 7.f; // 根据这个数(位置变化幅度)来产生新的颜色数组
            // Red at both ends lets each sweep gradient meet itself at angle 0 without a seam.
            int[] basicColor = { Color.RED, Color.MAGENTA, Color.BLUE,
                    Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED };
            for (int j = 0; j < COUNT; j++) { // 8个画笔(8圈圆环预设值)的动态颜色数组
                // 一组色环的7个颜色 最后一组不用设置饱和度
                for (int num = 0; num < basicColor.length; num++) {
                    // Rows 0 to 6 pass p = j/7 to setSColor: row 0 (p 0) is a flat mid gray and
                    // row 6 (p about 0.857) is nearly saturated, while row 7 keeps the pure hues.
                    if (j == mColors.length - 1) {
                        mColors[j][num] = basicColor[num];
                    } else {
                        mColors[j][num] = setSColor(basicColor[num], p);
                    }
                }
                // 设饱和度不断增大
                p += step;
            }
            // 建立 8 Shader[]数组包含梯度色
            Shader[] shader = new Shader[COUNT];
            // 建立 8 个画笔以及梯度
            for (int k = 0, radius = CENTER_RADIUS + WIDTH / 2
                    + 1; k < shader.length; k++, radius += WIDTH) {
                // 根据8个色环的预设值来渲染色环
                shader[k] = new SweepGradient(0, 0, mColors[k], null);
                // Ring k has radius CENTER_RADIUS + WIDTH/2 + 1 + k*WIDTH, so its stroke covers
                // the band just outside ring k-1; with CENTER_RADIUS 24 and WIDTH 10, ring 0 spans
                // about 25 to 35 and ring 7 about 95 to 105.
                mPaint[k] = new Paint(Paint.ANTI_ALIAS_FLAG);
                mPaint[k].setShader(shader[k]);
                mPaint[k].setStyle(Paint.Style.STROKE);
                mPaint[k].setStrokeWidth(WIDTH);
                rect2[k] = new RectF(-radius, -radius, radius, radius);
            }
            // 颜色预览框中间的小圆画笔, 设置初始颜色
            mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Also written into the static field, so getCenterColor returns the initial color
            // until the user touches the view.
            mCenterColor = initColor;
            mCenterPaint.setColor(mCenterColor);
            mCenterPaint.setStrokeWidth(5);
            // 颜色预览框选中框画笔
            mCenterPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
            mCenterPaint2.setStyle(Paint.Style.STROKE);
            mCenterPaint2.setColor(Color.BLACK);
            mCenterPaint.setStrokeWidth(1);
            // mSelectColor 同时在SV条中被使用, 初始化为初始颜色
            mSelectColor = initColor;
            // 用作SV条
            mHSVColors = new int[] { Color.BLACK, mCenterColor, Color.WHITE };
            // SV条画笔
            mHSVPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mHSVPaint.setStrokeWidth(WIDTH50);
            // SV条外框画笔
            mHSVPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
            mHSVPaint2.setStyle(Paint.Style.STROKE);
            mHSVPaint2.setStrokeWidth(1);
            mHSVPaint2.setColor(Color.BLACK);
            // 开始时Shader必须为空，所以立马绘制SV条
            mRedrawHSV = true;
            // 用于着色的区域
            rect1 = new RectF(HSV_X1, -CENTER_Y, HSV_X2, CENTER_Y);
            // 外框
            rect3 = new Rect(HSV_X1, -CENTER_Y, HSV_X2, CENTER_Y);
        }
        
        @Override
        protected void onDraw(Canvas canvas) {
            canvas.translate(CENTER_X, CENTER_Y);
            
            // d keeps the preview color so the tracking branch can restore it after changing style
            // and alpha; setColor restores the alpha along with the RGB.
            int d = mCenterPaint.getColor();
            // 将颜色环的位置数组、实际颜色7个梯度值的数组传到 Shader
            // 由于显示SV梯度条的时机是选定实际颜色之后，所以我在这里改变它。
            if (mRedrawHSV) {
                // mSelectColor 实际上是 SV 条的中间值
                mHSVColors[1] = mSelectColor;
                // Rebuilt only when mRedrawHSV is set, so a gradient is not allocated each frame;
                // the stops run black at the top, mSelectColor at the middle and white at the
                // bottom, clamped beyond ±CENTER_Y.
                linearGradient = new LinearGradient(0, -CENTER_Y, 0, CENTER_Y,
                        mHSVColors, null, Shader.TileMode.CLAMP);
                mHSVPaint.setShader(linearGradient);
                // SV 条已更新
                mRedrawHSV = false;
            }
            // 绘制色环 - 圆弧
            for (int i = 0; i < mPaint.length; i++) {
                canvas.drawOval(rect2[i], mPaint[i]);
            }
            // 绘制中间圆形颜色
            canvas.drawCircle(0, 0, CENTER_RADIUS, mCenterPaint);
            // 绘制色环中间颜色预览框外的小圆圈
            canvas.drawCircle(0, 0, CENTER_RADIUS, mCenterPaint2);
            // 绘制SV条的渐变
            canvas.drawRect(rect1, mHSVPaint);
            // 绘制SV条的外框
            canvas.drawRect(rect3, mHSVPaint2);
            // 有点击中心小圆的时候
            if (mTrackingCenter) {
                // Draws a ring just outside the preview, at full alpha when highlighted and half
                // alpha (0x80) otherwise, then puts the paint back to FILL with color d.
                mCenterPaint.setStyle(Paint.Style.STROKE);
                // 小圆外框的半透明圈
                if (mHighlightCenter) {
                    mCenterPaint.setAlpha(0xFF);
                } else {
                    mCenterPaint.setAlpha(0x80);
                }
                // 画小圆
                canvas.drawCircle(0, 0, CENTER_RADIUS
                        + mCenterPaint.getStrokeWidth(), mCenterPaint);
                mCenterPaint.setStyle(Paint.Style.FILL);
                mCenterColor = d;
                mCenterPaint.setColor(mCenterColor);
            }
        }
        
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Ignores the parent's measure specs and always asks for the fixed VIEW_X by VIEW_Y
            // size.
            setMeasuredDimension(VIEW_X, VIEW_Y);
        }
        
        /**
         * 根据饱和度(步进)计算颜色.
         * 
         * @param s 值起始值
         * @param d 值结束值
         * @param p 饱和度
         * @return 饱和度对应的颜色
         */
        private int ave(int s, int d, float p) {
            // Linear interpolation rounded to the nearest int: p 0 gives s and p 1 gives d; for
            // example, s 0, d 255, p 0.5 gives 128.
            return s + Math.round(p * (d - s));
        }
        
        /**
         * 实际颜色计算.
         * 
         * @param colors 实际7个色环颜色数组
         * @param unit 位置
         * @return 计算好的颜色
         */
        private int interpColor(int[] colors, float unit) {
            // unit is a fraction of the full circle; values outside (0, 1) clamp to the end
            // colors.
            if (unit <= 0) {
                return colors[0];
            }
            if (unit >= 1) {
                return colors[colors.length - 1];
            }
            // Spreads unit over the 6 gaps between 7 colors: unit 0.25 gives p 1.5, so i is 1 and
            // the result is a halfway blend of colors[1] and colors[2]. Because unit is below 1
            // here, i is at most 5, so i + 1 stays in range.
            float p = unit * (colors.length - 1);
            int i = (int) p;
            p -= i;
            int c0 = colors[i];
            int c1 = colors[i + 1]; // 因为0 == 6, 我们有7颜色，这样就是做正确的范围
            int a = ave(Color.alpha(c0), Color.alpha(c1), p);
            int r = ave(Color.red(c0), Color.red(c1), p);
            int g = ave(Color.green(c0), Color.green(c1), p);
            int b = ave(Color.blue(c0), Color.blue(c1), p);
            return Color.argb(a, r, g, b);
        }
        
        public boolean onTouchEvent(MotionEvent event) {
            // 点击的实际坐标
            float x = event.getX() - CENTER_X;
            float y = event.getY() - CENTER_Y;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // 区分点击了哪个小圆圈
                    int distance = (int) Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
                    // 判断点击了SV圈
                    if ((y >= -CENTER_Y && y <= CENTER_Y)
                            && (x <= HSV_X2 && x >= HSV_X1)) {
                        // 根据 y 坐标来决定在 3 个值里面选定哪两个做插值计算
                        int one = 0;
                        int two = 0;
                        float pre = 0f;
                        // The bar test runs before the ring test. Above the middle (y < 0) the
                        // color blends from black to mSelectColor, and below it blends from
                        // mSelectColor to white; y = -CENTER_Y/2 gives pre 0.5, halfway from
                        // black, and y = 0 gives exactly mSelectColor.
                        if (y >= 0) {
                            one = mHSVColors[1];
                            two = mHSVColors[2];
                            pre = y / CENTER_Y;
                        } else {
                            one = mHSVColors[0];
                            two = mHSVColors[1];
                            pre = (CENTER_Y + y) / CENTER_Y;
                        }
                        // 根据这个计算
                        int a0 = Color.alpha(one);
                        int a1 = Color.alpha(two);
                        int a = ave(a0, a1, pre);
                        int r0 = Color.red(one);
                        int r1 = Color.red(two);
                        int r = ave(r0, r1, pre);
                        int g0 = Color.green(one);
                        int g1 = Color.green(two);
                        int g = ave(g0, g1, pre);
                        int b0 = Color.blue(one);
                        int b1 = Color.blue(two);
                        int b = ave(b0, b1, pre);
                        // 设置选定的颜色
                        mCenterColor = Color.argb(a, r, g, b);
                        // Only the preview color changes, so the bar keeps its stops and further
                        // drags along it still blend around the same ring color.
                        mCenterPaint.setColor(mCenterColor);
                        // 不需要更新SV window
                        mRedrawHSV = false;
                        // 重新绘制
                        invalidate();
                    } else {
                        // Touches in neither the bar nor the band between the preview circle and
                        // OUTER_RADIUS change nothing.
                        if (distance > CENTER_RADIUS && distance < OUTER_RADIUS) {
                            // 点击位置在圆周上的比例
                            float v = (float) Math.atan2(y, x)
                                    / (PI * 2) ;
                            // atan2 gives -π..π, so v falls in -0.5..0.5; adding 1 to negatives
                            // maps it to 0..1 clockwise from the positive x axis, matching the
                            // SweepGradient's start and direction, so the picked color matches
                            // what is drawn under the finger.
                            if (v < 0) {
                                v = 1 + v;
                            }
                            // 找到是哪一个圆环
                            int ringIndex = (distance - CENTER_RADIUS) / WIDTH;
                            // 处理边界的索引, 最大为 7
                            if (ringIndex >= COUNT) {
                                // Integer division picks the band: with CENTER_RADIUS 24 and WIDTH
                                // 10, distance 50 gives (50 - 24) / 10 = 2. The clamp keeps the
                                // index within the 8 rows of mColors near the outer edge.
                                ringIndex = COUNT - 1;
                            }
                            // 根据所在色环和位置计算最后的颜色
                            mCenterColor = interpColor(mColors[ringIndex], v);
                            // A ring pick also becomes the bar's middle stop, and setting
                            // mRedrawHSV makes the next onDraw rebuild the gradient.
                            mSelectColor = mCenterColor;
                            // 绘制选定的颜色方框
                            mCenterPaint.setColor(mCenterColor);
                            // 更新SV window
                            mRedrawHSV = true;
                            // 重新绘制
                            invalidate();
                        }
                    }
                    break;
                default:
                    break;
            }
            // Returning true for every action keeps MOVE events coming after DOWN; other actions,
            // such as UP, change nothing.
            return true;
        }
        
        /**
         * 取得中心值.
         * 
         * @return 色值
         */
        public int getCenterColor() {
            // Reads the static field, so it reflects the latest write from any instance.
            return mCenterColor;
        }
        
        /**
         * 设置饱和度.
         * 
         * @param color 色值
         * @param i 饱和度范围
         * @return 返回设置饱和度后的色值
         */
        private int setSColor(int color, float i) {
            float[] hsbvals = new float[3];
            Color.colorToHSV(color, hsbvals);
            // Saturation becomes min(1, i) and value i/2 + 0.5, so i 0 yields mid gray and i 1
            // yields the full hue at full brightness.
            hsbvals[1] = Math.min(1f, i);
            hsbvals[2] = i / 2 + 0.5f;
            return Color.HSVToColor(hsbvals);
        }
        
        /**
         * 设置亮度.
         * 
         * @param color 色值
         * @param i 亮度值
         * @return 返回设置亮度后的色值
         */
        private int setVColor(int color, float i) {
            float[] hsbvals = new float[3];
            Color.colorToHSV(color, hsbvals);
            // Hue and saturation are kept; only the value is replaced, capped at 1.
            hsbvals[2] = Math.min(1f, i);
            return Color.HSVToColor(hsbvals);
        }
    }
    
    /**
     * Writes the shared color fields but not mInitialColor; when onCreate later builds a
     * ColorPickerView, its constructor assigns both fields again from mInitialColor.
     */
    public void setInitColor(int color) {
        ColorPickerDialog.mCenterColor = color;
        ColorPickerDialog.mSelectColor = color;
    }
}

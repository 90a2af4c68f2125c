/*
 * Integer constants for the paint pad: opaque palette colors, font style bits, alignment and paint
 * style codes, shape and pen kinds, and stroke, text and eraser sizes. Each value is a static
 * final int grouped by topic under a nested holder class, and the private constructor keeps the
 * outer holder from being instantiated.
 */
package com.gallabex.paintpad.utils;

import android.graphics.Color;

/**
 * 画板的一些常量.
 */
public class PaintConstants {
    
    private PaintConstants() {}
    
    public static final int LOAD_ACTIVITY = 1;
    
    public static final int UNDO_STACK_SIZE = 1000;
    
    /**
     * COLOR1 to COLOR19 are ARGB ints; the argb entries spell out alpha 255, so every palette
     * color is fully opaque.
     */
    public static final int COLOR1 = Color.BLACK; // 黑
    
    public static final int COLOR2 = Color.RED; // 红
    
    public static final int COLOR3 = Color.argb(255, 255, 128, 128); // 红粉
    
    public static final int COLOR4 = Color.MAGENTA; // 紫
    
    public static final int COLOR5 = Color.BLUE; // 蓝
    
    public static final int COLOR6 = Color.CYAN; // 青色
    
    public static final int COLOR7 = Color.GREEN; // 绿色
    
    public static final int COLOR8 = Color.argb(255, 192, 255, 128); //草绿色
    
    public static final int COLOR9 = Color.YELLOW; // 黄色
    
    public static final int COLOR10 = Color.argb(255, 255, 255, 192); // 米黄
    
    public static final int COLOR11 = Color.argb(255, 255, 192, 64); // 深米黄
    
    public static final int COLOR12 = Color.argb(255, 255, 128, 64); // 浅棕
    
    public static final int COLOR13 = Color.argb(255, 192, 128, 64); // 深棕
    
    public static final int COLOR14 = Color.argb(255, 128, 0, 0); // 咖啡色
    
    public static final int COLOR15 = Color.DKGRAY; // 深灰
    
    public static final int COLOR16 = Color.GRAY; // 灰色
    
    public static final int COLOR17 = Color.LTGRAY; // 浅灰
    
    public static final int COLOR18 = Color.WHITE; // 白色
    
    /**
     * Not the same as COLOR16: Color.GRAY is 0xFF888888 (136 per channel), while this is 128 per
     * channel.
     */
    public static final int COLOR19 = Color.argb(255, 128, 128, 128); // 中性灰

    /**
     * 工具设置的颜色的背景框的大小.
     */
    public static final int COLOR_VIEW_SIZE = 80;
    
    /**
     * BOLD, ITALIC and UNDERLINE each take a separate bit (1, 2, 4), as the text shapes draw them,
     * so any OR of them is unique; a further style would need 8 to keep that.
     */
    public static final class FONT_TYPE {
        
        public static final int NORMAL = 0;
        
        public static final int UNDERLINE = 4;
        
        public static final int ITALIC = 2;
        
        public static final int BOLD = 1;
    }
    
    public static final class ALIGN {
        
        public static final int LEFT = 0;
        
        public static final int CENTER = 1;

        public static final int RIGHT = 2;
    }
    
    public static final class DEFAULT {
        
        /**
         * 0 read as an ARGB int has alpha 0, so the default background is fully transparent rather
         * than white.
         */
        public static final int BACKGROUND_COLOR = 0;
        
        public static final int PEN_COLOR = Color.BLACK;
    }
    
    /**
     * 创建图形的种类.
     */
    public static final class SHAPE {
        
        /**
         * CONTINUE sits below the consecutive 0 to 13 run of shape codes, so it cannot collide
         * with a real shape.
         */
        public static final int CONTINUE = -1;
        
        public static final int CURV = 0;
        
        public static final int SQUARE = 1;
        
        public static final int CIRCLE = 2;
        
        public static final int RECT = 3;
        
        public static final int OVAL = 4;
        
        public static final int LINE = 5;
        
        /**
         * Each filled variant is its outline code plus 5: SQUARE 1 maps to SQUARE_F 6, and so on
         * up to OVAL 4 mapping to OVAL_F 9.
         */
        public static final int SQUARE_F = 6;
        
        public static final int CIRCLE_F = 7;
        
        public static final int RECT_F = 8;
        
        public static final int OVAL_F = 9;
        
        public static final int ARROW = 10;
        
        public static final int TEXT = 11;
        
        public static final int TEXTONPATH = 12;
        
        public static final int ARROW2 = 13;
    }
    
    public static final class PEN_TYPE {
        
        /**
         * Pen kinds start at 1, so 0 is not any pen type.
         */
        public static final int PLAIN_PEN = 1;
        
        public static final int ERASER = 2;
        
        public static final int BLUR = 3;
        
        public static final int EMBOSS = 4;
    }
    
    public static final class PAINT_STYLE {
        
        public static final int STROKE = 0;
        
        public static final int FILL = 1;
        
        public static final int FILL_AND_STROKE = 2;
    }
    
    public static final class PEN_SIZE {
        /**
         * From SIZE_4 on, each width is about 1.5 times the last: 20, 30, 45, then 67.5 rounded to
         * 68.
         */
        public static final int SIZE_1 = 5;
        public static final int SIZE_2 = 10;
        public static final int SIZE_3 = 15;
        public static final int SIZE_4 = 20;
        public static final int SIZE_5 = 30;
        public static final int SIZE_6 = 45;
        public static final int SIZE_7 = 68;
    }
    
    public static final class TEXT_SIZE {
        public static final int SIZE_0 = 8;
        /**
         * Most text sizes are derived from PEN_SIZE, so editing a pen width shifts them too; with
         * the values here the run is 8, 10, 15, 20, 25, 35, 45.
         */
        public static final int SIZE_1 = PEN_SIZE.SIZE_1 * 2;
        public static final int SIZE_2 = PEN_SIZE.SIZE_3;
        public static final int SIZE_3 = PEN_SIZE.SIZE_4;
        /**
         * 30 minus 5 gives 25, filling the gap between SIZE_3 (20) and the fixed 35.
         */
        public static final int SIZE_4 = PEN_SIZE.SIZE_5 - PEN_SIZE.SIZE_1;
        public static final int SIZE_5 = 35;
        public static final int SIZE_6 = PEN_SIZE.SIZE_6;
    }
    
    public static final class ERASER_SIZE {
        /**
         * Eraser sizes mirror the first five pen widths (5, 10, 15, 20, 30); PEN_SIZE.SIZE_6 and
         * SIZE_7 have no eraser counterpart.
         */
        public static final int SIZE_1 = PEN_SIZE.SIZE_1;
        public static final int SIZE_2 = PEN_SIZE.SIZE_2;
        public static final int SIZE_3 = PEN_SIZE.SIZE_3;
        public static final int SIZE_4 = PEN_SIZE.SIZE_4;
        public static final int SIZE_5 = PEN_SIZE.SIZE_5;
    }
    
}

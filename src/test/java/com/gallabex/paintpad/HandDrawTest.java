/*
 * Robolectric tests that drive the hand-draw screen with simulated touches and the SetPen screen,
 * then check three things: the tools kept on the paint view's undo stack, the mem_shapes rows
 * written on save, and that reopening the saved memory rebuilds the same tools. openNew and reopen
 * start the activity with the extras used for adding and updating. drag replays a stroke as touch
 * events, and setPen runs SetPen and hands its result back by hand. rows and describe turn the
 * database rows and the kept tools into strings, so a drawing before save and after reload can be
 * compared as plain lists. Both @Before and @After call AppTesting.closeDb, so each test starts
 * from an empty database.
 */
package com.gallabex.paintpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.DashPathEffect;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.gallabex.AppTesting;
import com.gallabex.R;
import com.gallabex.display.Common;
import com.gallabex.display.InputHandDraw;
import com.gallabex.display.MainActivity;
import com.gallabex.display.MemoryDbAdapter;
import com.gallabex.display.SetPen;
import com.gallabex.paintpad.interfaces.ToolInterface;
import com.gallabex.paintpad.painttools.FirstCurrentPosition;
import com.gallabex.paintpad.painttools.PenAbstract;
import com.gallabex.paintpad.shapes.Curv;
import com.gallabex.paintpad.shapes.Point;
import com.gallabex.paintpad.shapes.ShapeAbstract;
import com.gallabex.paintpad.shapes.Text;
import com.gallabex.paintpad.shapes.TextOnPath;
import com.gallabex.paintpad.utils.PaintConstants;
import com.gallabex.paintpad.view.ColorPickerDialog;
import com.gallabex.paintpad.view.PaintView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** InputHandDraw, PaintView and SetPen as the app joins them: touches in, shapes and mem_shapes rows out. */
@RunWith(RobolectricTestRunner.class)
public class HandDrawTest {

    /**
     * Runs before each test. Besides closing the database, it grants both storage permissions to
     * the application, so the tests run as if the user had already allowed them.
     */
    @Before
    public void grant() {
        closeDb(); // a database left open by another test class would hold that test's rows
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Also runs after each test, so the next test class does not start with this class's database
     * open.
     */
    @After
    public void closeDb() {
        AppTesting.closeDb();
    }

    // as MainActivity starts it from the add menu (on today), in draw mode
    private static InputHandDraw openNew() {
        // Calendar.MONTH is zero-based, and it is passed on unchanged, just as the date fields are
        // read.
        Calendar day = Calendar.getInstance();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), InputHandDraw.class).putExtra("OPERATOR", "ADD")
                .putExtra("YEAR", day.get(Calendar.YEAR)).putExtra("MONTH", day.get(Calendar.MONTH))
                .putExtra("DAY", day.get(Calendar.DAY_OF_MONTH));
        InputHandDraw a = Robolectric.buildActivity(InputHandDraw.class, i).setup().get();
        click(a, R.id.button_paint);
        return a;
    }

    // as MainActivity.onItemClick builds it: the row id goes in as a Long object
    private static InputHandDraw reopen(long rowId) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), InputHandDraw.class)
                .putExtra("OPERATOR", "UPDATE").putExtra("ROW_ID", Long.valueOf(rowId));
        // Unlike openNew, this does not click button_paint, so tests that reopen a drawing only
        // inspect it or save it again.
        return Robolectric.buildActivity(InputHandDraw.class, i).setup().get();
    }

    private static void click(Activity a, int id) {
        AppTesting.click(a.findViewById(id));
    }

    private static void touch(View v, int action, float x, float y) {
        // The down time and the event time are the same instant, and metaState is 0.
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        // dispatchTouchEvent handles the event before it returns, so the event can go back to the
        // pool at once.
        e.recycle();
    }

    /** Down at the first point, a move to each further one, up at the last. */
    private static void drag(InputHandDraw a, float... xy) {
        PaintView v = a.mPaintView;
        touch(v, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) {
            touch(v, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
        }
        touch(v, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
    }

    /** Opens SetPen from the pen button, clicks the given views, types the text, and brings back OK. */
    private static SetPen setPen(InputHandDraw a, String text, int textSize, int... ids) {
        click(a, R.id.button_color);
        Intent req = shadowOf(a).getNextStartedActivity();
        SetPen s = Robolectric.buildActivity(SetPen.class, req).setup().get();
        for (int id : ids) {
            click(s, id);
        }
        if (text != null) {
            ((EditText) s.findViewById(R.id.input_text)).setText(text);
            ((SeekBar) s.findViewById(R.id.text_size)).setProgress(textSize);
        }
        click(s, R.id.button_OK);
        // Robolectric does not pass a result back on its own. Handing over the same request intent
        // lets the activity's result handler apply the new pen before the next drag.
        shadowOf(a).receiveResult(req, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        return s;
    }

    /**
     * The row is looked up by title and memory_type '3', so each test uses its own title. The
     * method returns -1 when the save wrote no such row.
     */
    private static long save(InputHandDraw a, String title) {
        ((EditText) a.findViewById(R.id.title_txt)).setText(title);
        click(a, R.id.button_write);
        Cursor c = MemoryDbAdapter.mDb.rawQuery("SELECT _id FROM memory WHERE title=? AND memory_type='3'",
                new String[] {title});
        long id = c.moveToFirst() ? c.getLong(0) : -1;
        c.close();
        return id;
    }

    /** mem_shapes rows of a memory: memory_type and the pen columns, in seq order. */
    private static List<String> rows(long rowId) {
        List<String> out = new ArrayList<>();
        Cursor c = MemoryDbAdapter.mDb.rawQuery("SELECT memory_type, number1, number2, number3, number4, pen_size,"
                + " pen_style, pen_color, pen_effect, pen_type, text1 FROM mem_shapes WHERE mem_id=? ORDER BY seq_no",
                new String[] {Long.toString(rowId)});
        while (c.moveToNext()) {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < c.getColumnCount(); i++) {
                b.append(c.getString(i)).append(' ');
            }
            out.add(b.toString());
        }
        c.close();
        return out;
    }

    /** What a kept tool shows: its pen values, its shape and the points that shape draws from. */
    private static String describe(ToolInterface t) {
        PenAbstract p = (PenAbstract) t;
        ShapeAbstract s = (ShapeAbstract) p.getShape();
        FirstCurrentPosition f = p.getFirstLastPoint();
        StringBuilder b = new StringBuilder(p.getClass().getSimpleName() + " " + s.getClass().getSimpleName()
                + " size " + p.getPenSize() + " color " + p.getPenColor() + " style " + p.getPenStyle()
                + " effect " + p.getEffectIdx() + " type " + p.getPenType() + " erased " + s.isErased());
        if (s instanceof Curv || s instanceof TextOnPath) {
            for (Point pt : p.getPoints()) {
                b.append(" (").append(pt.x).append(',').append(pt.y).append(')');
            }
        } else if (!(s instanceof Text)) {
            b.append(" first ").append(f.firstX).append(',').append(f.firstY);
        }
        b.append(" current ").append(f.currentX).append(',').append(f.currentY);
        if (s instanceof Text) {
            Text x = (Text) s;
            b.append(" text ").append(x.mText).append(' ').append(x.mTextSize).append(' ').append(x.mTType)
                    .append(' ').append(x.mTAlign);
        } else if (s instanceof TextOnPath) {
            TextOnPath x = (TextOnPath) s;
            b.append(" text ").append(x.mText).append(' ').append(x.mTextSize).append(' ').append(x.mTType);
        }
        return b.toString();
    }

    private static List<String> describe(InputHandDraw a) {
        List<String> out = new ArrayList<>();
        // Tools that were undone or erased stay on the stack in drawing order. They are told apart
        // only by the "erased" value.
        for (ToolInterface t : a.mPaintView.mUndoStack.mUndoStack) {
            out.add(describe(t));
        }
        return out;
    }

    @Test
    public void freehandStrokeIsSavedWithTitleAndReopenedFromTheList() {
        InputHandDraw a = openNew();
        // The undo button stays hidden until there is a stroke to undo.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.imageButtonUndo).getVisibility());
        drag(a, 20, 20, 30, 25, 40, 30, 50, 35, 60, 40, 70, 45, 80, 50, 90, 55, 100, 60, 110, 65);
        assertEquals(View.VISIBLE, a.findViewById(R.id.imageButtonUndo).getVisibility());
        List<String> drawn = describe(a);
        // With no SetPen call this is the default pen: size 5, style 2, effect 0, type 1, and all
        // ten points kept in order.
        assertEquals(List.of("PlainPen Curv size 5 color -16777216 style 2 effect 0 type 1 erased false"
                + " (20.0,20.0) (30.0,25.0) (40.0,30.0) (50.0,35.0) (60.0,40.0) (70.0,45.0) (80.0,50.0) (90.0,55.0)"
                + " (100.0,60.0) (110.0,65.0) current 110.0,65.0"), drawn);

        long id = save(a, "stroke");
        // A successful save finishes the activity.
        assertTrue(a.isFinishing());
        List<String> saved = rows(id);
        // head row: the first four points and the pen; a row of the other six points; a row with the end mark
        assertEquals(List.of("0 20 20 30 25 5 2 -16777216 0 1 null ", "-1 60 40 70 45 100 60 110 65 null null ",
                "-1 -1 -1 -1 -1 -1 -1 -1 -1 null null "), saved);

        // the list of the main screen (all types) shows it; a tap opens it again
        Common.setIntPreference(a, MainActivity.FIRSTSET, 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = main.mLVList[3];
        AppTesting.forgetClicks();
        // The database was emptied before this test, so position 0 is the memory just saved, and
        // the item id comes from the same adapter.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(InputHandDraw.class.getName(), open.getComponent().getClassName());
        InputHandDraw b = Robolectric.buildActivity(InputHandDraw.class, open).setup().get();
        assertEquals("stroke", ((EditText) b.findViewById(R.id.title_txt)).getText().toString());
        // Comparing the whole describe strings shows that the pen values and every point come back
        // from the rows.
        assertEquals(drawn, describe(b));
        assertEquals(View.VISIBLE, b.findViewById(R.id.imageButtonUndo).getVisibility());
        // saved again over the same row (update), the rows stay the same
        click(b, R.id.button_write);
        // Saving the reopened drawing updates the same memory, and the rows are written again as
        // they were rather than added to.
        assertEquals(saved, rows(id));
    }

    @Test
    public void blurAndEmbossPensStoredInRowsComeBackAsThemselves() {
        InputHandDraw a = openNew();
        drag(a, 20, 20, 40, 30, 60, 40);
        // RadioButtonShap03 is the circle button, as the names list of the shapes test also shows.
        setPen(a, null, 0, R.id.RadioButtonShap03);
        drag(a, 100, 100, 150, 150);
        long id = save(a, "pens");
        // The update touches head rows only. memory_type<>-1 skips both the continuation rows,
        // whose pen columns hold points, and the end mark. The curve head (code 0) gets type 3,
        // and the circle head gets type 4.
        MemoryDbAdapter.mDb.execSQL("UPDATE mem_shapes SET pen_type = CASE memory_type WHEN 0 THEN 3 ELSE 4 END"
                + " WHERE mem_id=? AND memory_type<>-1", new Object[] {id});
        List<String> saved = rows(id);

        InputHandDraw b = reopen(id);
        List<String> back = describe(b);
        // Reloading picks the pen class from pen_type: 3 gives BlurPen and 4 gives EmbossPen,
        // while the shape stays the same.
        assertTrue(back.get(0), back.get(0).startsWith("BlurPen Curv") && back.get(0).contains("type 3"));
        assertTrue(back.get(1), back.get(1).startsWith("EmbossPen Circle") && back.get(1).contains("type 4"));
        click(b, R.id.button_write);
        // Saving again writes types 3 and 4 back, so the rows match the ones edited by hand.
        assertEquals(saved, rows(id));
    }

    @Test
    public void everyShapeOfSetPenKeepsItsPenValuesThroughSaveAndReload() {
        InputHandDraw a = openNew();
        // colour 3 (rose), size 20, line type 8-4, then each shape button in the order of SetPen.mShapeSet
        int[] shapes = {R.id.RadioButtonShap01, R.id.RadioButtonShap02, R.id.RadioButtonShap03,
                R.id.RadioButtonShap04, R.id.RadioButtonShap05, R.id.RadioButtonShap14, R.id.RadioButtonShap06,
                R.id.RadioButtonShap07, R.id.RadioButtonShap08, R.id.RadioButtonShap09, R.id.RadioButtonShap10,
                R.id.RadioButtonShap15};
        // These are the memory_type codes expected in the head rows. The filled buttons reuse
        // codes 1 to 4 of the outlined ones and differ only in pen style.
        int[] codes = {0, 1, 2, 3, 4, 10, 5, 1, 2, 3, 4, 13};
        String[] names = {"Curv", "Square", "Circle", "Rectangle", "Oval", "Arrow", "Line", "Square", "Circle",
                "Rectangle", "Oval", "Arrow2"};
        // Colour, size and line type are set once. The later setPen calls only change the shape,
        // and the loop below checks that the other values carry over.
        setPen(a, null, 0, R.id.radioBtnColor03, R.id.RadioButtonLineSize04, R.id.RadioButtonPen04);
        for (int i = 0; i < shapes.length; i++) {
            setPen(a, null, 0, shapes[i]);
            // Each shape is drawn 20 pixels lower than the one before. For i = 3 the points are
            // (100,160), (130,180) and (160,220).
            drag(a, 100, 100 + i * 20, 130, 120 + i * 20, 160, 160 + i * 20);
        }
        List<ToolInterface> tools = a.mPaintView.mUndoStack.mUndoStack;
        assertEquals(shapes.length, tools.size());
        for (int i = 0; i < shapes.length; i++) {
            PenAbstract p = (PenAbstract) tools.get(i);
            assertEquals(names[i], p.getShape().getClass().getSimpleName());
            assertEquals(PaintConstants.COLOR3, p.getPenColor());
            assertEquals(20, p.getPenSize());
            // Effect index 3 is a dashed line, so the paint carries a DashPathEffect.
            assertEquals(3, p.getEffectIdx());
            assertTrue(p.getPaint().getPathEffect() instanceof DashPathEffect);
            // the second row of shapes is drawn filled
            assertEquals(i >= 7 && i <= 10 ? 2 : 0, p.getPenStyle());
        }

        long id = save(a, "shapes");
        List<String> heads = new ArrayList<>();
        for (String r : rows(id)) {
            // Continuation rows and end marks both start with -1. The other rows are heads, one
            // per tool, and their first column is the shape code.
            if (!r.startsWith("-1 ")) {
                heads.add(r.substring(0, r.indexOf(' ')));
            }
        }
        List<String> want = new ArrayList<>();
        for (int c : codes) {
            want.add(Integer.toString(c));
        }
        assertEquals(want, heads);
        // Comparing whole describe strings checks colour, size, style, effect and points for all
        // twelve tools.
        assertEquals(describe(a), describe(reopen(id)));
    }

    @Test
    public void textAndTextOnPathKeepTextAndEveryPointThroughSaveAndReload() {
        InputHandDraw a = openNew();
        setPen(a, "Hello", 5, R.id.RadioButtonShap12, R.id.RadioButtonType01, R.id.RadioButtonType03);
        // The text reaches the paint view as soon as the SetPen result is applied, before any
        // touch.
        assertEquals("Hello", a.mPaintView.mText);
        // A Text tool keeps only its current point, which is where the drag ends: (80,90), not
        // (50,60).
        drag(a, 50, 60, 80, 90);
        // eight points: a full row of six, then a row with the last two and the end mark
        setPen(a, "On a path", 2, R.id.RadioButtonShap13, R.id.RadioButtonType01, R.id.RadioButtonType03,
                R.id.RadioButtonType02);
        drag(a, 10, 200, 20, 205, 30, 210, 40, 215, 50, 220, 60, 225, 70, 230, 80, 235);

        List<String> drawn = describe(a);
        assertEquals("PlainPen Text size 5 color -16777216 style 2 effect 0 type 1 erased false current 80.0,90.0"
                + " text Hello 35 5 1", drawn.get(0));
        assertTrue(drawn.get(1), drawn.get(1).startsWith("PlainPen TextOnPath"));
        assertTrue(drawn.get(1), drawn.get(1).endsWith("(70.0,230.0) (80.0,235.0) current 80.0,235.0"
                + " text On a path 15 2"));

        long id = save(a, "texts");
        List<String> saved = rows(id);
        // One row holds the text tool, and three rows hold the text on the path.
        assertEquals(4, saved.size());
        // The last row starts with the two final points, (70,230) and (80,235).
        assertTrue(saved.get(3), saved.get(3).startsWith("-1 70 230 80 235 "));
        assertEquals(drawn, describe(reopen(id)));
    }

    @Test
    public void aTapWithTheTextToolPlacesTheText() {
        InputHandDraw a = openNew();
        setPen(a, "Hi", 5, R.id.RadioButtonShap12);
        // With only two values, drag sends a down and an up with no move. The text is still placed
        // at that point.
        drag(a, 50, 60);
        List<String> drawn = describe(a);
        assertEquals(1, drawn.size());
        assertTrue(drawn.get(0), drawn.get(0).contains(" Text ") && drawn.get(0).contains("current 50.0,60.0 text Hi "));
    }

    @Test
    public void colourPickedInThePaletteIsThePenColour() {
        InputHandDraw a = openNew();
        click(a, R.id.button_color);
        Intent req = shadowOf(a).getNextStartedActivity();
        SetPen s = Robolectric.buildActivity(SetPen.class, req).setup().get();
        // The palette icon opens a ColorPickerDialog, and the latest shown dialog is that one.
        click(s, R.id.palette_icon);
        ColorPickerDialog d = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        View picker = ((ViewGroup) d.findViewById(R.id.ll_palette)).getChildAt(0);
        // on the colour ring, right of the centre
        touch(picker, MotionEvent.ACTION_DOWN, picker.getContext().getResources().getDisplayMetrics().density * 175,
                picker.getContext().getResources().getDisplayMetrics().density * 105);
        // mCenterColor is static, so it is read from the class after the touch changes it.
        int picked = ColorPickerDialog.mCenterColor;
        // The check only proves that the touch changed the colour from COLOR19, not which colour
        // it became.
        assertNotEquals(PaintConstants.COLOR19, picked);
        d.findViewById(R.id.btn_ok).performClick();
        assertEquals(View.VISIBLE, s.findViewById(R.id.palette_color_checked).getVisibility());
        click(s, R.id.button_OK);
        shadowOf(a).receiveResult(req, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());

        drag(a, 20, 20, 60, 60);
        assertEquals(picked, ((PenAbstract) a.mPaintView.mUndoStack.mUndoStack.get(0)).getPenColor());
        // A palette colour is recorded as colour index 18 alongside the colour itself.
        assertEquals(18, a.mPaintView.mPenColorIdx);
    }

    @Test
    public void eraserTakesOutTheShapeTouchedAndItIsNotSaved() {
        InputHandDraw a = openNew();
        drag(a, 20, 20, 40, 30, 60, 40);
        setPen(a, null, 0, R.id.RadioButtonShap04);
        drag(a, 100, 200, 150, 250, 200, 300);
        // a tap right after another click is ignored, and the buttons go on showing the pen
        click(a, R.id.button_up);
        // performClick skips AppTesting.click, so this tap comes right after the button_up click
        // and is ignored. The pen button stays checked and the painter stays at 1.
        a.findViewById(R.id.button_eraser).performClick();
        assertTrue(((RadioButton) a.findViewById(R.id.button_pen)).isChecked());
        assertEquals(1, a.mPaintView.getCurrentPainter());
        // Sent through AppTesting.click, the same tap now switches to the eraser, and the colour
        // button hides.
        click(a, R.id.button_eraser);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.button_color).getVisibility());
        // inside the rectangle, far from its edges: an outlined rectangle is not hit there
        touch(a.mPaintView, MotionEvent.ACTION_DOWN, 150, 250);
        assertFalse(describe(a).get(1).contains("erased true"));
        // The rectangle was drawn from (100,200) to (200,300). The point (150,250) is 50 pixels
        // from every edge, while (200,260) lies on the right edge, so only this second touch hits
        // it.
        touch(a.mPaintView, MotionEvent.ACTION_DOWN, 200, 260);
        List<String> now = describe(a);
        assertTrue(now.get(1).contains("erased true"));
        assertTrue(now.get(0).contains("erased false"));
        // An erase can be redone like an undo, so the redo button shows.
        assertEquals(View.VISIBLE, a.findViewById(R.id.imageButtonRedo).getVisibility());

        long id = save(a, "erased");
        // The erased rectangle is not written, so the reload has only the curve, whose head row
        // has code 0.
        assertEquals(1, describe(reopen(id)).size());
        assertTrue(rows(id).get(0).startsWith("0 "));
    }

    @Test
    public void undoAndRedoFlagTheLastStrokeAndANewStrokeEndsRedo() {
        InputHandDraw a = openNew();
        drag(a, 20, 20, 40, 30, 60, 40);
        drag(a, 20, 100, 40, 110, 60, 120);
        // Undo does not remove the last stroke. It keeps the stroke on the stack and flags it as
        // erased.
        click(a, R.id.imageButtonUndo);
        assertTrue(describe(a).get(1).contains("erased true"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.imageButtonRedo).getVisibility());
        click(a, R.id.imageButtonRedo);
        assertTrue(describe(a).get(1).contains("erased false"));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.imageButtonRedo).getVisibility());
        click(a, R.id.imageButtonUndo);
        click(a, R.id.imageButtonUndo);
        // Once both strokes are undone, nothing is left to undo, so the undo button hides.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.imageButtonUndo).getVisibility());

        drag(a, 20, 200, 40, 210, 60, 220);
        // A new stroke after undo clears redo.
        assertFalse(a.mPaintView.canRedo());
        long id = save(a, "undone");
        List<String> back = describe(reopen(id));
        // Neither undone stroke is saved, only the stroke drawn after them.
        assertEquals(1, back.size());
        assertTrue(back.get(0), back.get(0).contains("(20.0,200.0)"));
    }

    @Test
    public void shareSavesThePictureAndSendsIt() {
        InputHandDraw a = openNew();
        drag(a, 20, 20, 40, 30, 60, 40);
        ((EditText) a.findViewById(R.id.title_txt)).setText("shared");
        click(a, R.id.button_share);
        // Sharing does not close the screen, unlike a save.
        assertFalse(a.isFinishing());
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        // The image is passed as EXTRA_STREAM inside the chooser's EXTRA_INTENT.
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);

        // the drawing went in with the picture as its last block; a later save updates the same row
        long id = save(a, "shared");
        // The mem_blob row with number1 = 2 holds the path of the saved picture in text2.
        Cursor c = MemoryDbAdapter.mDb.rawQuery("SELECT text2 FROM mem_blob WHERE mem_id=? AND number1=2",
                new String[] {Long.toString(id)});
        assertTrue(c.moveToFirst());
        File png = new File(c.getString(0));
        c.close();
        assertTrue(png.length() > 0);
        // The shared uri and the stored picture name the same file.
        assertTrue(uri.toString(), uri.toString().endsWith(png.getName()));
        assertEquals(1, rows(id).size());
        c = MemoryDbAdapter.mDb.rawQuery("SELECT count(*) FROM memory", null);
        c.moveToFirst();
        // Share and save together leave one memory row, because the save updated the row the share
        // had written.
        assertEquals(1, c.getInt(0));
        c.close();
    }

    @Test
    public void drawingWithoutTitleOrTextIsRefused() {
        InputHandDraw a = openNew();
        drag(a, 20, 20, 40, 30, 60, 40);
        click(a, R.id.button_write);
        // Saving with no title or text is refused, so the screen stays open and shows the
        // title_error alert.
        assertFalse(a.isFinishing());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.title_error), shadowOf(d).getMessage().toString());
        Cursor c = MemoryDbAdapter.mDb.rawQuery("SELECT count(*) FROM mem_shapes", null);
        c.moveToFirst();
        // Nothing reached mem_shapes, so a refused save writes no partial drawing.
        assertEquals(0, c.getInt(0));
        c.close();
    }
}

/*
 * Drives the main screen through MainTesting's helpers for dialogs, clicks and started activities,
 * over four memos stored before each test. Most tests first mark the first settings as done and
 * pick March 15 2024. They then read the list behind a tab, the texts of the period label and the
 * day cells, and the intents the screen starts. Results are fed back from AddMenu, DeleteNote and
 * the first settings screen. The location tests grant location permission and feed fixes through
 * the shadow LocationManager.
 */
package com.gallabex.display;

import static com.gallabex.AppTesting.click;
import static com.gallabex.AppTesting.forgetClicks;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import com.gallabex.R;
import com.gallabex.setting.FirstSettingsActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends MainTesting {
    /**
     * Screen under test, set by startOnMarch15 or by the test itself; the view and list helpers
     * read it.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        grantStorageAndOpenDb();
        // Months are zero-based as in Calendar: 2 is March, so the dates are March 15, March 20,
        // April 2 and July 1, and only the first two fall in March.
        memo("1", "Shopping", "milk and bread", 2024, 2, 15);
        memo("2", "Dentist", "", 2024, 2, 20);
        memo("3", "Sketch", "a house", 2024, 3, 2);
        memo("1", "Holiday", "pack", 2024, 6, 1);
    }

    /** Starts the main screen (first settings done) and picks 2024-03-15 in the date picker. */
    private void startOnMarch15() {
        // Marking the first settings as done keeps the first-use prompt, which
        // firstUseAsksForTheFirstSettingsOnce checks, from opening.
        Common.setIntPreference(Common.mCtx, MainActivity.FIRSTSET, 1);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(activity.btnDate);
        ((DatePickerDialog) dialog()).updateDate(2024, 2, 15);
        // updateDate also takes a zero-based month; confirming the picker leaves the screen on the
        // month view of March 2024.
        clickOk();
    }

    /**
     * Each adapter item is a map whose "title" entry is read; tab 3 lists every memo of the
     * period, while the other tabs split them by kind.
     */
    private List<String> titles(int tab) {
        ListAdapter adapter = activity.mLVList[tab].getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add((String) ((Map<?, ?>) adapter.getItem(i)).get("title"));
        }
        return titles;
    }

    private View v(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    @Test
    public void periodsPrevNextAndDatePickerShowThePeriodsMemos() {
        startOnMarch15();
        assertEquals("2024-03", text(R.id.date));
        assertEquals(List.of("Shopping", "Dentist"), titles(3));
        // Next period: April holds only Sketch; the previous button then goes back to March.
        click(activity.btnN);
        assertEquals("2024-04", text(R.id.date));
        assertEquals(List.of("Sketch"), titles(3));
        click(activity.btnP);
        // The year view of 2024 shows all four memos; the day view then narrows them to the 15th.
        click(v(R.id.radio_year));
        assertEquals("2024", text(R.id.date));
        assertEquals(4, titles(3).size());
        click(v(R.id.radio_day));
        assertEquals("2024-03-15", text(R.id.date));
        assertEquals(List.of("Shopping"), titles(3));
    }

    @Test
    public void tabsAndPagesShowOneKindEach() {
        startOnMarch15();
        ViewPager pager = (ViewPager) v(R.id.view_pager);
        click(v(R.id.radio_button0));
        assertEquals(0, pager.getCurrentItem());
        assertEquals(List.of("Dentist"), titles(0));
        forgetClicks();
        // Paging the ViewPager checks the matching radio button, so tabs and pages stay in step
        // both ways.
        pager.setCurrentItem(1);
        assertTrue(activity.mRadioBtn[1].isChecked());
        assertEquals(List.of("Shopping"), titles(1));
    }

    @Test
    public void searchFiltersAndClearBringsAllBack() {
        startOnMarch15();
        EditText search = (EditText) v(R.id.text_search);
        View clear = v(R.id.button_delete);
        // The search matches the body too: "milk" appears only in Shopping's text, and typing
        // shows the clear button.
        search.setText("milk");
        assertEquals(List.of("Shopping"), titles(3));
        assertEquals(View.VISIBLE, clear.getVisibility());
        click(clear);
        // Clearing empties the field, hides the button and brings back both March memos.
        assertEquals("", search.getText().toString());
        assertEquals(View.GONE, clear.getVisibility());
        assertEquals(2, titles(3).size());
        search.getText().append("dent");
        forgetClicks();
        // The search action runs the filter without a button click.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(List.of("Dentist"), titles(3));
    }

    private static void fling(View v, float dx, float dy) {
        // Down at (300, 300), a move halfway, then up at the full offset, 20 ms apart; a positive
        // dx moves right.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 300 + dx / 2, 300 + dy / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 300 + dx, 300 + dy, 0));
    }

    @Test
    public void gridMarksMemoDaysSwipesAndTapsADay() {
        startOnMarch15();
        View calendar = v(R.id.view_calendar);
        // 2024-03-01 is a Friday: day6 is the 1st, day20 the 15th, day25 the 20th
        assertEquals("1", text(R.id.day6));
        // A day with a memo shows its number, a newline and a bullet; the picked day takes
        // current_day_color.
        assertEquals("15\n\u2022", text(R.id.day20));
        assertEquals(activity.getResources().getColor(R.color.current_day_color),
                ((TextView) v(R.id.day20)).getCurrentTextColor());
        click(v(R.id.button_grid));
        assertEquals(View.VISIBLE, calendar.getVisibility());
        // A right swipe goes back a month and a left swipe forward; a mostly upward swipe hides
        // the grid.
        fling(calendar, 400, 0);
        assertEquals("2024-02", text(R.id.date));
        fling(calendar, -400, 0);
        assertEquals("2024-03", text(R.id.date));
        fling(calendar, 10, -400);
        assertEquals(View.GONE, calendar.getVisibility());

        click(v(R.id.radio_button1));
        // On tab 1 only Shopping counts, so the 15th keeps its bullet and the 20th, Dentist's day,
        // loses it.
        assertEquals("15\n\u2022", text(R.id.day20));
        assertEquals("20", text(R.id.day25));
        click(v(R.id.radio_button3));
        // Tapping a day cell switches to the day view of that date, checks mRadioBtn[6] and lists
        // Dentist.
        click(v(R.id.day25));
        assertEquals("2024-03-20", text(R.id.date));
        assertTrue(activity.mRadioBtn[6].isChecked());
        assertEquals(List.of("Dentist"), titles(3));
    }

    @Test
    public void deleteModeDeletesTheCheckedRowsAfterConfirmation() {
        startOnMarch15();
        View deleteBar = v(R.id.delete_layout);
        // The delete bar is present but invisible until edit mode, and its delete button stays
        // disabled until a row is checked.
        assertEquals(View.INVISIBLE, deleteBar.getVisibility());
        click(v(R.id.button_edit));
        assertEquals(View.VISIBLE, deleteBar.getVisibility());
        assertFalse(v(R.id.button_del).isEnabled());
        ListView list = activity.mLVList[3];
        shadowOf(list).populateItems();
        // Child 1 is Dentist's row; the deletion below still removes Dentist after that view is
        // rebound.
        click(list.getChildAt(1).findViewById(R.id.check_delete));
        list.getAdapter().getView(0, list.getChildAt(1), list); // scrolled: the checked row's view shows row 0
        assertTrue(v(R.id.button_del).isEnabled());
        click(v(R.id.button_del));
        assertEquals(activity.getString(R.string.delete_confirm_num, 1), message());
        clickOk();
        // Dentist is gone from the list, its bullet from the 20th and its row from the database:
        // three of the four remain.
        assertEquals(List.of("Shopping"), titles(3));
        assertEquals("20", text(R.id.day25));
        assertEquals(3, MemoryDbAdapter.getMemoryWherePeriod("", "", "", "").getCount());
    }

    /** Opens AddMenu from the add button and hands MainActivity the menu's result. */
    private void choose(int item) {
        click(v(R.id.button_add));
        Intent menu = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddMenu.class.getName(), menu.getComponent().getClassName());
        // The menu's answer is the item number, as a string under "result".
        shadowOf(activity).receiveResult(menu, Activity.RESULT_OK, new Intent().putExtra("result", "" + item));
    }

    @Test
    public void addMenuOpensTheInputScreenOnTheChosenDayOrDeleteNote() {
        startOnMarch15();
        choose(AddMenu.HANDDRAW);
        Intent input = shadowOf(activity).getNextStartedActivity();
        assertEquals(InputHandDraw.class.getName(), input.getComponent().getClassName());
        // ADD with the picked day, month zero-based: 2024, 2, 15.
        assertEquals("ADD", input.getStringExtra("OPERATOR"));
        assertEquals(List.of(2024, 2, 15),
                List.of(input.getIntExtra("YEAR", 0), input.getIntExtra("MONTH", 0), input.getIntExtra("DAY", 0)));
        // The screen switches to tab 2 after this choice.
        assertEquals(2, activity.mTabPosition);
        choose(AddMenu.DELETE);
        assertEquals(DeleteNote.class.getName(), started(activity));
    }

    @Test
    public void returnFromDeleteNoteRedrawsTheListAndMarks() {
        startOnMarch15();
        choose(AddMenu.DELETE);
        Intent delete = shadowOf(activity).getNextStartedActivity();
        MemoryDbAdapter.deleteOldNotes("'1'", "20240401"); // as DeleteNote does, which sets no result
        // Even a cancelled return makes the screen reload: Shopping, removed from the database,
        // leaves the list, and the 15th loses its bullet.
        shadowOf(activity).receiveResult(delete, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("Dentist"), titles(3));
        assertEquals("15", text(R.id.day20));
    }

    @Test
    public void rowTapOpensItsEditor() {
        startOnMarch15();
        ListView list = activity.mLVList[3];
        shadowOf(list).populateItems();
        forgetClicks();
        // Row 1 is Dentist; tapping it opens InputRemind in UPDATE mode.
        shadowOf(list).performItemClick(1);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(InputRemind.class.getName(), edit.getComponent().getClassName());
        assertEquals("UPDATE", edit.getStringExtra("OPERATOR"));
    }

    @Test
    public void firstUseAsksForTheFirstSettingsOnce() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without FIRSTSET the screen asks with the set6 message; OK starts the first settings,
        // and their OK result stores FIRSTSET as 1.
        assertEquals(activity.getString(R.string.set6), message());
        clickOk();
        Intent first = shadowOf(activity).getNextStartedActivity();
        assertEquals(FirstSettingsActivity.class.getName(), first.getComponent().getClassName());
        shadowOf(activity).receiveResult(first, Activity.RESULT_OK, null);
        assertEquals(1, Common.getIntPreference(activity, MainActivity.FIRSTSET, 0));
    }

    private void grantLocation() {
        // Both fine and coarse location are granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void myLocationOpensTheMapAtTheFix() {
        grantLocation();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.6812);
        fix.setLongitude(139.7671);
        fix.setTime(System.currentTimeMillis());
        // The fix is simulated before the screen starts, so it is the one the map opens at.
        shadowOf((LocationManager) Common.mCtx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        startOnMarch15();
        choose(AddMenu.MYLOC);
        Uri map = shadowOf(activity).getNextStartedActivity().getData();
        // The map is opened with lat, lon and the my_location label as the poiname query
        // parameters.
        assertEquals(List.of("35.6812", "139.7671", activity.getString(R.string.my_location)),
                List.of(map.getQueryParameter("lat"), map.getQueryParameter("lon"), map.getQueryParameter("poiname")));
    }

    /** Lets the location client's threads and the main looper run until the condition holds. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 100 rounds of 100 ms of looper time and 100 ms of real sleep, about ten seconds of
        // wall time; after that the condition must hold.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            idle(100);
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void myLocationKeepsTheClientsFixWhileTheScreenIsCovered() throws InterruptedException {
        grantLocation();
        Common.setIntPreference(Common.mCtx, MainActivity.FIRSTSET, 1);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        activity = main.get();
        LocationManager lm = (LocationManager) Common.mCtx.getSystemService(Context.LOCATION_SERVICE);
        // Waits until the screen has registered a location listener.
        waitFor(() -> !shadowOf(lm).getLocationUpdateListeners().isEmpty());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.6812);
        fix.setLongitude(139.7671);
        waitFor(() -> {
            // Each round sends a fresh fix stamped with the current wall and elapsed clocks, then
            // runs the looper until MapUtil.getLocation holds one.
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(fix);
            for (String provider : lm.getAllProviders()) {
                shadowOf(lm).setLastKnownLocation(provider, null); // only the client's fix can answer
            }
            idle(1000);
            return MapUtil.getLocation() != null;
        });

        main.pause().stop().restart().start().resume(); // AddMenu covers the screen and returns
        choose(AddMenu.MYLOC);
        // After the cover and return, the kept fix still drives the map.
        assertEquals("35.6812", shadowOf(activity).getNextStartedActivity().getData().getQueryParameter("lat"));
    }

    @Test
    public void myLocationWithoutAFixOrPermissionSaysSo() {
        startOnMarch15();
        // Without permission the error is location_err; with permission but no fix it is
        // no_location_service.
        choose(AddMenu.MYLOC);
        assertEquals(activity.getString(R.string.location_err), message());
        grantLocation();
        choose(AddMenu.MYLOC);
        assertEquals(activity.getString(R.string.no_location_service), message());
    }
}

package com.gallabex.calendar;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.gallabex.R;
import com.gallabex.display.Common;
import com.gallabex.display.MainActivity;
import com.gallabex.display.MemoryDbAdapter;
import com.gallabex.display.PermissionGrant;

import java.util.Calendar;

/**
 * The month calendar of MainActivity (view_calendar). week1..7 hold the weekday names from
 * Sunday on; day1..day42 are the six weeks that hold the month of activity.mCalendar, with the
 * spill-over days of the previous and next month in their own colours. Today and the chosen day
 * (currentDay) get their frames, and the days that hold memos of the current tab get a mark
 * under the number. A tap on a day chooses it and shows that day's memos in the list.
 */
public class Grid {

    private static final String MEMO_MARK = "\n\u2022";

    private static final int[] WEEK_IDS = {R.id.week1, R.id.week2, R.id.week3, R.id.week4,
            R.id.week5, R.id.week6, R.id.week7};

    private static final int[] DAY_IDS = {R.id.day1, R.id.day2, R.id.day3, R.id.day4, R.id.day5,
            R.id.day6, R.id.day7, R.id.day8, R.id.day9, R.id.day10, R.id.day11, R.id.day12,
            R.id.day13, R.id.day14, R.id.day15, R.id.day16, R.id.day17, R.id.day18, R.id.day19,
            R.id.day20, R.id.day21, R.id.day22, R.id.day23, R.id.day24, R.id.day25, R.id.day26,
            R.id.day27, R.id.day28, R.id.day29, R.id.day30, R.id.day31, R.id.day32, R.id.day33,
            R.id.day34, R.id.day35, R.id.day36, R.id.day37, R.id.day38, R.id.day39, R.id.day40,
            R.id.day41, R.id.day42};

    private MainActivity activity;
    /** The chosen day of activity.mCalendar's month. */
    public int currentDay;

    private TextView[] weekViews = new TextView[WEEK_IDS.length];
    private TextView[] dayViews = new TextView[DAY_IDS.length];
    /** The backgrounds the layout gives the cells, put back when a frame goes. */
    private Drawable[] dayBackgrounds = new Drawable[DAY_IDS.length];

    // the date each cell shows
    private int[] cellYear = new int[DAY_IDS.length];
    private int[] cellMonth = new int[DAY_IDS.length];
    private int[] cellDay = new int[DAY_IDS.length];
    private String[] cellDate = new String[DAY_IDS.length];

    private View.OnClickListener dayListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (Common.isFastClick())
                return;

            for (int i = 0; i < dayViews.length; i++) {
                if (v == dayViews[i]) {
                    chooseDay(i);
                    break;
                }
            }
        }
    };

    public Grid(MainActivity activity) {
        this.activity = activity;
        currentDay = activity.mCalendar.get(Calendar.DAY_OF_MONTH);

        for (int i = 0; i < WEEK_IDS.length; i++) {
            weekViews[i] = (TextView) activity.findViewById(WEEK_IDS[i]);
        }
        for (int i = 0; i < DAY_IDS.length; i++) {
            dayViews[i] = (TextView) activity.findViewById(DAY_IDS[i]);
            dayBackgrounds[i] = dayViews[i].getBackground();
            // Swipes that start on a day go to the same gesture detector as the calendar's; a tap
            // comes back from MainActivity.onSingleTapUp as this click.
            dayViews[i].setOnTouchListener(activity);
            dayViews[i].setOnClickListener(dayListener);
        }
        fillCells();
    }

    /**
     * Draws the whole calendar for the month of activity.mCalendar.
     */
    public void initView() {
        String[] weekNames = activity.getResources().getStringArray(R.array.week_day);
        int weekColor = activity.getResources().getColor(R.color.weekname_color);
        for (int i = 0; i < weekViews.length; i++) {
            weekViews[i].setText(weekNames[i]);
            weekViews[i].setTextColor(weekColor);
        }
        displayDays();
    }

    /**
     * Draws the day cells: numbers, colours, the frames of today and the chosen day, and the
     * memo marks.
     */
    public void displayDays() {
        fillCells();

        int thisYear = activity.mCalendar.get(Calendar.YEAR);
        int thisMonth = activity.mCalendar.get(Calendar.MONTH);
        int daysInMonth = activity.mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // a day kept from a longer month becomes the month's last day, as mCalendar does
        if (currentDay > daysInMonth)
            currentDay = daysInMonth;

        Calendar today = Calendar.getInstance();
        for (int i = 0; i < dayViews.length; i++) {
            boolean inMonth = cellYear[i] == thisYear && cellMonth[i] == thisMonth;
            boolean weekend = i % 7 == 0 || i % 7 == 6;
            boolean isToday = cellYear[i] == today.get(Calendar.YEAR)
                    && cellMonth[i] == today.get(Calendar.MONTH)
                    && cellDay[i] == today.get(Calendar.DAY_OF_MONTH);
            boolean isCurrent = inMonth && cellDay[i] == currentDay;

            int color;
            if (isCurrent)
                color = R.color.current_day_color;
            else if (isToday)
                color = R.color.today_color;
            else if (inMonth)
                color = weekend ? R.color.sunday_saturday_color : R.color.day_color;
            else
                color = weekend ? R.color.sunday_saturday_prev_next_month_day_color : R.color.prev_next_month_day_color;
            dayViews[i].setTextColor(activity.getResources().getColor(color));

            if (isToday && isCurrent)
                dayViews[i].setBackgroundResource(R.drawable.border_rect_today_current);
            else if (isToday)
                dayViews[i].setBackgroundResource(R.drawable.border_rect_today);
            else if (isCurrent)
                dayViews[i].setBackgroundResource(R.drawable.border_rect_current);
            else
                dayViews[i].setBackground(dayBackgrounds[i]);
        }
        displayDaysText();
    }

    /**
     * Writes each day's number, with a mark under it when the day holds memos of the current tab.
     */
    public void displayDaysText() {
        boolean[] hasMemo = new boolean[dayViews.length];

        // The memos are read only while the list can be: with storage permission and an open
        // database.
        if (PermissionGrant.isPermissionSDCard(activity) == 0 && MemoryDbAdapter.mDb != null) {
            Cursor cursor = MemoryDbAdapter.getMemoryWherePeriod(cellDate[0],
                    cellDate[dayViews.length - 1], memoType(), "");
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                String date1 = cursor.getString(4).substring(0, 8);
                for (int i = 0; i < dayViews.length; i++) {
                    if (date1.equals(cellDate[i])) {
                        hasMemo[i] = true;
                        break;
                    }
                }
            }
            cursor.close();
        }

        for (int i = 0; i < dayViews.length; i++) {
            dayViews[i].setText(hasMemo[i] ? cellDay[i] + MEMO_MARK : Integer.toString(cellDay[i]));
        }
    }

    /**
     * The dates of the 42 cells: the week (from Sunday) of the 1st of mCalendar's month and the
     * five after it.
     */
    private void fillCells() {
        Calendar cell = (Calendar) activity.mCalendar.clone();
        cell.set(Calendar.DAY_OF_MONTH, 1);
        cell.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - cell.get(Calendar.DAY_OF_WEEK));
        for (int i = 0; i < DAY_IDS.length; i++) {
            cellYear[i] = cell.get(Calendar.YEAR);
            cellMonth[i] = cell.get(Calendar.MONTH);
            cellDay[i] = cell.get(Calendar.DAY_OF_MONTH);
            cellDate[i] = Common._calendar2yyyyMMdd(cell);
            cell.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    /**
     * The memory type of the current tab, as renderListViewMemo maps it ("" is every type).
     */
    private String memoType() {
        switch (activity.mTabPosition) {
            case 0:
                return MemoryDbAdapter.TYPE_REMIND;
            case 1:
                return MemoryDbAdapter.TYPE_NOTE;
            case 2:
                return MemoryDbAdapter.TYPE_HAND;
            default:
                return "";
        }
    }

    /**
     * Makes the tapped cell's date the chosen day and shows that day's memos (day view).
     */
    private void chooseDay(int i) {
        activity.mCalendar.set(cellYear[i], cellMonth[i], cellDay[i]);
        currentDay = cellDay[i];

        // The period is set here as well: onCheckedChanged drops the check as a fast click
        // right after this tap, and it must not render the list itself.
        activity.mPeriod = 3;
        activity.mRenderList = false;
        activity.mRadioPeriod.check(R.id.radio_day);
        activity.mRenderList = true;
        activity.btnDate.setText(Common._calendar2yyyy_MM_dd(activity.mCalendar));

        // Only the list: renderListViewMemo() would draw this grid again.
        if (PermissionGrant.isPermissionSDCard(activity) == 0)
            activity.renderListViewMemo(activity.mTabPosition);
        initView();
    }
}

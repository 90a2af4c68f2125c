/*
 * Checks, without any screen, the date rules behind repeating reminders: how DaysOfWeek counts
 * days to the next chosen weekday, how Remind derives its pre-alarm time and keeps it through a
 * Parcel, and where getNextAlarmTimeAfter moves a stored reminder for each repeat value. Reminders
 * are written through MemoryDbAdapter switched off, so no alarm gets armed, and are read back by
 * id so each check sees what the database holds after a move.
 */
package com.gallabex.remind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Parcel;

import com.gallabex.AppTesting;
import com.gallabex.display.Common;
import com.gallabex.display.MemoryDbAdapter;
import com.gallabex.provider.ClockContract;
import com.gallabex.provider.DaysOfWeek;
import com.gallabex.provider.Remind;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DaysOfWeek and the next alarm of each repeat (Remind.getNextAlarmTimeAfter), as stored. */
@RunWith(RobolectricTestRunner.class)
public class RemindRulesTest {
    /**
     * Weekday bits with Sunday at bit 0: SUN 1, MON 2, WED 8, THU 16, SAT 64, the layout the
     * editor's weekday boxes produce.
     */
    private static final int SUN = 1, MON = 1 << 1, WED = 1 << 3, THU = 1 << 4, SAT = 1 << 6;

    @After
    public void tearDown() {
        AppTesting.closeDb();
    }

    private static Calendar at(String yyyyMMdd, String hhmm) {
        // Parses through the app's own parser, so test dates follow the same rules as stored ones.
        return Common._2Calendar(yyyyMMdd, hhmm);
    }

    @Test
    public void daysOfWeekCountsFromTheDayAfterToTheNextChosenWeekday() {
        Calendar wednesday = at("20300102", "09:00");
        // 2030-01-02 is a Wednesday and the count starts at Thursday as 0, so Monday is 4 (Thu 0,
        // Fri 1, Sat 2, Sun 3, Mon 4).
        assertEquals(0, new DaysOfWeek(THU).calculateDaysToNextAlarm(wednesday));
        assertEquals(4, new DaysOfWeek(MON).calculateDaysToNextAlarm(wednesday));
        assertEquals(6, new DaysOfWeek(WED).calculateDaysToNextAlarm(wednesday)); // only its own day: next week
        // With two days chosen the nearer one wins: Monday at 4 rather than Wednesday at 6.
        assertEquals(4, new DaysOfWeek(MON | WED).calculateDaysToNextAlarm(wednesday));
        assertEquals(0, new DaysOfWeek(SUN | SAT).calculateDaysToNextAlarm(at("20300105", "09:00"))); // Sat -> Sun
        assertEquals(-1, new DaysOfWeek(0).calculateDaysToNextAlarm(wednesday));
        assertEquals(MON | SAT, new DaysOfWeek(MON | SAT).getBitSet());
    }

    @Test
    public void setValueAndAParcelKeepThePreAlarmTime() {
        Remind r = new Remind().setValue(Remind.INVALID_ID, MemoryDbAdapter.TYPE_REMIND, "Rule", "20300102", "",
                "09:00", "", "", "", 0, new DaysOfWeek(0), false, true, 0, 2, Uri.EMPTY);
        Calendar pre = at("20300102", "09:00");
        // The pre-alarm time is the memory time minus remindMinutes at the remind type, here index
        // 2.
        pre.add(Calendar.MINUTE, -Common.remindMinutes[2]);
        assertEquals(pre.getTimeInMillis(), r.getPreAlarmTime().getTimeInMillis());

        Parcel p = Parcel.obtain();
        r.writeToParcel(p, 0);
        // The Parcel must be rewound to position 0 before reading, or reading would start after
        // the written data.
        p.setDataPosition(0);
        Remind back = Remind.CREATOR.createFromParcel(p);
        p.recycle();
        assertEquals(r.getMemoryTime().getTimeInMillis(), back.getMemoryTime().getTimeInMillis());
        assertEquals(pre.getTimeInMillis(), back.getPreAlarmTime().getTimeInMillis());
    }

    /** A reminder stored (switched off, so no alarm is armed) and read back as the alarm path reads it. */
    private static Remind stored(String date1, String time1, int repeat, int daysOfWeek) {
        Common.openDB();
        Remind remind = new Remind().setValue(Remind.INVALID_ID, MemoryDbAdapter.TYPE_REMIND, "Rule", date1, "",
                time1, "", "", "", repeat, new DaysOfWeek(daysOfWeek), false, false, 0, 1, Uri.EMPTY);
        MemoryDbAdapter.createRemind(Common.mCtx, remind);
        // Reading the row back by id, rather than returning the in-memory object, makes the checks
        // see fields as the database stores them.
        return MemoryDbAdapter.getRemindById(remind.id);
    }

    /** Moves the stored reminder on from "from" and returns what the database then holds. */
    private static Remind nextAfter(Remind remind, Calendar from, boolean expectedResult) {
        // getNextAlarmTimeAfter both reports whether a next time exists and writes the moved date,
        // so the row is read again to see the result.
        assertEquals(expectedResult, remind.getNextAlarmTimeAfter(from));
        return MemoryDbAdapter.getRemindById(remind.id);
    }

    @Test
    public void eachRepeatMovesToItsNextTimeAfterFrom() {
        // daily: Monday 07:00 seen on Wednesday 08:00 -> Thursday 07:00
        Remind r = nextAfter(stored("20300107", "07:00", 1, 0), at("20300109", "08:00"), true);
        assertEquals("20300110", r.date1);
        assertEquals("07:00", r.time1);
        assertTrue(r.enabled);

        // weekly, Monday and Wednesday: Wednesday 07:00 just rung -> next Monday
        r = nextAfter(stored("20300102", "07:00", 2, MON | WED), at("20300102", "07:01"), true);
        assertEquals("20300107", r.date1);
        // ... and Monday -> the Wednesday after
        r = nextAfter(r, at("20300107", "07:01"), true);
        assertEquals("20300109", r.date1);

        // monthly: January 31 -> the last day of February
        r = nextAfter(stored("20300131", "07:00", 3, 0), at("20300201", "08:00"), true);
        // February 2030 has no 31st, so the date becomes February 28, the month's last day.
        assertEquals("20300228", r.date1);

        // yearly: February 29 -> February 28 of the next year
        r = nextAfter(stored("20280229", "07:00", 4, 0), at("20280301", "08:00"), true);
        // 2029 is not a leap year, so February 29 becomes February 28.
        assertEquals("20290228", r.date1);
        assertEquals("07:00", r.time1);
    }

    @Test
    public void weeklyFromALaterDayLandsOnTheChosenWeekday() {
        // Saturday only, dated Monday, seen on Thursday -> that week's Saturday
        Remind r = nextAfter(stored("20300107", "07:00", 2, SAT), at("20300110", "08:00"), true);
        // Monday 2030-01-07 seen on Thursday the 10th moves on to Saturday the 12th, two days
        // later in the same week.
        assertEquals("20300112", r.date1);
    }

    @Test
    public void onceAndWeeklyWithNoWeekdayAreSwitchedOff() {
        Remind r = nextAfter(stored("20300102", "07:00", 0, 0), at("20300102", "07:01"), false);
        // A once reminder is switched off and marked dismissed, and its date is left as stored.
        assertFalse(r.enabled);
        assertEquals(ClockContract.InstanceColumns.DISMISSED_STATE, r.state);
        assertEquals("20300102", r.date1);

        // Weekly with no weekday has no next day, the -1 case above, and is switched off the same
        // way.
        r = nextAfter(stored("20300102", "07:00", 2, 0), at("20300102", "07:01"), false);
        assertFalse(r.enabled);
        assertEquals("20300102", r.date1);
    }
}

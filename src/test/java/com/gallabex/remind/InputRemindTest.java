/*
 * Drives the reminder editor, InputRemind, under Robolectric with the Intents that MainActivity
 * builds, then checks what reached the database through MemoryDbAdapter and which alarms the
 * AlarmManager shadow holds. Static, package-visible helpers build the add and update Intents,
 * fill fields, pick date and time through the editor's own dialog, and narrow the scheduled alarms
 * down to one reminder. Each test starts with storage permission granted, since without it a save
 * stops at a permission message. Each test ends by closing the database.
 */
package com.gallabex.remind;

import static com.gallabex.AppTesting.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.gallabex.AppTesting;
import com.gallabex.R;
import com.gallabex.alarms.AlarmStateManager;
import com.gallabex.display.Common;
import com.gallabex.display.AddMenu;
import com.gallabex.display.InputRemind;
import com.gallabex.display.MainActivity;
import com.gallabex.display.MemoryDbAdapter;
import com.gallabex.provider.DaysOfWeek;
import com.gallabex.provider.Remind;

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
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The reminder editor as MainActivity opens it: add, change, delete, and its input checks. */
@RunWith(RobolectricTestRunner.class)
public class InputRemindTest {
    /**
     * The test application, kept so a test can later deny a permission it granted here.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Write and read storage are granted for every test; the input-check test revokes write to
        // reach the save's permission message.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // Runs after each test so the database the test used is closed before the next one starts.
        AppTesting.closeDb();
    }

    /** MainActivity's Intent after AddMenu's "remind" (request 15, result "1"). */
    static Intent addIntent(Context ctx) {
        // Today's date fills YEAR, MONTH and DAY; MONTH is Calendar's zero-based month, e.g. 0 for
        // January, passed on as is.
        Calendar today = Calendar.getInstance();
        Intent intent = new Intent(ctx, InputRemind.class);
        intent.putExtra("OPERATOR", "ADD");
        intent.putExtra("YEAR", today.get(Calendar.YEAR));
        intent.putExtra("MONTH", today.get(Calendar.MONTH));
        intent.putExtra("DAY", today.get(Calendar.DAY_OF_MONTH));
        return intent;
    }

    /** MainActivity's Intent for a tapped reminder row (onItemClick). */
    static Intent updateIntent(Context ctx, Long rowId) {
        Intent intent = new Intent(ctx, InputRemind.class);
        intent.putExtra("OPERATOR", "UPDATE");
        // ROW_ID goes in as a Long extra; an id with no row makes the editor show its database
        // error, as the input-check test shows.
        intent.putExtra("ROW_ID", rowId);
        return intent;
    }

    /** A time this many minutes from now, on a whole minute. */
    static Calendar inMinutes(int minutes) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutes);
        // Seconds and milliseconds are cleared because a reminder keeps its time only to the
        // minute, so trigger times compared with getTimeInMillis match exactly; e.g. 10:42:37
        // becomes 10:42:00.
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** Sets the date and time through the date button's dialog. */
    static void pickDateTime(Activity activity, Calendar c) {
        // Tapping the date field opens an AlertDialog holding both a DatePicker and a TimePicker;
        // the pickers are set directly, then the positive button hands their values to the editor.
        click(activity.findViewById(R.id.date_txt));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) dialog.findViewById(R.id.datepicker)).updateDate(c.get(Calendar.YEAR),
                c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        TimePicker time = (TimePicker) dialog.findViewById(R.id.timepicker);
        // setHour takes the 24-hour value, so HOUR_OF_DAY is passed, not HOUR.
        time.setHour(c.get(Calendar.HOUR_OF_DAY));
        time.setMinute(c.get(Calendar.MINUTE));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the button click posted before the caller reads the
        // editor again.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the field's text in one call, without simulated key presses.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void select(Activity activity, int id, int position) {
        ((Spinner) activity.findViewById(id)).setSelection(position);
        // Idling delivers the spinner's selection callback, which Android may post rather than
        // call at once, so the editor has reacted before the next step, e.g. showing the weekday
        // row for the weekly repeat.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<Remind> storedReminds() {
        // Reads back rows with memory_type '2' through the app's own query; the tests' size checks
        // count only these.
        return MemoryDbAdapter.selectReminds("memory_type='2'", null, null, null, null);
    }

    /** The AlarmManager entries that AlarmStateManager made for this reminder. */
    static List<ScheduledAlarm> alarmsOf(Context ctx, long id) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        List<ScheduledAlarm> found = new ArrayList<ScheduledAlarm>();
        // The shadow lists every alarm still set; each one's PendingIntent is opened to keep only
        // AlarmStateManager's state-change alarms whose data URI carries this reminder's id.
        for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (AlarmStateManager.CHANGE_STATE_ACTION.equals(intent.getAction())
                    && Remind.getId(intent.getData()) == id) {
                found.add(alarm);
            }
        }
        return found;
    }

    static int stateOf(ScheduledAlarm alarm) {
        // -1 marks an alarm whose Intent carries no state extra.
        return shadowOf(alarm.operation).getSavedIntent()
                .getIntExtra(AlarmStateManager.ALARM_STATE_EXTRA, -1);
    }

    /** A reminder stored the way InputRemind stores one: on time, once, enabled. */
    static Remind storeRemind(Context ctx, String title, Calendar when, int remindType) {
        // The database is opened here because the reminder is written before any activity has been
        // built.
        Common.openDB();
        // Besides title, date and time in the app's own formats, the fields set are repeat 0, no
        // weekdays, enabled (the second boolean), the given remind type and the default alarm
        // tone.
        Remind remind = new Remind().setValue(Remind.INVALID_ID, MemoryDbAdapter.TYPE_REMIND, title,
                Common._calendar2yyyyMMdd(when), "", Common._2hh_mm(when), "", "Office", "", 0,
                new DaysOfWeek(0), false, true, 0, remindType,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
        // createRemind gives the object its database id and, the reminder being enabled, arms its
        // alarm; the tests read stored.id and count one alarm right after.
        MemoryDbAdapter.createRemind(ctx, remind);
        return remind;
    }

    @Test
    public void addsReminderWithEveryFieldAndSchedulesItsAlarm() throws Exception {
        // setup() takes the activity through create, start and resume, so its views are ready to
        // use.
        InputRemind activity = Robolectric.buildActivity(InputRemind.class, addIntent(app)).setup().get();
        type(activity, R.id.title_txt, "Dentist");
        type(activity, R.id.locat_txt, "Clinic");
        Calendar when = inMinutes(180);
        pickDateTime(activity, when);
        select(activity, R.id.spinner_remind1, 3); // 10 minutes before
        select(activity, R.id.spinner_repeat, 2); // weekly
        assertEquals(View.VISIBLE, activity.findViewById(R.id.days_of_week).getVisibility());
        click(activity.findViewById(R.id.weekday2)); // Monday
        click(activity.findViewById(R.id.weekday7)); // Saturday
        click(activity.findViewById(R.id.check_viberation1));
        click(activity.findViewById(R.id.check_voice1));

        // The tone button starts the system ringtone picker for a result; receiveResult then
        // returns a picked URI as if the user chose it, and the save must carry that URI into
        // r.alert.
        click(activity.findViewById(R.id.choose_ringtone1));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));

        // Saving validates, writes the row, schedules the alarm and finishes with RESULT_OK, as
        // the asserts below check.
        click(activity.findViewById(R.id.button_write));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("1" + activity.getString(R.string.insert_success_msg), ShadowToast.getTextOfLatestToast());
        List<Remind> reminds = storedReminds();
        assertEquals(1, reminds.size());
        Remind r = reminds.get(0);
        assertEquals("Dentist", r.title);
        assertEquals("Clinic", r.local);
        assertEquals(Common._calendar2yyyyMMdd(when), r.date1);
        assertEquals(Common._2hh_mm(when), r.time1);
        // Spinner positions are stored as they are: remind position 3 becomes remindType 3 and
        // repeat position 2 becomes repeat 2.
        assertEquals(3, r.remindType);
        assertEquals(2, r.repeat);
        // Monday gives 1 << 1 = 2 and Saturday 1 << 6 = 64, so the bit set is 66: weekdayN sets
        // bit N-1, with Sunday at bit 0.
        assertEquals((1 << 1) | (1 << 6), r.daysOfWeek.getBitSet());
        assertTrue(r.vibrate);
        assertEquals(1, r.voice);
        assertTrue(r.enabled);
        assertEquals(tone, r.alert);

        // Three hours ahead with a 10-minute lead: the pre-notice (state 1) two hours before the pre-alarm.
        List<ScheduledAlarm> alarms = alarmsOf(app, r.id);
        assertEquals(1, alarms.size());
        // 180 minutes ahead, less the 10-minute lead, less two hours, is 50 minutes from now,
        // which is when minus 130 minutes.
        assertEquals(when.getTimeInMillis() - 130 * 60000L, alarms.get(0).getTriggerAtMs());
        assertEquals(1, stateOf(alarms.get(0)));
    }

    @Test
    public void addedFromTheMainScreenItsListShowsRemindAndRepeatAndReopensIt() throws Exception {
        // FIRSTSET at 1 keeps MainActivity from opening its first-use dialog, so the add button's
        // AddMenu is the next started activity.
        Common.setIntPreference(app, MainActivity.FIRSTSET, 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main.findViewById(R.id.button_add));
        IntentForResult addMenu = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AddMenu.class.getName(), addMenu.intent.getComponent().getClassName());
        // Answering AddMenu with result "1" makes MainActivity start the editor for a result, with
        // the Intent that addIntent mirrors.
        shadowOf(main).receiveResult(addMenu.intent, Activity.RESULT_OK, new Intent().putExtra("result", "1"));
        IntentForResult input = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(InputRemind.class.getName(), input.intent.getComponent().getClassName());

        InputRemind activity = Robolectric.buildActivity(InputRemind.class, input.intent).setup().get();
        type(activity, R.id.title_txt, "Water the plants");
        Calendar lastMinute = inMinutes(0); // today, so the month's list holds it
        lastMinute.set(Calendar.HOUR_OF_DAY, 23);
        lastMinute.set(Calendar.MINUTE, 59);
        pickDateTime(activity, lastMinute);
        select(activity, R.id.spinner_remind1, 2); // 5 minutes before
        select(activity, R.id.spinner_repeat, 1); // daily
        click(activity.findViewById(R.id.button_write));
        // The editor's result is handed back by hand, as the two activities are built separately;
        // the list asserts below depend on MainActivity having handled it.
        shadowOf(main).receiveResult(input.intent, shadowOf(activity).getResultCode(), null);

        // mLVList and mTabPosition are read directly to reach the list of the tab now shown.
        ListView list = main.mLVList[main.mTabPosition];
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Water the plants", ((TextView) row.findViewById(R.id.text_title)).getText().toString());
        String[] remindText = main.getResources().getStringArray(R.array.remind_text);
        String[] repeat = main.getResources().getStringArray(R.array.repeat);
        // The content line joins the remind text and the repeat text with U+3000, the ideographic
        // space; with positions 2 and 1 that is remind_text[2], the space, then repeat[1].
        assertEquals(remindText[2] + "\u3000" + repeat[1],
                ((TextView) row.findViewById(R.id.text_content)).getText().toString());

        AppTesting.forgetClicks();
        // Tapping the row starts the editor again in UPDATE mode; rebuilding it from that Intent
        // shows the stored title and repeat come back.
        list.performItemClick(row, 0, list.getAdapter().getItemId(0));
        Intent reopen = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("UPDATE", reopen.getStringExtra("OPERATOR"));
        activity = Robolectric.buildActivity(InputRemind.class, reopen).setup().get();
        assertEquals("Water the plants", ((TextView) activity.findViewById(R.id.title_txt)).getText().toString());
        assertEquals(1, ((Spinner) activity.findViewById(R.id.spinner_repeat)).getSelectedItemPosition());
    }

    @Test
    public void reopensChangesAndSavesThroughUpdateRemind() throws Exception {
        // Remind type 1 and 300 minutes ahead give one armed alarm before the editor opens.
        Remind stored = storeRemind(app, "Call Bob", inMinutes(300), 1);
        assertEquals(1, alarmsOf(app, stored.id).size());

        InputRemind activity = Robolectric.buildActivity(InputRemind.class, updateIntent(app, stored.id)).setup().get();
        assertEquals("Call Bob", ((TextView) activity.findViewById(R.id.title_txt)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_delete).getVisibility());
        // The remind spinner opens at the stored remindType, here 1.
        assertEquals(1, ((Spinner) activity.findViewById(R.id.spinner_remind1)).getSelectedItemPosition());
        type(activity, R.id.title_txt, "Call Ann");
        Calendar when = inMinutes(30);
        // Moving the time to 30 minutes ahead must replace the reminder's alarm, not add a second
        // one.
        pickDateTime(activity, when);
        click(activity.findViewById(R.id.button_write));

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<Remind> reminds = storedReminds();
        assertEquals(1, reminds.size());
        assertEquals("Call Ann", reminds.get(0).title);
        assertEquals(Common._2hh_mm(when), reminds.get(0).time1);
        List<ScheduledAlarm> alarms = alarmsOf(app, stored.id);
        assertEquals(1, alarms.size());
        assertEquals(when.getTimeInMillis(), alarms.get(0).getTriggerAtMs()); // fires (state 5) at the new time
        assertEquals(5, stateOf(alarms.get(0)));

        // Saved again as "No reminder": the old alarm is cancelled and none is set.
        activity = Robolectric.buildActivity(InputRemind.class, updateIntent(app, stored.id)).setup().get();
        select(activity, R.id.spinner_remind1, 0);
        click(activity.findViewById(R.id.button_write));
        // The row stays, with enabled false, rather than being deleted; storedReminds still
        // returns it.
        assertFalse(storedReminds().get(0).enabled);
        assertTrue(alarmsOf(app, stored.id).isEmpty());
    }

    @Test
    public void deletesReminderAndItsAlarm() throws Exception {
        // A reminder an hour ahead with one alarm armed, so the delete must remove both.
        Remind stored = storeRemind(app, "Gym", inMinutes(60), 1);
        assertEquals(1, alarmsOf(app, stored.id).size());

        InputRemind activity = Robolectric.buildActivity(InputRemind.class, updateIntent(app, stored.id)).setup().get();
        // Delete opens a confirmation dialog whose message is checked before its positive button
        // is pressed.
        click(activity.findViewById(R.id.button_delete));
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.delete_confirm_msg), shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the confirmation posted before the result, toast and database are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("1" + activity.getString(R.string.delete_success_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(storedReminds().isEmpty());
        assertTrue(alarmsOf(app, stored.id).isEmpty());
    }

    @Test
    public void inputChecksShowTheirMessagesAndStoreNothing() throws Exception {
        InputRemind activity = Robolectric.buildActivity(InputRemind.class, addIntent(app)).setup().get();
        // With every field left empty, the title check's message is the one shown.
        click(activity.findViewById(R.id.button_write));
        assertEquals(activity.getString(R.string.title_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        type(activity, R.id.title_txt, "Swim");
        select(activity, R.id.spinner_repeat, 2); // weekly, no weekday chosen
        click(activity.findViewById(R.id.button_write));
        assertEquals(activity.getString(R.string.week_days_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The failed checks keep the editor open and the database empty.
        assertFalse(activity.isFinishing());
        assertTrue(storedReminds().isEmpty());

        // A row that is gone: the database error.
        activity = Robolectric.buildActivity(InputRemind.class, updateIntent(app, 99L)).setup().get();
        // Row 99 does not exist in this test's database, so loading it fails as soon as the editor
        // is set up.
        assertEquals(activity.getString(R.string.db_error_msg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // Without the storage permission the save asks for it.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The denial stays in effect for the new activity because permissions live on the shadow
        // application.
        activity = Robolectric.buildActivity(InputRemind.class, addIntent(app)).setup().get();
        type(activity, R.id.title_txt, "Swim");
        click(activity.findViewById(R.id.button_write));
        assertEquals(activity.getString(R.string.sd_card_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(activity.isFinishing());
    }
}

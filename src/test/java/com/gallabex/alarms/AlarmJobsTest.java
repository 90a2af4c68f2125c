/*
 * Runs reminders through the alarm flow as the app sees it. remind stores a reminder, which leaves
 * a PendingIntent with the shadow AlarmManager. deliverNext sends and removes that intent and
 * waits for both loopers. Each test then reads the stored state, the state extra and trigger time
 * of the next scheduled alarm, the notification, the alarm screen, the media player, the vibrator
 * and the speech engine. The fields carry state between helpers: the shadow AlarmManager, the last
 * MediaPlayer created, the reminders to stop and the zone to restore. setUp must switch to UTC
 * before any reminder reads the clock, and tearDown drains background work before it stops alarms
 * and closes the database.
 */
package com.gallabex.alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.gallabex.AppTesting;
import com.gallabex.R;
import com.gallabex.display.Common;
import com.gallabex.display.MemoryDbAdapter;
import com.gallabex.display.WakeUp;
import com.gallabex.myclock.AsyncHandler;
import com.gallabex.provider.DaysOfWeek;
import com.gallabex.provider.Remind;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

/**
 * Each job starts from the broadcast that the AlarmManager holds for AlarmStateManager: the
 * scheduled PendingIntent is sent, the receiver hands the work to AsyncHandler, and the test waits
 * for that thread. The app reads the real clock through Calendar, so tests run in UTC and let time
 * pass by moving the zone.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmJobsTest {
    /**
     * Default alarm tone given to every reminder; setUp registers it with the media shadow as 3000
     * ms long with no preparation delay, so it can prepare and play.
     */
    private static final Uri ALERT = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
    private static final long MINUTE = 60_000;

    private Application app;
    private ShadowAlarmManager alarms;
    /**
     * Last MediaPlayer the app created, caught by the create listener; it stays null if nothing
     * tried to play.
     */
    private MediaPlayer player;
    /**
     * Every reminder made in the current test, so tearDown can stop each one.
     */
    private final List<Remind> made = new ArrayList<>();
    /**
     * Zone in force before setUp; it is restored afterwards, so UTC and the shifted zones from
     * passMinutes stay within this class.
     */
    private TimeZone zone;

    @Before
    public void setUp() {
        zone = TimeZone.getDefault();
        // UTC gives passMinutes a zero offset to move from and keeps stored dates and times in
        // step with the alarm manager's millisecond times.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        app = RuntimeEnvironment.getApplication();
        MemoryDbAdapter.openDB(app);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Lets the shadow engine report English as available when the app sets its language.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        ShadowMediaPlayer.setCreateListener((p, s) -> player = p);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ALERT), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // auto_silence "10" and snooze_duration "7" are the ten- and seven-minute offsets the
        // tests expect; commit writes synchronously, so the values are in place before the first
        // reminder is scheduled.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("auto_silence", "10")
                .putString("snooze_duration", "7").putString("volume_settings", "3")
                .putString("tts_voicer_cloud", "google").commit();
    }

    @After
    public void tearDown() throws Exception {
        // Work still queued on AsyncHandler from the last delivery finishes before the alarms are
        // stopped and the database is closed under it.
        drain();
        for (Remind r : made) {
            AlarmService1.stopAlarm(app, r);
        }
        TimeZone.setDefault(zone);
        AppTesting.closeDb();
    }

    /** A reminder made as InputRemind makes it: voice, vibrate and the default alarm sound. */
    private Remind remind(String title, int repeat, int remindType, int minutesAhead) {
        // The reminder time is now plus minutesAhead, split into Common's stored date and hh:mm
        // strings; "kitchen" is the string the speech test expects after the title.
        Calendar t = Calendar.getInstance();
        t.add(Calendar.MINUTE, minutesAhead);
        Remind r = new Remind().setValue(Remind.INVALID_ID, MemoryDbAdapter.TYPE_REMIND, title,
                Common._calendar2yyyyMMdd(t), "", Common._2hh_mm(t), "", "kitchen", "", repeat,
                new DaysOfWeek(0), true, true, 1, remindType, ALERT);
        // Storing the reminder is what leaves its first alarm scheduled, which the tests inspect
        // straight away; r.id is read from this object afterwards.
        MemoryDbAdapter.createRemind(app, r);
        made.add(r);
        return r;
    }

    private static void drain() throws InterruptedException {
        // A countdown is posted behind the work already handed to AsyncHandler; the test fails if
        // it has not run within five seconds.
        CountDownLatch done = new CountDownLatch(1);
        AsyncHandler.post(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    private static void idle() throws InterruptedException {
        // The main looper runs first, so delivered broadcasts reach their receivers and hand work
        // to AsyncHandler; then comes a drain, then the main looper again for whatever that work
        // posted back, such as an activity start.
        shadowOf(Looper.getMainLooper()).idle();
        drain();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the AlarmManager does at the scheduled time. */
    private void deliverNext() throws Exception {
        // getNextScheduledAlarm removes the alarm from the shadow, so after delivery the next
        // alarm seen is whatever the app scheduled in response.
        alarms.getNextScheduledAlarm().operation.send();
        idle();
    }

    private int nextState() {
        // peek leaves the alarm in place; -1 means the scheduled intent carries no state extra.
        return shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent()
                .getIntExtra(AlarmStateManager.ALARM_STATE_EXTRA, -1);
    }

    private long nextTime() {
        return alarms.peekNextScheduledAlarm().triggerAtTime;
    }

    private static long at(Remind r, long offset) {
        // Offsets count from the reminder's own time: at(r, 10 * MINUTE) is ten minutes after it.
        return r.getMemoryTime().getTimeInMillis() + offset;
    }

    private Remind stored(Remind r) {
        return Remind.getRemind(app, r.id);
    }

    private Notification notification(Remind r) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification((int) r.id);
    }

    private AlarmActivity screen(Remind r) {
        // Takes, and so consumes, the next started activity, checks that it is the alarm screen
        // for this reminder's id, and builds it.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(r.id, Remind.getId(intent.getData()));
        return Robolectric.buildActivity(AlarmActivity.class, intent).setup().get();
    }

    private static void click(AlarmActivity screen, int id) throws InterruptedException {
        screen.findViewById(id).performClick();
        idle();
    }

    private boolean ringing() {
        // isReallyPlaying reads the shadow's own playback state; with no player created the answer
        // is false.
        return player != null && shadowOf(player).isReallyPlaying();
    }

    private boolean vibrating() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    /** Starts the engine that was made last and waits for its first words. */
    private static String spoken() throws InterruptedException {
        // The shadow never calls onInit by itself, so success is reported by hand on the engine
        // the app made last. The text may arrive after the looper is idle, so the method polls
        // every 20 ms for up to two seconds and returns null if nothing was said by then.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int i = 0; i < 100 && shadowOf(tts).getLastSpokenText() == null; i++) {
            Thread.sleep(20);
        }
        return shadowOf(tts).getLastSpokenText();
    }

    /** The wall clock moves on by this much. */
    private static void passMinutes(int minutes) {
        // Each call replaces the zone rather than adding to it: passMinutes(3) gives an offset of
        // 180000 ms, so Calendar reads local time three minutes later while the millisecond clock
        // and the alarm manager's times stay put.
        TimeZone.setDefault(new SimpleTimeZone((int) (minutes * MINUTE), "UTC+" + minutes));
    }

    @Test
    public void reminderFiresAtItsTime() throws Exception {
        // Two minutes ahead lies inside the two-hour and one-day lead windows the other tests
        // show, so the first alarm is already the one at the reminder's own time.
        Remind r = remind("Take pills", 0, Remind.RINGTONE, 2);
        assertEquals(5, nextState());
        assertEquals(at(r, 0), nextTime());

        deliverNext();

        assertEquals(5, stored(r).state);
        assertEquals(6, nextState());
        // After firing, the next alarm is the auto_silence cut-off: 10 minutes, from setUp's
        // preference.
        assertEquals(at(r, 10 * MINUTE), nextTime());
        AlarmActivity screen = screen(r);
        assertEquals("Take pills", ((TextView) screen.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.snooze).getVisibility());
        assertEquals(2, notification(r).actions.length);
        assertEquals(ALERT, shadowOf(player).getSourceUri());
        assertTrue(ringing());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // With volume_settings at "3", the alarm stream is expected at its maximum.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertTrue(vibrating());

        // The ringtone plays once, then the reminder is read out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Four seconds of main-looper time pass the 3000 ms tone length, so playback completes;
        // draining then lets the background step that follows the tone start speaking.
        drain();
        assertFalse(ringing());
        // The spoken text is the title followed by the place, joined by a space.
        assertEquals("Take pills kitchen", spoken());
    }

    @Test
    public void snoozeRingsAgainAfterSnoozeDuration() throws Exception {
        Remind r = remind("Take pills", 0, Remind.RINGTONE, 2);
        deliverNext();
        AlarmActivity screen = screen(r);

        // Taken just before the click; the app reads the clock itself a moment later, hence the
        // two-second tolerance below.
        long now = Calendar.getInstance().getTimeInMillis();
        click(screen, R.id.snooze);

        assertTrue(screen.isFinishing());
        assertFalse(ringing());
        assertEquals(4, stored(r).state);
        assertEquals(5, nextState());
        // Seven minutes is snooze_duration from setUp.
        assertTrue(Math.abs(nextTime() - (now + 7 * MINUTE)) < 2000);
        assertTrue(notification(r).extras.getString(Notification.EXTRA_TEXT).startsWith("Snoozing until"));

        // This delivery is the snooze alarm, which rings the reminder again.
        deliverNext();

        assertEquals(5, stored(r).state);
        screen(r);
        assertTrue(ringing());
    }

    @Test
    public void dismissStopsAndSchedulesTheNextRepeat() throws Exception {
        Remind r = remind("Walk the dog", 1, Remind.RINGTONE, 2);
        deliverNext();
        // Moves the wall clock past the two-minute reminder time before the screen is built and
        // dismissed.
        passMinutes(3);
        AlarmActivity screen = screen(r);

        click(screen, R.id.stop);

        assertTrue(screen.isFinishing());
        assertFalse(ringing());
        assertFalse(vibrating());
        assertNull(notification(r));
        // r still holds the first occurrence's date and time, while stored(r) reads the row the
        // dismissal updated.
        Calendar tomorrow = Common._2Calendar(r.date1, r.time1);
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        Remind next = stored(r);
        assertEquals(Common._calendar2yyyyMMdd(tomorrow), next.date1);
        assertEquals(0, next.state);
        assertEquals(3, nextState());
        // Tomorrow's occurrence is armed two hours ahead of its time, the same lead the one-day
        // test ends with.
        assertEquals(tomorrow.getTimeInMillis() - 120 * MINUTE, nextTime());
    }

    @Test
    public void aReminderMoreThanADayAheadIsArmedForItsLastDay() throws Exception {
        // Worked case: made at now plus 26 hours, the first alarm is 24 hours before it, at now
        // plus 2 hours; when that fires, the next is two hours before the reminder, at now plus 24
        // hours.
        Remind r = remind("Dentist checkup", 0, Remind.RINGTONE, 26 * 60);
        assertEquals(0, nextState());
        assertEquals(at(r, -24 * 60 * MINUTE), nextTime());

        deliverNext();

        assertEquals(0, stored(r).state);
        assertEquals(3, nextState());
        assertEquals(at(r, -120 * MINUTE), nextTime());
    }

    @Test
    public void dismissBeforeARepeatsTimeSkipsThatOccurrence() throws Exception {
        // A daily reminder an hour away already has a notification whose first action is the
        // dismiss the test sends.
        Remind r = remind("Water the plants", 1, Remind.RINGTONE, 60);
        notification(r).actions[0].actionIntent.send(); // "Reminder soon" -> Dismiss
        idle();

        // Computed from the unchanged test object, so it is the original time plus one day.
        Calendar tomorrow = r.getMemoryTime();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(Common._calendar2yyyyMMdd(tomorrow), stored(r).date1);
        // Worked case: tomorrow's occurrence is 25 hours away, and one day before it is exactly
        // the skipped occurrence's time, at(r, 0).
        assertEquals(0, nextState());
        assertEquals(at(r, 0), nextTime()); // a day before tomorrow's
    }

    @Test
    public void lowVolumeRingsAtOneStepAtLeast() throws Exception {
        // Lowest volume setting; the stream must still end up at a nonzero level.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("volume_settings", "1").commit();
        remind("Take pills", 0, Remind.RINGTONE, 2);

        deliverNext();

        assertTrue(ringing());
        assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_ALARM) >= 1);
    }

    @Test
    public void unansweredBecomesMissedAndItsNoticeDismisses() throws Exception {
        Remind r = remind("Call mum", 0, Remind.RINGTONE, 2);
        deliverNext();
        AlarmActivity screen = screen(r);

        // Nobody answers, so the second delivery is the ten-minute auto_silence alarm.
        deliverNext();

        assertEquals(6, stored(r).state);
        assertTrue(screen.isFinishing());
        assertFalse(ringing());
        assertEquals(7, nextState());
        // The missed reminder's follow-up is scheduled twelve hours after its time.
        assertEquals(at(r, 12 * 60 * MINUTE), nextTime());
        Notification missed = notification(r);
        assertEquals("Missed reminder", missed.extras.getString(Notification.EXTRA_TITLE));

        // Tapping the missed notice leaves nothing scheduled in the shadow at all and removes the
        // notification.
        missed.contentIntent.send();
        idle();

        assertEquals(7, stored(r).state);
        assertFalse(stored(r).enabled);
        assertNull(alarms.peekNextScheduledAlarm());
        assertNull(notification(r));
    }

    @Test
    public void minutesBeforeFiresThePreAlarmFirst() throws Exception {
        // Made 20 minutes ahead, so the five-minute pre-alarm is still in the future.
        Remind r = remind("Meeting", 0, 2, 20); // R.array.remind_text: 5 minutes before
        assertEquals(1, stored(r).state);
        assertEquals("Upcoming reminder", notification(r).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(2, nextState());
        assertEquals(at(r, -5 * MINUTE), nextTime());

        deliverNext();

        assertEquals(2, stored(r).state);
        assertEquals(3, nextState());
        // Worked case: the pre-alarm rings at T-5; ten minutes of auto_silence would reach T+5,
        // but the cut-off is held at T-1.
        assertEquals(at(r, -MINUTE), nextTime()); // auto_silence, at most until a minute before
        AlarmActivity screen = screen(r);
        assertTrue(ringing());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.preAlert).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.snooze).getVisibility());

        // Stopping the pre-alarm leaves the main alarm still due at the reminder's own time.
        click(screen, R.id.stop);

        assertFalse(ringing());
        assertEquals(3, stored(r).state);
        assertEquals(5, nextState());
        assertEquals(at(r, 0), nextTime());
    }

    @Test
    public void inACallOnlyTheNotificationShowsAndTheAlarmRingsWhenItEnds() throws Exception {
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // Off-hook means a call is in progress when the alarm arrives.
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        Remind r = remind("Take pills", 0, Remind.RINGTONE, 2);

        deliverNext();

        assertEquals(5, stored(r).state);
        assertNull(player);
        assertFalse(vibrating());
        assertNotNull(notification(r));
        // The started screen carries the in-call flag in its data URI; this call consumes that
        // start.
        assertTrue(Remind.getIncall(shadowOf(app).getNextStartedActivity().getData()));

        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        // idle lets the call-state change reach the app and its background work run; the screen
        // started after that has the flag cleared.
        idle();

        assertTrue(ringing());
        assertFalse(Remind.getIncall(shadowOf(app).getNextStartedActivity().getData()));
    }

    @Test
    public void aCallThatBeginsWhileRingingDismissesTheReminder() throws Exception {
        Remind r = remind("Take pills", 0, Remind.RINGTONE, 2);
        deliverNext();
        assertTrue(ringing());

        // An incoming call arrives while the tone plays.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle();

        assertEquals(7, stored(r).state);
        assertFalse(ringing());
    }

    @Test
    public void aRingtoneThatCannotPlayFallsBackToTheAppsRing() throws Exception {
        // Every source, the fallback included, gets a 3000 ms media length, while setting ALERT as
        // the source throws IOException.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, ALERT), new IOException("gone"));
        remind("Take pills", 0, Remind.RINGTONE, 2);

        deliverNext();

        // The player created last ends up on the app's own ring.
        assertEquals(AlarmKlaxon.getFallbackRingUri(app), shadowOf(player).getSourceUri());
        assertTrue(ringing());
    }

    private static String timeText(Context context) {
        // Hour and minute of the current default-zone time, put into the spoken time string.
        Calendar now = Calendar.getInstance();
        return context.getString(R.string.lbl_voice_time, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
    }

    @Test
    public void timeReportSpeaksTheTimeAtEachBeat() throws Exception {
        Common.setIntPreference(app, "time_period", 2); // every 15 minutes
        Common.setIntPreference(app, "StartReport", 0);
        Common.setIntPreference(app, "StopReport", 24);
        AlarmStateManager.setHeartbeatState(app, false); // as ReportTimeDialog's OK does
        // The heartbeat alarm is identified by id 0 in its intent data.
        assertEquals(0, Remind.getId(shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getData()));

        deliverNext();

        long now = Calendar.getInstance().getTimeInMillis();
        // The trigger time, cut to whole seconds, must be the next quarter hour after now:
        // delivered at 10:07:30 UTC it would be 10:15:00, a multiple of 900000 ms.
        long beat = nextTime() / 1000 * 1000;
        assertTrue(beat > now && beat <= now + 15 * MINUTE && beat % (15 * MINUTE) == 0);
        Intent wake = shadowOf(app).getNextStartedActivity();
        assertEquals(WakeUp.class.getName(), wake.getComponent().getClassName());
        // An interactive screen at delivery gives IS_SCREEN_ON true.
        assertTrue(wake.getBooleanExtra("IS_SCREEN_ON", false));

        WakeUp screen = Robolectric.buildActivity(WakeUp.class, wake).setup().get();
        // The shadow engine is initialised by hand, as in spoken.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        String before = timeText(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        String said = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
        // Two seconds may cross a minute boundary, so the time from either side of the wait is
        // accepted.
        assertTrue(said, said.equals(before) || said.equals(timeText(app)));
        // Six more seconds, eight in all, by which time the wake screen has finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(screen.isFinishing());
        Common.stopSpeech(app); // as a screen does when its help closes, after the engine is gone
    }

    @Test
    public void timeReportKeepsToItsHoursAndWakesAnOffScreen() throws Exception {
        // The window is chosen to exclude the current hour: hour+1 to 24, or 0 to 22 when the hour
        // is 23.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        Common.setIntPreference(app, "StartReport", hour < 23 ? hour + 1 : 0);
        Common.setIntPreference(app, "StopReport", hour < 23 ? 24 : 22);
        AlarmStateManager.setHeartbeatState(app, false);

        deliverNext();

        assertNull(shadowOf(app).getNextStartedActivity());
        // Outside the window nothing is started, and the next alarm carries state 99.
        assertEquals(99, nextState());

        Common.setIntPreference(app, "StartReport", 0);
        Common.setIntPreference(app, "StopReport", 24);
        // With the screen non-interactive, the wake screen is started with IS_SCREEN_ON false.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        // This delivery sends the alarm scheduled by the first one.
        deliverNext();

        assertFalse(shadowOf(app).getNextStartedActivity().getBooleanExtra("IS_SCREEN_ON", true));
    }
}

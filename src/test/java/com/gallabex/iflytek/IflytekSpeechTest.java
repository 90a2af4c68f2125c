/*
 * Robolectric tests that speech the app asks for reaches the platform TextToSpeech engine once a
 * cloud voicer preference is set. Each test takes the last engine Robolectric created and
 * completes its set-up by calling its OnInitListener with SUCCESS, then reads what the shadow
 * recorded as spoken. The alarm and loop tests poll up to 250 times at 20 ms, about five seconds
 * in real time, since the text is not there right after initialisation.
 */
package com.gallabex.iflytek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import com.gallabex.R;
import com.gallabex.alarms.AlarmKlaxon;
import com.gallabex.alarms.AlarmNotification;
import com.gallabex.display.Common;
import com.gallabex.display.WakeUp;
import com.gallabex.provider.Remind;
import com.gallabex.setting.ReportTimeDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

/** With an iFlytek voicer chosen, speech goes through IFlyTts / IflytecTtsLoop to the platform engine. */
@RunWith(RobolectricTestRunner.class)
public class IflytekSpeechTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void anIflytekVoicerIsChosen() {
		// Runs before each test, so every speech path sees the voicer preference set.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("tts_voicer_cloud", "xiaoyan").commit();
	}

	@Test
	public void theTimeReportIsSpoken() {
		// A report window from hour 0 to 24 covers every hour, so the time report is due whenever
		// the test runs.
		Common.setIntPreference(app, ReportTimeDialog.STARTREPORT, 0);
		Common.setIntPreference(app, ReportTimeDialog.STOPREPORT, 24);
		AlarmNotification.showHeartbeatNotification(app, null, false);
		// The heartbeat notification starts WakeUp; that intent is taken from the application and
		// built into a screen.
		WakeUp screen = Robolectric.buildActivity(WakeUp.class, shadowOf(app).getNextStartedActivity()).setup().get();
		TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		// The minute may turn during the 2 s wait, so the spoken text may match the time read
		// before or after it.
		String before = timeText();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		String said = shadowOf(engine).getLastSpokenText();
		assertTrue(said, said.equals(before) || said.equals(timeText()));
		// Six more seconds, eight in all, and the wake-up screen has finished.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertTrue(screen.isFinishing());
	}

	private String timeText() {
		Calendar now = Calendar.getInstance();
		// lbl_voice_time is formatted with the hour of day (0 to 23) and the minute.
		return app.getString(R.string.lbl_voice_time, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
	}

	@Test
	public void anAlarmsTextIsReadOutByTheLoop() throws Exception {
		Remind remind = new Remind();
		remind.id = 5;
		remind.title = "Dentist";
		remind.local = "Main St";
		// voice is 1 and alert null for this reminder.
		remind.voice = 1;
		remind.alert = null;
		AlarmKlaxon.start(app, remind);
		TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		List<String> spoken = shadowOf(engine).getSpokenTextList();
		for (int i = 0; i < 250 && spoken.isEmpty(); i++) {
			Thread.sleep(20);
			spoken = shadowOf(engine).getSpokenTextList();
		}
		// Stopping before the assertion ends the klaxon even when the assertion fails.
		AlarmKlaxon.stop(app, remind);
		// Title and location are spoken as one text, joined by a space.
		assertEquals("Dentist Main St", spoken.get(0));
	}

	@Test
	public void aStoppedLoopSpeaksAgain() throws Exception {
		IflytecTtsLoop loop = new IflytecTtsLoop(app);
		TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		loop.toSpeechLoop("First");
		// A stop between two texts must not keep the loop from taking the next one; "Again" is
		// expected within the polling time.
		loop.stopSpeech();
		loop.toSpeechLoop("Again");
		for (int i = 0; i < 250 && !shadowOf(engine).getSpokenTextList().contains("Again"); i++) {
			Thread.sleep(20);
		}
		loop.stopSpeech();
		// Shut down after the stop so the engine is released once the test is done.
		loop.shutDownSpeech();
		assertTrue(shadowOf(engine).getSpokenTextList().contains("Again"));
	}
}

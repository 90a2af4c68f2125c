/*
 * Checks three helpers through the screens and models that use them. The first is a
 * speech-recognizer result delivered to the note screen's mic request. The second is the lead-time
 * date and time that Remind.createContentValues stores next to a reminder. The third is how
 * PermissionGrant reports a permission before and after the first answer. The database the screens
 * open is closed after every test.
 */
package com.gallabex.display;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.widget.EditText;

import com.gallabex.AppTesting;
import com.gallabex.R;
import com.gallabex.provider.DaysOfWeek;
import com.gallabex.provider.Remind;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import com.gallabex.note.InputNoteTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Common's dates, preferences and recognizer results, as their callers use them. */
@RunWith(RobolectricTestRunner.class)
public class CommonHelpersTest {
	@After
	public void closeDb() {
		AppTesting.closeDb();
	}

	@Test
	public void androidRecognizerResultLandsInTheNoteTitle() throws Exception {
		// With the voice preference at "2", the mic is expected to start the platform recognizer
		// for a result.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("voice_system_preference", "2").commit();
		InputNote note = Robolectric.buildActivity(InputNote.class, InputNoteTest.addIntent(2024, 4, 12)).setup().get();
		AppTesting.forgetClicks();
		note.findViewById(R.id.title_mic).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(note).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
		// Two candidates are returned; only the first, "milk", goes into the title.
		Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<String>(Arrays.asList("milk", "mink")));
		shadowOf(note).receiveResult(asked.intent, Activity.RESULT_OK, heard);
		assertEquals("milk", ((EditText) note.findViewById(R.id.title_txt)).getText().toString());
	}

	@Test
	public void leadTimeCrossesMidnightInStoredFormatsAndKeepsTheMemoryTime() {
		// remind_minuts[3] = 10: ten minutes before 00:05 on New Year's Day, as the row is stored
		Remind r = new Remind().setValue(-1, "2", "Toast", "20300101", "", "00:05", "", "", "", 0,
				new DaysOfWeek(0), false, true, 0, 3, null);
		ContentValues row = Remind.createContentValues(r);
		// Worked case: 00:05 on 20300101 minus 10 minutes is 23:55 on 20291231.
		assertEquals("20291231", row.getAsString("data2"));
		assertEquals("23:55", row.getAsString("time2"));
		// memoryDate still holds the reminder's own time, 00:05 on the 1st.
		assertEquals(5, r.memoryDate.get(Calendar.MINUTE));
		assertEquals(1, r.memoryDate.get(Calendar.DAY_OF_MONTH));
		// no reminder: the dateless "19000000" parses without throwing
		r = new Remind().setValue(-1, "2", "Toast", "20300101", "", "00:05", "", "", "", 0,
				new DaysOfWeek(0), false, true, 0, Remind.SILENCE, null);
		// With SILENCE the lead-time date is stored empty.
		assertEquals("", Remind.createContentValues(r).getAsString("data2"));
	}

	@Test
	public void firstPermissionAnswerIsRememberedAsDontAskAgain() {
		SetPermissions screen = Robolectric.buildActivity(SetPermissions.class).setup().get();
		String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		// -1 before any answer; after a single denial the same query returns 1.
		assertEquals(-1, PermissionGrant.isGranted(screen, storage));
		// Called directly with a denial, as the system would answer the request.
		screen.onRequestPermissionsResult(PermissionGrant.RC_PERMISSION, new String[] { storage },
				new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals(1, PermissionGrant.isGranted(screen, storage));
	}
}

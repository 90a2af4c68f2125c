/*
 * Robolectric tests of the voiceInput dictation screen as a mic button starts it, with recognition
 * results injected through the shadow SpeechRecognizer. The @Before registers a recognition
 * service in the package manager. The helpers then click a mic, build the started voiceInput from
 * its intent, deliver a result, and hand the screen's result code and intent back to the calling
 * activity with receiveResult. The started field keeps the last intent-for-result, so tests can
 * check its request code and reuse its intent.
 */
package com.gallabex.iflytek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.EditText;

import com.gallabex.AppTesting;
import com.gallabex.R;
import com.gallabex.display.Common;
import com.gallabex.display.InputNote;
import com.gallabex.display.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;

import com.gallabex.note.InputNoteTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

/** The dictation screen that Common.voiceInput starts, fed by the platform recognizer. */
@RunWith(RobolectricTestRunner.class)
public class VoiceInputTest {
	/**
	 * Set by startDictation; dictate and the tests read it afterwards.
	 */
	private ShadowActivity.IntentForResult started;

	@Before
	public void aRecognizerIsInstalled() {
		// SpeechRecognizer looks for a service answering RecognitionService.SERVICE_INTERFACE;
		// this ResolveInfo registers one so a recognizer is available to the screen.
		ResolveInfo service = new ResolveInfo();
		service.serviceInfo = new ServiceInfo();
		service.serviceInfo.packageName = "com.example.speech";
		service.serviceInfo.name = "com.example.speech.Recognizer";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), service);
	}

	@After
	public void closeDb() {
		AppTesting.closeDb();
	}

	// Clicks the mic and runs the voiceInput screen that the click starts.
	private voiceInput startDictation(View mic) {
		// An earlier click, such as the previous dictation's, could make this mic click count as
		// too fast.
		AppTesting.forgetClicks();
		mic.performClick();
		started = shadowOf((Activity) mic.getContext()).getNextStartedActivityForResult();
		voiceInput screen = Robolectric.buildActivity(voiceInput.class, started.intent).setup().get();
		// Runs the tasks posted during setup before any result is injected.
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	// Dictates text with the mic and hands the screen's result back to the caller.
	private void dictate(View mic, String text) {
		voiceInput screen = startDictation(mic);
		hear(text);
		// The caller's onActivityResult gets exactly the code and intent the screen set, as it
		// would after the screen finished.
		shadowOf((Activity) mic.getContext()).receiveResult(started.intent, shadowOf(screen).getResultCode(),
				shadowOf(screen).getResultIntent());
	}

	private static MainActivity mainScreen() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Marks FIRSTSET as 1 and opens the database before MainActivity is built.
		Common.setIntPreference(RuntimeEnvironment.getApplication(), MainActivity.FIRSTSET, 1);
		Common.openDB();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static void hear(String text) {
		Bundle results = new Bundle();
		// A single candidate in the results list.
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList(text)));
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
	}

	@Test
	public void dictationLandsInTheMainSearchField() throws Exception {
		MainActivity main = mainScreen();
		dictate(main.findViewById(R.id.button_mic), "dentist");
		// The main screen's mic asks with request code MainActivity.SETPEN, and the text lands in
		// the search field.
		assertEquals(MainActivity.SETPEN, started.requestCode);
		assertEquals("dentist", ((EditText) main.findViewById(R.id.text_search)).getText().toString());
	}

	@Test
	public void dictationLandsInANotesTitleAndTextBlock() throws Exception {
		// Month 4 is May, since the note's month is zero-based.
		InputNote note = Robolectric.buildActivity(InputNote.class, InputNoteTest.addIntent(2024, 4, 12)).setup().get();
		dictate(note.findViewById(R.id.title_mic), "Groceries");
		View blockMic = note.findViewById(R.id.image_mic);
		dictate(blockMic, "eggs and bread");
		assertEquals("Groceries", ((EditText) note.findViewById(R.id.title_txt)).getText().toString());
		// The block's mic shares a parent with its EditText, so the block is found from the mic's
		// parent.
		EditText block = (EditText) ((View) blockMic.getParent()).findViewById(R.id.edit_text);
		assertEquals("eggs and bread", block.getText().toString());
	}

	@Test
	public void aRecognitionErrorShowsItsMessage() throws Exception {
		voiceInput screen = startDictation(mainScreen().findViewById(R.id.button_mic));
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		// ERROR_NO_MATCH is 7; the toast names the error and its code, and the screen stays open.
		assertEquals("No recognition result matched (error code 7)", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void cancelReturnsNoTextAndDropsALateResult() throws Exception {
		voiceInput screen = startDictation(mainScreen().findViewById(R.id.button_mic));
		screen.findViewById(R.id.iat_cancel).performClick();
		// A result arriving after cancel leaves the text empty and the result cancelled.
		hear("too late");
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		assertEquals("", ((EditText) screen.findViewById(R.id.iat_text)).getText().toString());
	}
}

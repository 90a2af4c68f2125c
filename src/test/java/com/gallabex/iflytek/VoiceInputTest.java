package com.gallabex.iflytek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.widget.EditText;

import com.gallabex.R;
import com.gallabex.display.Common;

import java.util.ArrayList;
import java.util.Arrays;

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
	private Activity caller;

	@Before
	public void aRecognizerIsInstalled() {
		ResolveInfo service = new ResolveInfo();
		service.serviceInfo = new ServiceInfo();
		service.serviceInfo.packageName = "com.example.speech";
		service.serviceInfo.name = "com.example.speech.Recognizer";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), service);
	}

	private voiceInput startDictation() {
		caller = Robolectric.buildActivity(Activity.class).setup().get();
		Common.voiceInput(caller, 21);
		ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		voiceInput screen = Robolectric.buildActivity(voiceInput.class, started.intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	private static void hear(String text) {
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList(text)));
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
	}

	@Test
	public void theHeardTextGoesBackToTheCaller() {
		voiceInput screen = startDictation();
		hear("buy milk tomorrow");
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals("buy milk tomorrow", Common.getText(shadowOf(screen).getResultIntent(), 0));
	}

	@Test
	public void aRecognitionErrorShowsItsMessage() {
		voiceInput screen = startDictation();
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		assertEquals("No recognition result matched (error code 7)", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void cancelReturnsNoTextAndDropsALateResult() {
		voiceInput screen = startDictation();
		screen.findViewById(R.id.iat_cancel).performClick();
		hear("too late");
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		assertEquals("", ((EditText) screen.findViewById(R.id.iat_text)).getText().toString());
	}
}

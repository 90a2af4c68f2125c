/*
 * Follows first use end to end: with no FIRSTSET stored, MainActivity opens a dialog, its positive
 * button starts FirstSettingsActivity for a result, and that screen's title, system buttons and
 * help button are checked. Finishing the screen and passing its result back to MainActivity must
 * store FIRSTSET as 1.
 */
package com.gallabex.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.gallabex.R;
import com.gallabex.display.Common;
import com.gallabex.display.Help;
import com.gallabex.display.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** First use: MainActivity asks, then opens the first settings screen. */
@RunWith(RobolectricTestRunner.class)
public class FirstSettingsActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void buttonsWorkAndClosingMarksTheFirstSettingsDone() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// No FIRSTSET is set in this test, so the first-use dialog is the latest alert once
		// MainActivity is set up.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(18, request.requestCode);
		FirstSettingsActivity activity = Robolectric.buildActivity(FirstSettingsActivity.class, request.intent).setup().get();

		assertEquals(app.getString(R.string.set_others),
				((TextView) activity.getActionBar().getCustomView().findViewById(R.id.bar_text)).getText().toString());
		// The shared check from SettingsActivityTest covers the same system buttons here.
		SettingsActivityTest.assertSystemButtons(activity);
		activity.btnHelp.performClick();
		assertEquals(Help.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		activity.btnFinish.performClick();
		assertTrue(activity.isFinishing());
		// The result is returned by hand; FIRSTSET is written while MainActivity handles it.
		shadowOf(main).receiveResult(request.intent, shadowOf(activity).getResultCode(), null);
		assertEquals(1, Common.getIntPreference(app, MainActivity.FIRSTSET, 0));
	}
}

package com.gallabex.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.gallabex.R;
import com.gallabex.display.Help;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The first-use settings screen. */
@RunWith(RobolectricTestRunner.class)
public class FirstSettingsActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void buttonsOpenSystemSettingsAndHelp() {
		FirstSettingsActivity activity = Robolectric.buildActivity(FirstSettingsActivity.class,
				new Intent(app, FirstSettingsActivity.class)).setup().get();
		assertEquals(app.getString(R.string.set_others),
				((TextView) activity.getActionBar().getCustomView().findViewById(R.id.bar_text)).getText().toString());
		SettingsActivityTest.assertSystemButtons(activity);
		activity.btnHelp.performClick();
		assertEquals(Help.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}

/*
 * Opens SettingsActivity the way MainActivity's settings button does and works its preference rows
 * as a user would: tap finds a preference's row in the list adapter and clicks it, choose then
 * picks a dialog entry, and the asserts read the stored SharedPreferences value and the summary
 * shown. Other tests compare the time-report dialog with AlarmManager's next scheduled wake-up and
 * check which system screens the buttons start. assertSystemButtons is shared with
 * FirstSettingsActivityTest.
 */
package com.gallabex.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.gallabex.AppTesting;
import com.gallabex.R;
import com.gallabex.display.Common;
import com.gallabex.display.Help;
import com.gallabex.display.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;

import java.util.Calendar;

/** The settings screen as MainActivity's settings button opens it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The default SharedPreferences, where the preference screen stores its values.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/** Opens the screen with the Intent that MainActivity's settings button starts. */
	private SettingsActivity open() {
		// FIRSTSET at 1 stops MainActivity's first-use dialog, so the settings button's Intent is
		// the next started activity.
		Common.setIntPreference(app, MainActivity.FIRSTSET, 1);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppTesting.forgetClicks();
		main.findViewById(R.id.button_set).performClick();
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
	}

	/** Taps the preference's row in the screen's list. */
	static void tap(PreferenceActivity activity, String key) {
		Preference pref = activity.findPreference(key);
		ListView list = activity.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Rows are matched by identity with the Preference, since the adapter's items are the
			// preferences themselves.
			if (adapter.getItem(i) == pref) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// A key with no row fails the test rather than silently tapping nothing.
		throw new AssertionError("no row for " + key);
	}

	/** Taps the row, then the entry with this value in its dialog; returns the summary shown. */
	private String choose(PreferenceActivity activity, String key, String value) {
		ListView items = openDialog(activity, key).getListView();
		ListPreference pref = (ListPreference) activity.findPreference(key);
		int index = pref.findIndexOfValue(value);
		// The entry is clicked as the list child at its value's index, which relies on every entry
		// being laid out in the dialog's list.
		items.performItemClick(items.getChildAt(index), index, index);
		shadowOf(Looper.getMainLooper()).idle();
		// The value is stored as a string under the key; the summary is read only after that.
		assertEquals(value, prefs.getString(key, null));
		return String.valueOf(pref.getSummary());
	}

	private static AlertDialog openDialog(PreferenceActivity activity, String key) {
		tap(activity, key);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void pressOk(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** When AlarmManager next wakes the app (the time report's beat). */
	private Calendar nextBeat() {
		Calendar next = Calendar.getInstance();
		// Reads the earliest trigger time the AlarmManager shadow holds.
		next.setTimeInMillis(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm().triggerAtTime);
		return next;
	}

	@Test
	public void listSettingsAreStoredAndShown() throws Exception {
		SettingsActivity activity = open();
		assertEquals("After 1 min.", activity.findPreference("auto_silence").getSummary());
		assertEquals("Never", choose(activity, "auto_silence", "-1"));
		assertEquals("After 10 min.", choose(activity, "auto_silence", "10"));
		assertEquals("Loudest", choose(activity, "volume_settings", "3"));
		assertEquals("Baidu Maps", choose(activity, "maps_settings", "1"));
		assertEquals("Skip the welcome screen", choose(activity, "skip_first_settings", "1"));
		assertEquals("Android system", choose(activity, "voice_system_preference", "2"));
		// Common.iFlytec reads back the voice-system value just chosen, as an int.
		assertEquals(2, Common.iFlytec(activity));
		assertEquals("Xiaoyan (Mandarin)", choose(activity, "tts_voicer_cloud", "xiaoyan"));
		assertEquals("xiaoyan", Common.voicer(activity));
		assertEquals("Xiaofeng (Mandarin)", choose(activity, "tts_voicer_local", "xiaofeng"));
	}

	@Test
	public void snoozeLengthIsStoredAsMinutesString() throws Exception {
		SettingsActivity activity = open();
		Preference snooze = activity.findPreference("snooze_duration");
		assertEquals("5 minutes", snooze.getSummary());
		AlertDialog dialog = openDialog(activity, "snooze_duration");
		((NumberPicker) dialog.findViewById(R.id.minutes_picker)).setValue(12);
		// The picker value set above is stored once OK is pressed.
		pressOk(dialog);
		// Minutes are stored as the string "12", not as an int.
		assertEquals("12", prefs.getString("snooze_duration", null));
		assertEquals("12 minutes", snooze.getSummary());
	}

	@Test
	public void timeReportIsStoredAndScheduled() throws Exception {
		SettingsActivity activity = open();
		AlertDialog dialog = openDialog(activity, "report_time");
		((Spinner) dialog.findViewById(R.id.time_period)).setSelection(2);
		((Spinner) dialog.findViewById(R.id.volume)).setSelection(3);
		// Idling lets the spinners' selection callbacks run before the pickers are set; position 2
		// of the period and 3 of volume give the summary checked below.
		shadowOf(Looper.getMainLooper()).idle();
		((NumberPicker) dialog.findViewById(R.id.start_picker)).setValue(7);
		((NumberPicker) dialog.findViewById(R.id.stop_picker)).setValue(22);
		pressOk(dialog);

		assertEquals(2, prefs.getInt("time_period", -1));
		assertEquals(3, prefs.getInt("voice_volume", -1));
		assertEquals(7, prefs.getInt("StartReport", -1));
		assertEquals(22, prefs.getInt("StopReport", -1));
		assertEquals("Every 15 minutes from 7 to 22 o'clock, volume Loud",
				activity.findPreference("report_time").getSummary());
		Calendar next = nextBeat();
		// The next beat falls on a quarter hour within the next 15 minutes; e.g. at 10:07 it is
		// 10:15.
		assertEquals(0, next.get(Calendar.MINUTE) % 15);
		long ahead = next.getTimeInMillis() - System.currentTimeMillis();
		assertTrue(ahead > 0 && ahead <= 15 * 60 * 1000);
	}

	@Test
	public void timeReportOffHidesItsRowsAndBeatsHourly() throws Exception {
		SettingsActivity activity = open();
		AlertDialog dialog = openDialog(activity, "report_time");
		((Spinner) dialog.findViewById(R.id.time_period)).setSelection(4);
		// Position 4 is Off; once its selection callback has run, the volume and start-stop rows
		// are hidden.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, dialog.findViewById(R.id.volume_line).getVisibility());
		assertEquals(View.INVISIBLE, dialog.findViewById(R.id.start_stop).getVisibility());
		pressOk(dialog);
		assertEquals(4, prefs.getInt("time_period", -1));
		assertEquals("Off", activity.findPreference("report_time").getSummary());
		// With reports off a beat is still scheduled, on the hour.
		assertEquals(0, nextBeat().get(Calendar.MINUTE));
	}

	/** Lets the system settings app answer this intent. */
	private static void settingsScreen(Intent intent) {
		// A ResolveInfo under the system settings package, named after the action, is enough for
		// the package manager shadow to resolve this intent.
		ResolveInfo settings = new ResolveInfo();
		settings.activityInfo = new ActivityInfo();
		settings.activityInfo.packageName = "com.android.settings";
		settings.activityInfo.name = intent.getAction();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, settings);
	}

	/** button_set2..5, the same on both settings screens. */
	static void assertSystemButtons(PreferenceActivity activity) {
		String pkg = "package:" + activity.getPackageName();
		// Registered before the loop so the battery-optimization request resolves when button_set5
		// is tapped.
		settingsScreen(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse(pkg)));
		String[][] actions = {{"button_set2", Settings.ACTION_SETTINGS, null},
				{"button_set3", Settings.ACTION_MANAGE_OVERLAY_PERMISSION, pkg},
				{"button_set4", Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg},
				{"button_set5", Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pkg}};
		for (String[] button : actions) {
			tap(activity, button[0]);
			Intent started = shadowOf(activity).getNextStartedActivity();
			// The button key is the failure message, so a mismatch names the row; a null third
			// value means the Intent must carry no data.
			assertEquals(button[0], button[1], started.getAction());
			assertEquals(button[0], button[2], started.getDataString());
		}
	}

	@Test
	public void buttonsOpenSystemSettingsAndHelp() throws Exception {
		SettingsActivity activity = open();
		tap(activity, "button_set1");
		Intent started = shadowOf(activity).getNextStartedActivity();
		// button_set1 opens this app's details page in system settings.
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
		assertEquals("package:" + activity.getPackageName(), started.getDataString());
		assertSystemButtons(activity);
		tap(activity, "button_set6");
		assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
		tap(activity, "button_set7");
		// The Intent from button_set7 builds Help, whose first text must be the voice help string.
		Help help = Robolectric.buildActivity(Help.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		assertEquals(app.getString(R.string.set_voice_help2),
				((TextView) help.findViewById(R.id.txt_help1)).getText().toString());
		activity.btnHelp.performClick();
		started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Help.class.getName(), started.getComponent().getClassName());
		// HELP_DATA is an integer list of string ids; its entry at index 1 is checked against
		// set1_1.
		assertEquals(R.string.set1_1, (int) started.getIntegerArrayListExtra("HELP_DATA").get(1));
	}

	@Test
	public void autoStartOpensTheMakersScreenOrFallsBackToAppDetails() throws Exception {
		// A manufacturer is set on ShadowBuild and activity checking is turned on, so starting an
		// Intent nothing resolves fails; only the app details page is registered at first.
		ShadowBuild.setManufacturer("Xiaomi");
		shadowOf(app).checkActivities(true);
		settingsScreen(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + app.getPackageName())));
		SettingsActivity activity = open();
		// Without the maker's auto-start component present, button_set4 falls back to the app
		// details page.
		tap(activity, "button_set4");
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

		ComponentName miui = new ComponentName("com.miui.securitycenter",
				"com.miui.permcenter.autostart.AutoStartManagementActivity");
		// Once the component exists, the same button starts it directly.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(miui);
		tap(activity, "button_set4");
		assertEquals(miui, shadowOf(activity).getNextStartedActivity().getComponent());
	}

	@Test
	public void overlaySummaryFollowsThePermissionOnReturn() throws Exception {
		SettingsActivity activity = open();
		Preference overlay = activity.findPreference("button_set3");
		// The summary reports the overlay permission, No at first.
		assertEquals("Display over other apps：No", overlay.getSummary());
		tap(activity, "button_set3");
		Intent request = shadowOf(activity).getNextStartedActivity();
		ShadowSettings.setCanDrawOverlays(true);
		// The summary is refreshed when a result arrives, so the shadow permission is changed
		// first and then a cancelled result is delivered; a cancelled result is enough for the
		// update.
		shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_CANCELED, null);
		assertEquals("Display over other apps：Yes", overlay.getSummary());
	}
}

/*
 * Robolectric tests of the start screen's decisions: whether to show the privacy policy, whether
 * to send the user through the storage-permission screens, and when to open the main screen. Those
 * decisions read integer preferences ("policy", PermissionGrant.FIRSTSTART), a default shared
 * preference, the granted permissions and the running-task list. Each is set before start() builds
 * a fresh Welcome. The last test drives SetPermissions and SetDontAskAgain on their own and reads
 * the result each sets.
 */
package com.gallabex.display;

import static com.gallabex.AppTesting.click;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.*;

import com.gallabex.R;

import java.util.List;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Welcome, the start screen, and the permission screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest extends MainTesting {
    /**
     * The application whose preferences, strings and permissions the tests set and read.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    private Welcome start() {
        return Robolectric.buildActivity(Welcome.class).setup().get();
    }

    /**
     * Whether this runs before start() decides if Welcome sends the user to a permission screen.
     */
    private void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void policyIsShownUntilAcceptedAndCanBeReadOrDeclined() {
        Welcome welcome = start();
        // A fresh run has policy 0, so the policy view is shown.
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.policy_view).getVisibility());
        click(welcome.findViewById(R.id.read_policy));
        Intent help = shadowOf(welcome).getNextStartedActivity();
        assertEquals(Help.class.getName(), help.getComponent().getClassName());
        // Reading the policy opens Help with a single text pair.
        assertEquals(List.of(0, R.string.private_police), help.getIntegerArrayListExtra("HELP_DATA"));
        click(welcome.findViewById(R.id.policy_no));
        assertTrue(welcome.isFinishing());
        // Declining closes the screen and leaves the flag at 0, so the policy is shown again next
        // start.
        assertEquals(0, Common.getIntPreference(app, "policy", 0));
    }

    @Test
    public void acceptedWithStoragePermissionCountsDownToMain() {
        grantStorage();
        Welcome welcome = start();
        // Accepting stores policy 1 and hides the policy view.
        click(welcome.findViewById(R.id.policy_ok));
        assertEquals(1, Common.getIntPreference(app, "policy", 0));
        assertEquals(View.INVISIBLE, welcome.findViewById(R.id.policy_view).getVisibility());
        // After 3.5 s of looper time the countdown label shows 7 and nothing is started yet; 7
        // more seconds, 10.5 in all, are enough for it to open MainActivity.
        idle(3500);
        assertEquals(app.getString(R.string.lbl_jump) + " 7",
                ((TextView) welcome.findViewById(R.id.text_countdown)).getText().toString());
        assertNull(started(welcome));
        idle(7000);
        assertEquals(MainActivity.class.getName(), started(welcome));
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void withoutStoragePermissionThePermissionScreensComeFirst() {
        // Policy already accepted but storage not granted, so Welcome starts SetPermissions at
        // once.
        Common.setIntPreference(app, "policy", 1);
        Welcome welcome = start();
        assertEquals(View.INVISIBLE, welcome.findViewById(R.id.policy_view).getVisibility());
        Intent ask = shadowOf(welcome).getNextStartedActivity();
        assertEquals(SetPermissions.class.getName(), ask.getComponent().getClassName());
        // still refused: a note, then the countdown, which "skip" cuts short
        shadowOf(welcome).receiveResult(ask, Activity.RESULT_CANCELED, null);
        // A cancelled permission screen leads to the set_permission note.
        assertEquals(app.getString(R.string.set_permission), message());
        dialog().dismiss();
        // Dismissing the note and idling lets the countdown start; its continue button then opens
        // main without waiting.
        idle(0);
        click(welcome.findViewById(R.id.button_continue));
        assertEquals(MainActivity.class.getName(), started(welcome));
        // refused for good ("don't ask again"): the screen that leads to the app's settings
        Common.setIntPreference(app, PermissionGrant.FIRSTSTART, 1);
        // With FIRSTSTART already 1 and storage still not granted, a new Welcome goes to
        // SetDontAskAgain instead of asking again.
        assertEquals(SetDontAskAgain.class.getName(), started(start()));
    }

    @Test
    public void skipFirstSettingsOpensMainAtOnce() {
        grantStorage();
        Common.setIntPreference(app, "policy", 1);
        // The value is stored as the string "1", and with it Welcome opens main without the
        // countdown.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("skip_first_settings", "1").commit();
        Welcome welcome = start();
        assertEquals(MainActivity.class.getName(), started(welcome));
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void welcomeClosesWhenMainRunsAlready() {
        // With no running tasks set, Welcome stays open.
        assertFalse(start().isFinishing());
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app, Welcome.class);
        task.topActivity = new ComponentName(app, MainActivity.class);
        // A task whose base is Welcome and whose top is MainActivity makes the next Welcome finish
        // straight away.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
        assertTrue(start().isFinishing());
        Common.setIntPreference(app, "policy", 1);
        Welcome again = start();
        assertTrue(again.isFinishing());
        assertNull(started(again)); // neither a permission screen nor a second main screen
    }

    @Test
    public void permissionScreensReportWhetherStorageIsGranted() {
        SetPermissions ask = Robolectric.buildActivity(SetPermissions.class).setup().get();
        // The button requests WRITE_EXTERNAL_STORAGE and nothing else.
        click(ask.findViewById(R.id.btn_necessory));
        String[] asked = shadowOf(ask).getLastRequestedPermission().requestedPermissions;
        assertEquals(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE), List.of(asked));
        grantStorage();
        // The result callback is invoked directly with PermissionGrant.RC_PERMISSION and a granted
        // result for the permission asked.
        ask.onRequestPermissionsResult(PermissionGrant.RC_PERMISSION, asked,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(Activity.RESULT_OK, shadowOf(ask).getResultCode());
        assertTrue(ask.isFinishing());
        // A grant sets FIRSTSTART to 1, the flag the refused-for-good path above reads.
        assertEquals(1, Common.getIntPreference(app, PermissionGrant.FIRSTSTART, 0));

        SetDontAskAgain blocked = Robolectric.buildActivity(SetDontAskAgain.class).setup().get();
        click(blocked.findViewById(R.id.btn_settings));
        Intent settings = shadowOf(blocked).getNextStartedActivity();
        // The settings button opens this app's details page in the system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        shadowOf(blocked).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // Coming back from settings, even cancelled, the screen ends with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(blocked).getResultCode());
    }
}

/*
 * Robolectric tests of three small screens. They cover the add menu's returned choice and its help
 * launch, and the bulk-delete screen's age spinner, kind checkboxes and confirmation. They also
 * cover the help screen's rendering of its HELP_DATA list. Each test builds the activity with
 * setup(), clicks through AppTesting.click, then reads results, started intents, dialogs and
 * toasts from Robolectric shadows. The delete test opens the database first and seeds rows with
 * MainTesting.memo.
 */
package com.gallabex.display;

import static com.gallabex.AppTesting.click;
import static com.gallabex.AppTesting.forgetClicks;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.view.View;
import android.widget.*;

import com.gallabex.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** AddMenu, DeleteNote and Help. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest extends MainTesting {

    @Test
    public void addMenuReturnsTheChosenItem() {
        AddMenu menu = Robolectric.buildActivity(AddMenu.class).setup().get();
        // The other-location button is hidden on this screen.
        assertEquals(View.GONE, menu.findViewById(R.id.btn_otherloc).getVisibility());
        click(menu.findViewById(R.id.btn_myloc));
        assertTrue(menu.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(menu).getResultCode());
        // The choice comes back as a string extra named "result"; for the my-location button it is
        // "4".
        assertEquals("4", shadowOf(menu).getResultIntent().getStringExtra("result"));

        menu = Robolectric.buildActivity(AddMenu.class).setup().get();
        click(menu.findViewById(R.id.button_help));
        Intent help = shadowOf(menu).getNextStartedActivity();
        assertEquals(Help.class.getName(), help.getComponent().getClassName());
        // HELP_DATA is a flat list of pairs: a kind, then a resource id, where 0 pairs with a
        // string and 1 with a drawable.
        assertEquals(List.of(0, R.string.main_help, 1, R.drawable.help_main2), help.getIntegerArrayListExtra("HELP_DATA"));
        assertFalse(menu.isFinishing());
    }

    @Test
    public void deleteNoteDeletesTheChosenKindsOlderThanTheChosenAge() {
        grantStorageAndOpenDb();
        Calendar now = Calendar.getInstance();
        // The two old rows are dated a year back in the current month, and the new one the 1st of
        // this month, so only the old ones fall before the three-month cutoff checked below.
        long oldNote = memo("1", "old note", "", now.get(Calendar.YEAR) - 1, now.get(Calendar.MONTH), 1);
        long oldDrawing = memo("3", "old drawing", "", now.get(Calendar.YEAR) - 1, now.get(Calendar.MONTH), 1);
        long newNote = memo("1", "new note", "", now.get(Calendar.YEAR), now.get(Calendar.MONTH), 1);

        DeleteNote delete = Robolectric.buildActivity(DeleteNote.class).setup().get();
        click(delete.findViewById(R.id.btn_ok));
        assertEquals(0, ShadowDialog.getShownDialogs().size()); // "don't delete" is chosen
        Spinner age = delete.findViewById(R.id.delete_time);
        assertEquals(5, age.getCount());
        // The previous OK click was moments ago, so the history is reset or the next OK could be
        // dropped as too fast.
        forgetClicks();
        age.setSelection(1);
        // Lets queued main-looper work, such as the spinner's selection callback, run before OK is
        // clicked.
        idle(0);
        click(delete.findViewById(R.id.btn_ok));
        // No kind is checked yet, so OK shows the type error instead of a confirmation.
        assertEquals(delete.getString(R.string.delete_type_error), message());

        click(delete.findViewById(R.id.check_note));
        click(delete.findViewById(R.id.btn_ok));
        // Cutoff for age choice 1: today moved back three months, then set to the 1st; for
        // example, month 5 day 20 becomes month 2 day 1.
        now.add(Calendar.MONTH, -3);
        now.set(Calendar.DATE, 1);
        assertEquals(delete.getString(R.string.delete_note_confirm, Common._calendar2yyyy_MM_dd(now),
                delete.getString(R.string.button_note2)), message());
        clickOk();
        // The toast starts with the deleted count, 1.
        assertEquals("1" + delete.getString(R.string.delete_success_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(delete.isFinishing());
        // Only the old note goes: the old drawing is type "3", whose box was left unchecked, and
        // the new note is newer than the cutoff.
        assertEquals(List.of(0, 1, 1), List.of(MemoryDbAdapter.selectMemory(oldNote).getCount(),
                MemoryDbAdapter.selectMemory(oldDrawing).getCount(), MemoryDbAdapter.selectMemory(newNote).getCount()));
        // The chosen age index is kept, so the spinner can start from it next time.
        assertEquals(1, Common.getIntPreference(delete, DeleteNote.KEY_DELETE_TIME, 0));
    }

    @Test
    public void helpShowsItsTextsAndPictures() {
        // Three pairs: a text, a picture, then a second text.
        ArrayList<Integer> data = new ArrayList<>(List.of(0, R.string.main_help, 1, R.drawable.help_main1,
                0, R.string.private_police));
        Help help = Robolectric.buildActivity(Help.class, new Intent().putIntegerArrayListExtra("HELP_DATA", data))
                .setup().get();
        TextView first = help.findViewById(R.id.txt_help);
        // The text is rendered as HTML, so the view's plain text equals the string after its tags
        // are parsed.
        assertEquals(Html.fromHtml(help.getString(R.string.main_help)).toString(), first.getText().toString());
        // A second text entry in the data makes txt_help1 visible.
        assertEquals(View.VISIBLE, help.findViewById(R.id.txt_help1).getVisibility());
        ImageView picture = help.findViewById(R.id.img0);
        assertEquals(View.VISIBLE, picture.getVisibility());
        // The drawable resource is loaded as a bitmap.
        assertTrue(picture.getDrawable() instanceof BitmapDrawable);
        click(help.findViewById(R.id.button_return));
        assertEquals(Activity.RESULT_OK, shadowOf(help).getResultCode());
        assertTrue(help.isFinishing());
    }
}

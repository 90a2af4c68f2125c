/*
 * Robolectric tests of the note editor InputNote on the real database code. They cover adding a
 * note from the main screen, album and camera pictures, sharing, deleting, error messages, missing
 * permissions and the date-time dialog. Notes are opened with the intents MainActivity sends:
 * OPERATOR ADD with year, month and day, or UPDATE with ROW_ID. Tests act on the editor's views,
 * check toasts and dialogs, and read the memory table and its block rows back through
 * MemoryDbAdapter. After each test the database is closed and FileProvider's static root cache is
 * cleared.
 */
package com.gallabex.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.gallabex.AppTesting;
import com.gallabex.R;
import com.gallabex.display.Common;
import com.gallabex.display.DateTimePickDialogUtil;
import com.gallabex.display.InputNote;
import com.gallabex.display.MainActivity;
import com.gallabex.display.MemoryDbAdapter;
import com.gallabex.xrichtext.DataImageView;
import com.gallabex.xrichtext.EditData;
import com.gallabex.xrichtext.RichTextEdit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/** InputNote as MainActivity starts it, on the database the app opens (MemoryDbAdapter / Common.openDB). */
@RunWith(RobolectricTestRunner.class)
public class InputNoteTest {
	/**
	 * Set in setUp before each test.
	 */
	private Application app;

	/** The album's MediaStore: the picked row's _data column is the picture's file. */
	public static class FakeMedia extends ContentProvider {
		/**
		 * Picture path a test sets before the album pick; query returns it as its only row.
		 */
		static String path;
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
			// addRow gives one value, so the cursor matches a one-column projection such as _data.
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(new Object[] { path });
			return c;
		}
		@Override public String getType(Uri uri) { return "image/png"; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Storage and camera are granted by default; the permission test denies some of them
		// again.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
	}

	@After
	public void tearDown() throws Exception {
		AppTesting.closeDb();
		// FileProvider caches its roots (this test's folders) in a static map that outlives the test
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	// ---- how MainActivity opens the editor ----

	/** MainActivity's Intent after AddMenu's "note". */
	public static Intent addIntent(int y, int m, int d) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), InputNote.class);
		i.putExtra("OPERATOR", "ADD");
		// Month is zero-based: addIntent(2024, 0, 5) opens a note that shows "2024-01-05", as the
		// camera test checks.
		i.putExtra("YEAR", y);
		i.putExtra("MONTH", m);
		i.putExtra("DAY", d);
		return i;
	}

	private static Intent updateIntent(long rowId) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), InputNote.class);
		i.putExtra("OPERATOR", "UPDATE");
		i.putExtra("ROW_ID", Long.valueOf(rowId));   // MainActivity puts a boxed Long
		return i;
	}

	private static InputNote open(Intent i) {
		return Robolectric.buildActivity(InputNote.class, i).setup().get();
	}

	private static void click(View v) {
		// Unlike AppTesting.click alone, a false return fails the test at once.
		assertTrue(AppTesting.click(v));
	}

	private static void clickDialog(int which) {
		// which is a DialogInterface button constant, such as BUTTON_POSITIVE or BUTTON_NEGATIVE.
		click(((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which));
	}

	/** Sets the date-time dialog's pickers (month zero-based). */
	private static void pick(int y, int m, int d, int hour, int minute) {
		AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((DatePicker) dlg.findViewById(R.id.datepicker)).updateDate(y, m, d);
		((TimePicker) dlg.findViewById(R.id.timepicker)).setHour(hour);
		((TimePicker) dlg.findViewById(R.id.timepicker)).setMinute(minute);
	}

	private static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static RichTextEdit editor(Activity a) {
		return (RichTextEdit) a.findViewById(R.id.et_content);
	}

	private static EditText text(Activity a, int id) {
		return (EditText) a.findViewById(id);
	}

	private static File png(File f) throws Exception {
		// A 40 by 20 bitmap in one color, so any pixel read later, such as getPixel(5, 5), gives
		// that color back.
		Bitmap b = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff00aa00);
		try (OutputStream out = new FileOutputStream(f)) {
			// PNG is lossless, so the color survives decoding.
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/** Rows of mem_blob for a memory: "type:text:path". */
	private static List<String> blocks(long rowId) {
		List<String> l = new ArrayList<>();
		Cursor c = MemoryDbAdapter.selectMemoryContent(rowId);
		while (c.moveToNext()) {
			// Column 5 is the block type, 9 its text and 10 its picture path; for example, "0:ab:"
			// is a text block and "1::" followed by a path is a picture.
			l.add(c.getInt(5) + ":" + c.getString(9) + ":" + c.getString(10));
		}
		c.close();
		return l;
	}

	private static long onlyRowId() {
		// Queries the open connection directly and fails unless exactly one memory row exists.
		Cursor c = MemoryDbAdapter.mDb.rawQuery("SELECT _id FROM memory", null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		long id = c.getLong(0);
		c.close();
		return id;
	}

	private static String[] row(long id, String... cols) {
		Cursor c = MemoryDbAdapter.selectMemory(id);
		String[] r = new String[cols.length];
		for (int i = 0; i < cols.length; i++) {
			// Columns are looked up by name, so the order of cols sets the order of the result.
			r[i] = c.getString(c.getColumnIndex(cols[i]));
		}
		c.close();
		return r;
	}

	// ---- jobs ----

	@Test
	public void noteWrittenFromTheMainScreenShowsInItsListAndReopensFromIt() throws Exception {
		Common.setIntPreference(app, MainActivity.FIRSTSET, 1);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class))
				.setup().get();
		click(main.findViewById(R.id.button_add));
		ShadowActivity.IntentForResult menu = shadowOf(main).getNextStartedActivityForResult();
		// Answers the add menu with "2", which makes MainActivity start InputNote for a new note.
		shadowOf(main).receiveResult(menu.intent, Activity.RESULT_OK, new Intent().putExtra("result", "2"));
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		InputNote a = open(started.intent);
		Calendar today = Calendar.getInstance();
		Button date = (Button) a.findViewById(R.id.date_txt);
		// A new note starts with today's date and no delete button.
		assertTrue(date.getText().toString().startsWith(Common._calendar2yyyy_MM_dd(today)));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.button_delete).getVisibility());

		// The surrounding spaces are dropped on save: the row stores "Trip".
		text(a, R.id.title_txt).setText("  Trip ");
		text(a, R.id.locat_txt).setText("Park");
		click(date);
		pick(today.get(Calendar.YEAR), today.get(Calendar.MONTH), 1, 9, 30);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// _getFirstDay gives the 1st of today's month in the stored date format, matching the day
		// picked above.
		String day1 = Common._getFirstDay(today);
		assertTrue(date.getText().toString().endsWith(" 09:30"));

		// a picture from the album, at the cursor of "ab|cd": two text blocks around it
		EditText first = editor(a).lastFocusEdit;
		first.setText("ab cd");
		// Cursor after "ab", so the picture goes between "ab" and " cd".
		first.setSelection(2);
		FakeMedia.path = png(new File(app.getCacheDir(), "album.png")).getPath();
		Robolectric.setupContentProvider(FakeMedia.class, "media");
		click(a.findViewById(R.id.button_albam));
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
		// Request code 11 with a Uri whose authority "none" has no registered provider.
		shadowOf(a).callOnActivityResult(11, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://none/7")));
		assertEquals(1, editor(a).getChildCount()); // a provider that gives no cursor adds no picture
		// Now the real pick, whose Uri falls under the registered "media" authority.
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		// Child 1 is the picture between the text blocks at 0 and 2.
		DataImageView img = (DataImageView) editor(a).getChildAt(1).findViewById(R.id.edit_imageView);
		assertEquals(FakeMedia.path, img.getAbsolutePath());
		assertNotNull(img.getBitmap());

		click(a.findViewById(R.id.button_write));
		assertEquals("1 memo saved", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		long id = onlyRowId();
		// The content column holds "ab  ", not both text blocks; after the first block is emptied
		// below it becomes "cd  ".
		assertEquals("[1, Trip, Park, " + day1 + ", 09:30, ab  ]",
				Arrays.toString(row(id, "memory_type", "title", "local", "data1", "time1", "content")));
		// Blocks in order: text "ab", a type 1 picture with its path, then text "cd" with the
		// space after the cursor gone.
		assertEquals("[0:ab:, 1::" + FakeMedia.path + ", 0:cd:]", blocks(id).toString());

		// back on the main screen, the notes tab lists it for this month, with its picture
		shadowOf(main).receiveResult(started.intent, shadowOf(a).getResultCode(), null);
		ListView list = main.mLVList[1];
		assertEquals(1, list.getAdapter().getCount());
		// getView builds the row as the list would show it.
		View rowView = list.getAdapter().getView(0, null, list);
		assertEquals("Trip", ((TextView) rowView.findViewById(R.id.text_title)).getText().toString());
		assertEquals("ab  ", ((TextView) rowView.findViewById(R.id.text_content)).getText().toString());
		assertEquals(View.VISIBLE, rowView.findViewById(R.id.image_view).getVisibility());

		// tapped in the list, it reopens; changed and saved, the list follows
		AppTesting.forgetClicks();
		// Clicks were reset first, since the save click just before could make this one count as
		// too fast.
		list.performItemClick(rowView, 0, list.getAdapter().getItemId(0));
		started = shadowOf(main).getNextStartedActivityForResult();
		a = open(started.intent);
		// Opened from the list, the editor is in update mode, so delete shows.
		assertEquals(View.VISIBLE, a.findViewById(R.id.button_delete).getVisibility());
		assertEquals("Park", text(a, R.id.locat_txt).getText().toString());
		assertTrue(((Button) a.findViewById(R.id.date_txt)).getText().toString().endsWith(" 09:30"));
		RichTextEdit ed = editor(a);
		// The three saved blocks come back as three children.
		assertEquals(3, ed.getChildCount());
		img = (DataImageView) ed.getChildAt(1).findViewById(R.id.edit_imageView);
		assertEquals(FakeMedia.path, img.getAbsolutePath());
		assertNotNull(img.getDrawable());
		text(a, R.id.title_txt).setText("Trip 2");
		((EditText) ed.getChildAt(0).findViewById(R.id.edit_text)).setText("");
		click(a.findViewById(R.id.button_write));
		assertEquals("1 memo updated", ShadowToast.getTextOfLatestToast());
		assertEquals(id, onlyRowId());
		assertEquals("[Trip 2, cd  ]", Arrays.toString(row(id, "title", "content")));
		// The emptied first block is kept as an empty text block, and the same row is updated
		// rather than a second one added.
		assertEquals("[0::, 1::" + FakeMedia.path + ", 0:cd:]", blocks(id).toString());
		shadowOf(main).receiveResult(started.intent, shadowOf(a).getResultCode(), null);
		rowView = main.mLVList[1].getAdapter().getView(0, null, list);
		assertEquals("Trip 2", ((TextView) rowView.findViewById(R.id.text_title)).getText().toString());
	}

	@Test
	public void cameraPictureIsSavedAndShownWhenTheNoteIsReopened() throws Exception {
		// The controller is kept so the activity can be recreated later.
		ActivityController<InputNote> screen = Robolectric.buildActivity(InputNote.class, addIntent(2024, 0, 5)).setup();
		InputNote a = screen.get();
		text(a, R.id.title_txt).setText("Photo");
		click(a.findViewById(R.id.button_camera));
		ShadowActivity.IntentForResult cam = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.getAction());
		// EXTRA_OUTPUT is the FileProvider Uri the camera writes to.
		Uri out = cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// the camera writes its picture to the file that the FileProvider Uri names
		File shot = new File(app.getExternalFilesDir(null), out.getLastPathSegment());
		// That Uri maps back to a file in the external files folder named by its last path
		// segment.
		assertEquals(out, Common.getPhotoUri(app, shot.getPath()));
		String photo = png(shot).getPath();
		a = screen.recreate().get(); // the note was let go while the camera was in front
		// Request code 10 with no data: the picture must be found from the file chosen before the
		// recreate.
		shadowOf(a).callOnActivityResult(10, Activity.RESULT_OK, null);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The editor asks the media scanner to index the new file.
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, sent.get(sent.size() - 1).getAction());
		assertEquals(photo, sent.get(sent.size() - 1).getData().getPath());
		click(a.findViewById(R.id.button_write));
		long id = onlyRowId();
		// A camera picture gets an empty text block before it and after it.
		assertEquals("[0::, 1::" + photo + ", 0::]", blocks(id).toString());

		a = open(updateIntent(id));
		// Month 0 given to addIntent shows as January.
		assertTrue(((Button) a.findViewById(R.id.date_txt)).getText().toString().startsWith("2024-01-05"));
		DataImageView img = (DataImageView) editor(a).getChildAt(1).findViewById(R.id.edit_imageView);
		assertEquals(photo, img.getAbsolutePath());
		assertEquals(0xff00aa00, img.getBitmap().getPixel(5, 5));   // the photo, not the no_pic stand-in
	}

	@Test
	public void deleteAsksThenRemovesTheNoteAndItsBlocks() {
		// The database is opened here because the row is created directly, not through the editor.
		Common.openDB();
		List<EditData> content = new ArrayList<>();
		// One text block of type 0 with the text "gone".
		content.add(new EditData(0, "gone", "", null));
		MemoryDbAdapter.createMemory("1", "T", "gone  ", content, "", "20240301", "", "10:00",
				"", "", "", 0, 0, null, null);
		long id = onlyRowId();
		InputNote a = open(updateIntent(id));
		click(a.findViewById(R.id.button_delete));
		assertEquals("Delete this memo?", dialogMessage());
		// The negative answer keeps the note and the screen.
		clickDialog(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(a.isFinishing());
		click(a.findViewById(R.id.button_delete));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("1 memo deleted", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		Cursor c = MemoryDbAdapter.selectMemory(id);
		// The deleted id gives a cursor that is already past its end.
		assertTrue(c.isAfterLast());
		c.close();
		assertTrue(blocks(id).isEmpty());
	}

	@Test
	public void shareSendsThePictureOfTheNoteAndTheNextSaveUpdatesIt() throws Exception {
		InputNote a = open(addIntent(2024, 6, 1));
		editor(a).lastFocusEdit.setText("to share");
		// Share saves the note first, then sends it as a PNG through a chooser without closing the
		// editor.
		click(a.findViewById(R.id.button_share));
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertFalse(a.isFinishing());
		long id = onlyRowId();
		List<String> saved = blocks(id);
		assertEquals("0:to share:", saved.get(0));
		// The second block, of type 2, holds the shared picture's path.
		String pic = saved.get(1).substring("2::".length());
		assertEquals(stream, Common.getPhotoUri(app, pic));
		Bitmap shot = BitmapFactory.decodeFile(pic);
		// The picture is as wide as the editor.
		assertEquals(editor(a).mWidth, shot.getWidth());
		// the mic hidden for the picture is back
		assertEquals(View.VISIBLE, editor(a).getChildAt(0).findViewById(R.id.image_mic).getVisibility());

		editor(a).lastFocusEdit.setText("shared");
		click(a.findViewById(R.id.button_write));
		assertEquals("1 memo updated", ShadowToast.getTextOfLatestToast());
		assertEquals(id, onlyRowId());
		// The next save updates the same row, keeping the type 2 picture block after the edited
		// text.
		assertEquals("[0:shared:, 2::" + pic + "]", blocks(id).toString());
	}

	@Test
	public void emptyNoteAndVanishedRowsShowTheirMessages() {
		InputNote a = open(addIntent(2024, 1, 1));
		// A title of blanks plus no text counts as empty, and no row is written.
		text(a, R.id.title_txt).setText("   ");
		editor(a).lastFocusEdit.setText("");
		click(a.findViewById(R.id.button_write));
		assertEquals("Input error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals("The content is empty.", dialogMessage());
		assertFalse(a.isFinishing());
		Cursor c = MemoryDbAdapter.mDb.rawQuery("SELECT _id FROM memory", null);
		assertEquals(0, c.getCount());
		c.close();

		// Row 99 does not exist.
		a = open(updateIntent(99));
		assertEquals("The memo database could not be opened.", dialogMessage());

		MemoryDbAdapter.createMemory("1", "T", "", new ArrayList<EditData>(), "", "20240301", "", "10:00",
				"", "", "", 0, 0, null, null);
		long id = onlyRowId();
		a = open(updateIntent(id));
		// The row vanishes after the editor loaded it, so saving has nothing to update.
		MemoryDbAdapter.deleteMemory(id, null);
		click(a.findViewById(R.id.button_write));
		assertEquals("The memo could not be updated.", dialogMessage());
		assertFalse(a.isFinishing());

		Robolectric.buildActivity(InputNote.class).setup().destroy(); // started without extras, it closes
	}

	@Test
	public void aPictureWithNoOtherBlocksIsStoredAsTheOnlyOne() throws Exception {
		Common.openDB();
		// A bitmap with a null block list is stored as a single type 2 block.
		Bitmap picture = BitmapFactory.decodeFile(png(new File(app.getCacheDir(), "p.png")).getPath());
		MemoryDbAdapter.createMemory("3", "T", "", null, "", "20240301", "", "10:00", "", "", "", 0, 0,
				picture, null);
		long id = onlyRowId();
		List<String> saved = blocks(id);
		assertEquals(1, saved.size());
		assertTrue(saved.get(0).startsWith("2::"));
		MemoryDbAdapter.updateMemory(id, "3", "T", "", null, "", "20240301", "", "10:00", "", "", "", 0, 0,
				saved.get(0).substring(3), null, null);
		assertEquals(saved, blocks(id));
	}

	@Test
	public void withoutPermissionsSaveAndCameraAskForThem() {
		// Storage and camera are denied here, while the other grants from setUp remain.
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		InputNote a = open(addIntent(2024, 1, 1));
		text(a, R.id.title_txt).setText("T");
		click(a.findViewById(R.id.button_write));
		assertEquals("Storage permission is needed to save pictures.", dialogMessage());
		// Save stops before the database is opened, so mDb stays null.
		assertNull(MemoryDbAdapter.mDb);
		click(a.findViewById(R.id.button_camera));
		assertEquals("Camera permission is needed to take pictures.", dialogMessage());
		// No camera intent starts while the permission is missing.
		assertNull(shadowOf(a).getNextStartedActivity());
		// OK on the camera note requests only the camera permission.
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("[" + Manifest.permission.CAMERA + "]",
				Arrays.toString(shadowOf(a).getLastRequestedPermission().requestedPermissions));
	}

	@Test
	public void dateTimeDialogSetsTheCalendarItIsGivenAndTheButton() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		Calendar cal = Calendar.getInstance();
		// Month 11 is December: 31 December 2023, 23:45.
		cal.set(2023, 11, 31, 23, 45);
		Button b = new Button(a);
		new DateTimePickDialogUtil(a, cal).dateTimePickDialog(b);
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		DatePicker dp = (DatePicker) d.findViewById(R.id.datepicker);
		TimePicker tp = (TimePicker) d.findViewById(R.id.timepicker);
		// DatePicker months are zero-based too, so December reads as 11.
		assertEquals("2023-11-31 23:45", dp.getYear() + "-" + dp.getMonth() + "-" + dp.getDayOfMonth() + " "
				+ tp.getHour() + ":" + tp.getMinute());
		pick(2024, 1, 29, 7, 5);
		// Cancel leaves both the calendar and the button unchanged.
		clickDialog(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("20231231 23:45", Common._calendar2yyyyMMdd(cal) + " " + Common._2hh_mm(cal));
		assertEquals("", b.getText().toString());

		new DateTimePickDialogUtil(a, cal).dateTimePickDialog(b);
		pick(2024, 1, 29, 7, 5);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("20240229 07:05", Common._calendar2yyyyMMdd(cal) + " " + Common._2hh_mm(cal));
		// OK writes the picked values into the same Calendar and labels the button as date,
		// weekday and time; 29 February is valid since 2024 is a leap year.
		assertEquals("2024-02-29 Thu 07:05", b.getText().toString());
	}
}

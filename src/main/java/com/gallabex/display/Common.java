/*
 * Keeps the date strings the database stores ("yyyyMMdd" dates, "HH:mm" times) and Calendars
 * convertible both ways, reads and writes the default shared preferences, and builds alert dialogs
 * that are widened after they are shown. Voice input goes either to the app's own screen or to
 * Android's recognizer, chosen by a stored preference, and getText reads the answer back the
 * matching way. Several helpers read the static mCtx, so it must be set before they run.
 * lastClickTime, savedVolume and mTts carry state between calls: one debounce window is shared by
 * every button, and volume and speech are restored or stopped only after a matching earlier call.
 */
package com.gallabex.display;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.gallabex.R;
import com.gallabex.iflytek.IFlyTts;
import com.gallabex.iflytek.voiceInput;
import com.gallabex.setting.SettingsActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Static helpers shared by the screens and the alarm path: dates, preferences, dialogs, files and voice.
 */
public class Common {
	/** The application context, set once when the process starts (MemoApplication). */
	public static Context mCtx;
	/** Lead minutes of each remind type (R.array.remind_minuts), indexed like R.array.remind_text. */
	public static int[] remindMinutes;

	/**
	 * Authority passed to FileProvider for content Uris; it must match a provider declared for
	 * this app, or getUriForFile throws.
	 */
	private static final String AUTHORITY = "com.gallabex.fileprovider";
	/**
	 * Width of the debounce window in milliseconds.
	 */
	private static final int FAST_CLICK_MS = 300;
	/**
	 * Time of the last click isFastClick accepted, shared by every caller.
	 */
	private static long lastClickTime = 0;
	/**
	 * Music-stream volume kept by saveVolume; -1 means nothing is kept.
	 */
	private static int savedVolume = -1;
	/**
	 * Last Tts handed to voiceTime(Context, Tts, int), kept so stopSpeech can stop it later.
	 */
	private static Tts mTts = null;

	/* ---------------- dates ---------------- */

	private static String format(String pattern, Calendar c) {
		// Locale.US keeps the digits ASCII whatever the device language, and copying the
		// calendar's zone makes the text match the calendar's own fields rather than the default
		// zone.
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		f.setTimeZone(c.getTimeZone());
		return f.format(c.getTime());
	}

	/** Parses "yyyyMMdd" and "HH:mm" leniently ("19000000" is a reminder with no date); never null. */
	public static Calendar _2Calendar(String yyyyMMdd, String hh_mm) {
		// Starts from the current time, so a date that fails to parse leaves today's date, and a
		// bad time leaves the current hour or minute.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		try {
			// The month in the string counts from 1 and Calendar.MONTH from 0, so a month field of
			// "03" becomes 2; a string shorter than 8 characters throws and is caught below.
			c.set(Integer.parseInt(yyyyMMdd.substring(0, 4)), Integer.parseInt(yyyyMMdd.substring(4, 6)) - 1,
					Integer.parseInt(yyyyMMdd.substring(6, 8)));
			// A time with no ':' gives one part, so t[1] throws after the hour is set; the hour
			// then stays and the minute keeps its current value.
			String[] t = hh_mm.split(":");
			c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(t[0].trim()));
			c.set(Calendar.MINUTE, Integer.parseInt(t[1].trim()));
		} catch (RuntimeException e) {
			// a missing or broken value keeps what was parsed so far
		}
		// Makes the calendar compute its time now, so lenient overflow (day 0, month 13) is
		// already rolled over when callers read fields.
		c.getTimeInMillis();
		return c;
	}

	public static String _calendar2yyyyMMdd(Calendar c) {
		return format("yyyyMMdd", c);
	}

	public static String _2hh_mm(Calendar c) {
		return format("HH:mm", c);
	}

	public static String _calendar2yyyyMMdd_HHmmss_SSS() {
		return format("yyyyMMdd_HHmmss_SSS", Calendar.getInstance());
	}

	/**
	 * The created key is the date followed by the time, e.g. "yyyyMMdd" + "HH:mm" gives 13
	 * characters.
	 */
	public static String _getCreated(String date1, String time1) {
		return date1 + time1;
	}

	public static String _getFirstDay(Calendar c) {
		return format("yyyyMM", c) + "01";
	}

	public static String _getLastDay(Calendar c) {
		// getActualMaximum gives the real month length, so February ends in 29 in a leap year and
		// 28 otherwise.
		return format("yyyyMM", c) + String.format(Locale.US, "%02d", c.getActualMaximum(Calendar.DAY_OF_MONTH));
	}

	public static String _getYearFirstDay(Calendar c) {
		return format("yyyy", c) + "0101";
	}

	public static String _getYearLastDay(Calendar c) {
		return format("yyyy", c) + "1231";
	}

	public static String _2MM_dd(String yyyyMMdd) {
		// Needs at least 8 characters; a shorter string throws StringIndexOutOfBoundsException.
		return yyyyMMdd.substring(4, 6) + "-" + yyyyMMdd.substring(6, 8);
	}

	public static String _calendar2yyyy(Calendar c) {
		return format("yyyy", c);
	}

	public static String _calendar2yyyy_MM(Calendar c) {
		return format("yyyy-MM", c);
	}

	public static String _calendar2yyyy_MM_dd(Calendar c) {
		return format("yyyy-MM-dd", c);
	}

	public static String _calendar2yyyy_MM_dd_WW_HH_mm(Calendar c) {
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so the index is 0..6 and R.array.week_day needs
		// seven entries starting with Sunday.
		String week = mCtx.getResources().getStringArray(R.array.week_day)[c.get(Calendar.DAY_OF_WEEK) - 1];
		return format("yyyy-MM-dd", c) + " " + week + " " + format("HH:mm", c);
	}

	/* ---------------- preferences ---------------- */

	public static int getIntPreference(Context context, String key, int def) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, def);
	}

	public static void setIntPreference(Context context, String key, int value) {
		// apply() writes to disk in the background; the in-memory value is visible to the next get
		// at once.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
	}

	public static boolean getBooleanPreference(Context context, String key, boolean def) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, def);
	}

	public static void setBooleanPreference(Context context, String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
	}

	/* ---------------- ui ---------------- */

	/** True when called again within a short time of the last accepted click. */
	public static boolean isFastClick() {
		long now = System.currentTimeMillis();
		// A rejected tap doesn't move lastClickTime, so the window counts from the last accepted
		// click: accepted at 0 ms, rejected at 200, accepted at 350.
		if (now - lastClickTime < FAST_CLICK_MS) {
			return true;
		}
		lastClickTime = now;
		return false;
	}

	public static int dip2px(float dp) {
		// Adding 0.5 before truncating rounds to the nearest pixel: at density 2.0, 10.3 dp gives
		// 21 px.
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
	}

	public static float px2dip(float px) {
		return px / Resources.getSystem().getDisplayMetrics().density;
	}

	public static void showTip(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void showTipLong(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	public static void showDialog(Context context, String title, String msg) {
		// One confirm button with no click or dismiss listener.
		showDialog(context, title, msg, context.getString(R.string.confirm_name), null, null, null);
	}

	/** One listener serves both buttons; the negative button shows only when its text is given. */
	public static void showDialog(Context context, String title, String msg, String posText, String negText,
			DialogInterface.OnClickListener listener, DialogInterface.OnDismissListener dismissListener) {
		// The same listener gets both buttons, so it has to check the button code itself.
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setPositiveButton(posText, listener).setOnDismissListener(dismissListener);
		if (negText != null) {
			builder.setNegativeButton(negText, listener);
		}
		AlertDialog dialog = builder.show();
		// Resizes the window only once the dialog has been shown.
		setDialog(context, dialog.getWindow(), "");
	}

	public static void showFinishActivityDialog(final Activity activity, String title, String msg) {
		showDialog(activity, title, msg, activity.getString(R.string.confirm_name), null, null,
				new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Runs on any dismiss, the back key included, so the activity closes
						// however the dialog goes.
						activity.finish();
					}
				});
	}

	/** Asks, then deletes the memory and its picture; a tip on success, an error dialog otherwise. */
	public static void deleteDialog(final Activity activity, int titleId, int msgId, int posBtnId, int negBtnId,
			final int errTitleId, final int errMsgId, final int okMsgId, final String bmpPath, final long rowId,
			final boolean finishOnSuccess) {
		showDialog(activity, activity.getString(titleId), activity.getString(msgId), activity.getString(posBtnId),
				activity.getString(negBtnId), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The negative button reaches this listener too and is ignored.
						if (which != DialogInterface.BUTTON_POSITIVE) {
							return;
						}
						// deleteMemory gives the number of rows removed; the tip puts that count
						// in front of the success text.
						int n = MemoryDbAdapter.deleteMemory(rowId, bmpPath);
						if (n >= 1) {
							showTip(activity, n + activity.getString(okMsgId));
							if (finishOnSuccess) {
								activity.setResult(Activity.RESULT_OK);
								activity.finish();
							}
						} else {
							showDialog(activity, activity.getString(errTitleId), activity.getString(errMsgId));
						}
					}
				}, null);
	}

	/** Styles a shown dialog's window: its width follows the screen. */
	public static void setDialog(Context context, Window window, String text) {
		int width = Resources.getSystem().getDisplayMetrics().widthPixels;
		// 90% of the screen width with the height wrapped, e.g. 1080 px gives 972 px.
		window.setLayout(width * 9 / 10, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/** The date picker shows spinners only, without the calendar view. */
	public static void setNumberPicker(DatePicker datePicker) {
		datePicker.setCalendarViewShown(false);
		datePicker.setSpinnersShown(true);
	}

	public static void hideSoftKeyboard(Activity activity) {
		// With nothing focused the decor view still supplies a window token.
		View view = activity.getCurrentFocus();
		if (view == null) {
			view = activity.getWindow().getDecorView();
		}
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/** Phones are held upright; large screens lie on their side. */
	public static void setLandOrPort(Activity activity) {
		// The mask keeps only the size bits, so both LARGE and XLARGE screens get landscape.
		int size = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		activity.setRequestedOrientation(size >= Configuration.SCREENLAYOUT_SIZE_LARGE
				? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/** Puts dictated text at the cursor, replacing the selection. */
	public static void editText(EditText editText, String text) {
		if (text == null || text.isEmpty()) {
			return;
		}
		// The selection is -1 when the field has no cursor, so it is clamped to 0; min and max
		// also cope with a selection made backwards, e.g. 5..2 replaces 2..5.
		int start = Math.max(editText.getSelectionStart(), 0);
		int end = Math.max(editText.getSelectionEnd(), 0);
		editText.getText().replace(Math.min(start, end), Math.max(start, end), text);
	}

	/* ---------------- permissions and camera ---------------- */

	public static boolean checkSDCardPermission(Activity activity) {
		int state = PermissionGrant.isPermissionSDCard(activity);
		// 0 means granted; any other state goes on to the dialog, which asks only for
		// permissions[0].
		if (state == 0) {
			return true;
		}
		getPermissionDialog(activity, activity.getString(R.string.sd_card_error),
				new String[] { PermissionGrant.permissions[0] }, state);
		return false;
	}

	/** state -1: explain and ask again; 1 ("don't ask again"): offer the app's settings. */
	public static void getPermissionDialog(final Activity activity, String msg, final String[] perms,
			final int state) {
		showDialog(activity, activity.getString(R.string.set_permission), msg,
				activity.getString(state == 1 ? R.string.button_setting : R.string.confirm_name),
				activity.getString(R.string.cancel_name), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which != DialogInterface.BUTTON_POSITIVE) {
							return;
						}
						if (state == 1) {
							// Opens this app's own page in the system settings, where the
							// permission can be turned back on.
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
							activity.startActivity(intent);
						} else {
							PermissionGrant.requestPermission(activity, perms);
						}
					}
				}, null);
	}

	public static String getPhotoPath() {
		// A timestamp down to milliseconds makes each name new unless two are made in the same
		// millisecond; the file goes in getDbDir.
		return getDbDir() + File.separator + "IMG_" + _calendar2yyyyMMdd_HHmmss_SSS() + ".jpg";
	}

	public static Uri getPhotoUri(Context context, String path) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return FileProvider.getUriForFile(context, AUTHORITY, new File(path));
		}
		return Uri.fromFile(new File(path));
	}

	/* ---------------- voice ---------------- */

	/** 0 iFlytek cloud, 1 iFlytek local, 2 the Android system. */
	public static int iFlytec(Context context) {
		// The preference is kept as a string; a non-numeric value makes parseInt throw
		// NumberFormatException.
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context)
				.getString(SettingsActivity.KEY_VOICE_SYSTEM, SettingsActivity.DEFAULT_VOICE_SYSTEM));
	}

	/** "google" is Android's TextToSpeech; any other value names an iFlytek voicer. */
	public static String voicer(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString(SettingsActivity.KEY_VOICER_CLOUD, SettingsActivity.DEFAULT_VOICER);
	}

	public static void voiceInput(Activity activity, int requestCode) {
		Intent intent;
		// Any value but 2 uses the app's own voiceInput screen, whose result getText reads with
		// code 0.
		if (iFlytec(activity) != 2) {
			intent = new Intent(activity, voiceInput.class);
		} else {
			intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT, activity.getString(R.string.iat_title));
		}
		try {
			// A device with no recognizer throws ActivityNotFoundException, which becomes a long
			// tip instead of a crash.
			activity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			showTipLong(activity, activity.getString(R.string.no_voice_device));
		}
	}

	/** code 0: the app's own screen ("TEXT"); otherwise Android's recognizer, or "TEXT" when it has none. */
	public static String getText(Intent data, int code) {
		if (code != 0) {
			// The recognizer returns its guesses best first, so the first one is used.
			ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if (results != null && !results.isEmpty()) {
				return results.get(0);
			}
		}
		// Also the fallback when the results list is missing or empty.
		return data.getStringExtra(Constant.TEXT);
	}

	private static String timeText(Context context) {
		Calendar c = Calendar.getInstance();
		return context.getString(R.string.lbl_voice_time, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
	}

	public static void voiceTime(Activity activity, IFlyTts iflyTts, int level) {
		// This IFlyTts overload doesn't store anything in mTts, so stopSpeech has no effect on it.
		iflyTts.toSpeech(activity, timeText(activity), level);
	}

	public static void voiceTime(Context context, Tts tts, int level) {
		mTts = tts;
		tts.toSpeech(timeText(context), level);
	}

	public static void stopSpeech(Context context) {
		if (mTts != null) {
			// Cleared after stopping, so a second call does nothing until voiceTime stores another
			// Tts.
			mTts.stopSpeech();
			mTts = null;
		}
	}

	public static void saveVolume() {
		AudioManager am = (AudioManager) mCtx.getSystemService(Context.AUDIO_SERVICE);
		// Only the music stream is saved, and each call overwrites the last value kept.
		savedVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	public static void resetSavedVolume() {
		// Restores at most once per save and then marks nothing kept, so repeated calls don't
		// reset the volume again.
		if (savedVolume < 0) {
			return;
		}
		AudioManager am = (AudioManager) mCtx.getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
		savedVolume = -1;
	}

	/* ---------------- database, files and pictures ---------------- */

	public static void openDB() {
		try {
			// A failed open is printed and swallowed, so MemoryDbAdapter.mDb may still be null
			// afterwards.
			MemoryDbAdapter.openDB(mCtx);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** The folder of the database and the pictures (Android creates it); internal storage when there is no external one. */
	public static String getDbDir() {
		File dir = mCtx.getExternalFilesDir(null);
		// getExternalFilesDir returns null when external storage isn't available.
		return (dir != null ? dir : mCtx.getFilesDir()).getAbsolutePath();
	}

	public static void deleteFile(String path) {
		new File(path).delete();
	}

	public static void sendUpdateBroadCast(String path) {
		// Asks the media scanner to index the file so galleries can find it.
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path)));
		intent.addFlags(Constant.FLAG_RECEIVER_INCLUDE_BACKGROUND);
		mCtx.sendBroadcast(intent);
	}

	/** Decodes the picture scaled down to about reqW x reqH; a missing file gives the no_pic picture. */
	public static Bitmap loadBitmapFromFile(String path, int reqW, int reqH) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the size into outWidth and outHeight and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		if (reqW > 0 && reqH > 0) {
			// The sample doubles while the image halved again still covers the request: 4000x3000
			// asked at 1000x750 gives 2, then 4 (1000x750), and stops before 8. A zero or negative
			// request keeps 1.
			while (options.outWidth / (sample * 2) >= reqW && options.outHeight / (sample * 2) >= reqH) {
				sample *= 2;
			}
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		Bitmap bmp = BitmapFactory.decodeFile(path, options);
		// decodeFile returns null for a missing or unreadable file.
		if (bmp == null) {
			bmp = BitmapFactory.decodeResource(mCtx.getResources(), R.drawable.no_pic);
		}
		return bmp;
	}

	/** The path of the memory's saved picture (mem_blob number1 == TYPE_PIC), or null; the cursor stays open. */
	public static String loadPaintPic(Cursor content) {
		// Walks the rows from the first, leaving the cursor moved; column 5 holds the part type
		// and column 10 its path.
		for (boolean ok = content.moveToFirst(); ok; ok = content.moveToNext()) {
			if (content.getInt(5) == com.gallabex.xrichtext.EditData.TYPE_PIC) {
				return content.getString(10);
			}
		}
		return null;
	}

	/** Sends the picture that saving the memory wrote to bmpPath; null there means the save failed. */
	public static void shareImage(Activity activity, Bitmap bitmap, String bmpPath) {
		if (bmpPath == null) {
			showTip(activity, activity.getString(R.string.share_image_error));
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/png");
		intent.putExtra(Intent.EXTRA_STREAM, getPhotoUri(activity, bmpPath));
		// Lets the receiving app read the content Uri it is given.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.send_to_other)));
	}

	/** The last eleven digits of a phone number, the same for every spelling of it. */
	public static String getKey(String phone) {
		if (phone == null) {
			return "";
		}
		// Only the digits count, so spaces, dashes and '+' don't change the key; 13 digits keep
		// their last 11, and 11 or fewer are kept whole.
		String digits = phone.replaceAll("[^0-9]", "");
		return digits.length() > 11 ? digits.substring(digits.length() - 11) : digits;
	}
}

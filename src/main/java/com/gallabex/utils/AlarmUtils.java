/*
 * Formats alarm dates and times for the device locale and 12/24-hour setting, checks whether a
 * ringtone URI still points to an existing file, and builds TextClock formats with a styled am/pm
 * marker. Every skeleton goes through DateFormat.getBestDateTimePattern so the locale sets field
 * order before DateFormat.format applies it.
 */
package com.gallabex.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.widget.TextClock;

import com.gallabex.R;
import com.gallabex.provider.Remind;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

public class AlarmUtils {
	public static final String FRAG_TAG_TIME_PICKER = "time_dialog";
	
	/**
	 * The pattern argument is used as a skeleton, so the locale may reorder and punctuate its
	 * fields.
	 */
	public static String getFormattedDate(Calendar date, String pattern) {
	    String skeleton = pattern;
	    skeleton = DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton);
	    return (String)android.text.format.DateFormat.format(skeleton, date);
	}
	public static String getFormattedTime(Context context, Calendar time) {
        // 24-hour users get "Hm"; others get "hma", which adds the am/pm marker.
        String skeleton = DateFormat.is24HourFormat(context) ? "Hm" : "hma";
        String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton);
        return (String)android.text.format.DateFormat.format(pattern, time);
    }
	public static String getFormattedDateTime(Context context, Calendar datetime){
		String skeleton = DateFormat.is24HourFormat(context) ? "yyyy-MM-ddEHm" : "yyyy-MM-ddEhma";
        String pattern = DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton);
        return (String)android.text.format.DateFormat.format(pattern, datetime);
	}
	public static String getAlarmTimeText(Context context,Remind remind){
		// Fills alarm_time_title with the formatted memoryDate first and the label, or its
		// default, second.
		String timeText = AlarmUtils.getFormattedDateTime(context, remind.memoryDate);
		String labelText = remind.getLabelOrDefault(context);
    	return context.getResources().getString(R.string.alarm_time_title, timeText,labelText);
	}
	/**
	 * Null or empty input gives false. URIs containing "internal" count as present without a
	 * lookup; others must resolve to a path whose file exists.
	 */
	public static boolean isRingtoneExisted(Context context, String ringtone) {
		boolean isRingtoneExisted = false;
		if (!TextUtils.isEmpty(ringtone)) {
			if (ringtone.contains("internal")) {
				isRingtoneExisted = true;
			} else {
				String filePath = getRingtonePath(context, ringtone);
				if (!TextUtils.isEmpty(filePath)) {
					isRingtoneExisted = new File(filePath).exists();
				}

			}
		}
		return isRingtoneExisted;
	}
	/**
	 * Takes the DATA column of the first row; returns null for empty input, a null or empty
	 * cursor, or a query that throws.
	 */
	private static String getRingtonePath(Context context, String ringtone) {
		String filepath = null;
		ContentResolver resolver = context.getContentResolver();
		if (!TextUtils.isEmpty(ringtone)) {
			try {
				Cursor c = resolver.query(Uri.parse(ringtone), null, null,
						null, null);
				if (c != null) {
					if (c.moveToFirst()) {
						filepath = c.getString(c.getColumnIndex(MediaStore.MediaColumns.DATA));
					}
					c.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return filepath;
	}
	public static boolean isKitKatOrLater() {
        // Levels above JELLY_BEAN_MR2 are KitKat (API 19) and newer.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2;
    }
	/**
	 * A non-positive size drops the am/pm field; otherwise the 'a' character is made bold,
	 * condensed and amPmFontSize pixels. Example: locale pattern "h:mm a" at size 30 becomes
	 * "h:mm", hair space, "a", with the spans at position 5.
	 */
	public static CharSequence get12ModeFormat(int amPmFontSize) {
	String skeleton = "hma";
	String pattern = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton);
        // Remove the am/pm
if (amPmFontSize <= 0) {
        pattern = pattern.replaceAll("a", "").trim();
}
        // Replace spaces with "Hair Space"
pattern = pattern.replaceAll(" ", "\u200A");
        // Build a spannable so that the am/pm will be formatted
int amPmPos = pattern.indexOf('a');
        // With no 'a' left, including after the removal above, the plain pattern is returned
        // unstyled.
        CharSequence sequence = amPmPos == -1 ? pattern : null;
if (sequence == null) {
            Spannable sp = new SpannableString(pattern);
            sp.setSpan(new StyleSpan(Typeface.BOLD), amPmPos, amPmPos + 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sp.setSpan(new AbsoluteSizeSpan(amPmFontSize), amPmPos, amPmPos + 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sp.setSpan(new TypefaceSpan("sans-serif-condensed"), amPmPos, amPmPos + 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sequence = sp;
}
return sequence;
}
	public static CharSequence get24ModeFormat() {
	String skeleton = "Hm";
	return android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton);
	}
	public static void setTimeFormat(TextClock clock, int amPmFontSize) {
	    // A null clock is ignored.
	    if (clock != null) {
	        clock.setFormat12Hour(get12ModeFormat(amPmFontSize));

	        clock.setFormat24Hour(get24ModeFormat());
	    }
	}
}

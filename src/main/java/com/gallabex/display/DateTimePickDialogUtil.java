/*
 * Shows one dialog with a DatePicker and a 24-hour TimePicker, both seeded from a Calendar the
 * caller also holds. Confirm writes the choice back into that same object, so the caller reads the
 * new time from its own Calendar without any callback.
 */
package com.gallabex.display;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.gallabex.R;

import java.util.Calendar;

/**
 * Date and time dialog of the input screens (layout common_datetime). It starts at the given
 * Calendar, and on confirm it sets that very Calendar and the button's text; cancel changes
 * nothing.
 */
public class DateTimePickDialogUtil {

	private Activity activity;
	private Calendar calendar;

	public DateTimePickDialogUtil(Activity activity, Calendar calendar) {
		this.activity = activity;
		this.calendar = calendar;
	}

	public void dateTimePickDialog(final Button inputDate) {
		View dateTimeLayout = activity.getLayoutInflater().inflate(R.layout.common_datetime, null);
		final DatePicker datePicker = (DatePicker) dateTimeLayout.findViewById(R.id.datepicker);
		final TimePicker timePicker = (TimePicker) dateTimeLayout.findViewById(R.id.timepicker);

		// DatePicker and Calendar both count months from 0, so the values pass through unchanged.
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), null);
		Common.setNumberPicker(datePicker);
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.lbl_datetime)
				.setView(dateTimeLayout)
				.setPositiveButton(R.string.confirm_name, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// set(year, month, day, hour, minute) leaves the seconds and milliseconds
						// as they were.
						calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
								timePicker.getCurrentHour(), timePicker.getCurrentMinute());
						inputDate.setText(Common._calendar2yyyy_MM_dd_WW_HH_mm(calendar));
					}
				})
				.setNegativeButton(R.string.cancel_name, null)
				.show();
		// Widens the dialog to 90% of the screen once it has been shown.
		Common.setDialog(activity, dialog.getWindow(), "");
	}
}

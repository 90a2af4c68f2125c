/*
 * Edits the snooze length with a NumberPicker limited to 1..30 minutes: the value is read from
 * storage or the XML default on setup, loaded into the picker when the dialog binds, and written
 * back as a String when the dialog is confirmed.
 */
package com.gallabex.setting;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.widget.NumberPicker;

import com.gallabex.R;
import com.gallabex.display.Common;

/**
 * 贪睡时长: stored as a String of minutes, which AlarmStateManager parses.
 */
public class SnoozeLengthDialog extends DialogPreference 
{
	private static final int MIN_MINUTES = 1;
	private static final int MAX_MINUTES = 30;
	private final Context mContext;
	/**
	 * Starts at the app default so the picker has a value even before onSetInitialValue runs.
	 */
	private int mSnoozeMinutes = Integer.parseInt(SettingsActivity.DEFAULT_SNOOZE_MINUTES);
	private NumberPicker mNumberPickerView;

	public SnoozeLengthDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		this.setDialogLayoutResource(R.layout.snooze_length_picker);
	}

	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);
	    // Styled after super.showDialog, since getDialog returns null until the dialog exists.
	    final Window window = getDialog().getWindow();
	    Common.setDialog(mContext, window, "");
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		mNumberPickerView = (NumberPicker)view.findViewById(R.id.minutes_picker);
		mNumberPickerView.setMinValue(MIN_MINUTES);
		mNumberPickerView.setMaxValue(MAX_MINUTES);
		mNumberPickerView.setValue(mSnoozeMinutes);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The android:defaultValue is read as a String, matching how the value is persisted.
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if (restorePersistedValue) {
			mSnoozeMinutes = Integer.parseInt(getPersistedString(SettingsActivity.DEFAULT_SNOOZE_MINUTES));
		} else {
			// With no stored value the default is parsed and also persisted, so later reads find
			// it.
			String minutes = (String) defaultValue;
			mSnoozeMinutes = Integer.parseInt(minutes);
			persistString(minutes);
		}
	}

	/**
	 * Within this class it runs only after a confirmed change.
	 */
	public void setSummary(){
		setSummary(mContext.getString(R.string.snooze_duration, mSnoozeMinutes));
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Nothing is written on cancel.
		if(positiveResult) {
			// clearFocus commits a number still being typed into the picker.
			mNumberPickerView.clearFocus();
			mSnoozeMinutes = mNumberPickerView.getValue();
			persistString(Integer.toString(mSnoozeMinutes));
			this.setSummary();
		}
	}
}

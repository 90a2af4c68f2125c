/*
 * Provides a dialog preference for the spoken time report: a period spinner, a volume-mode
 * spinner, and start and stop hour pickers. onSetInitialValue loads the four stored values into
 * fields, onBindDialogView builds the widgets from those fields, and the widget listeners update
 * the fields while the dialog is open. onDialogClosed either writes the fields back to preferences
 * and rebuilds the summary, or reloads them so that edits made during a cancelled session are
 * dropped. The fields hold indexes into the two string arrays, so they decide both what is shown
 * and how the summary is worded.
 */
package com.gallabex.setting;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.gallabex.R;
import com.gallabex.alarms.AlarmStateManager;
import com.gallabex.display.Common;

/**
 * 语音报告是否播报
 */
public class ReportTimeDialog extends DialogPreference 
{
	public static final String KEY_VOICE = "voice_volume";
	public static final int DEFAULT_START_HOUR = 8;	//缺省开始播放时间
	public static final int DEFAULT_STOP_HOUR = 21;	//缺省停止播放时间
	public static final String STARTREPORT = "StartReport";
	public static final String STOPREPORT = "StopReport";
	public static final String KEY_PERIOD = "time_period";
	public static final int DEFAULT_VOICE_VOLUME = 2;//缺省播报方式
	public static final int DEFAULT_PERIOD = 1;	//缺省计时周期
	private final Context mContext;
	private int mStartHour = DEFAULT_START_HOUR;
	private int mStopHour = DEFAULT_STOP_HOUR;
	private int mVoiceVolume = DEFAULT_VOICE_VOLUME;
	private int mTimePeriod = DEFAULT_PERIOD;
	private Spinner mPeriodSpinner;
	private Spinner mVolumeSpinner;
	private NumberPicker mStartPickerView;
	private NumberPicker mStopPickerView;
	/**
	 * Shared by both hour pickers; the listener tells them apart by comparing the picker against
	 * mStartPickerView.
	 */
	private NumberPicker.OnValueChangeListener mOnValueChangedListener;
	private RelativeLayout mVolumeRow;
	private RelativeLayout mStartStopRow;
	private String[] mPeriodEntries;
	private String[] mVolumeEntries;

	public ReportTimeDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		this.setDialogLayoutResource(R.layout.report_time_picker);
	}

	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);
	    final Window window = getDialog().getWindow();
	    // Common.setDialog is applied to the window after super.showDialog, because getDialog()
	    // returns the new dialog only after that call.
	    Common.setDialog(mContext, window, "");
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		mOnValueChangedListener = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// Start must stay strictly below stop. For example, with start 8 and stop 21,
				// moving stop down to 8 fails newVal > mStartHour, so the picker is set back to 21
				// and an error dialog is shown.
				boolean isOK = true;
				if (picker == mStartPickerView) {
					if (newVal < mStopHour)
						mStartHour = newVal;
					else
						isOK = false;
				} else {
					if (newVal > mStartHour)
						mStopHour = newVal;
					else
						isOK = false;
				}
				if(!isOK)
				{
					picker.setValue(oldVal);
					Common.showDialog(mContext, mContext.getString(R.string.input_error), mContext.getString(R.string.voice_time_error));
				}
			}
		};
		
		mStartPickerView = (NumberPicker)view.findViewById(R.id.start_picker);
		// Start runs from 0 to 23 and stop from 1 to 24, so even the widest window, 0 to 24, keeps
		// start below stop.
		mStartPickerView.setMaxValue(23);
		mStartPickerView.setMinValue(0);
		mStartPickerView.setValue(mStartHour);
		mStartPickerView.setOnValueChangedListener(mOnValueChangedListener);
		mStopPickerView = (NumberPicker)view.findViewById(R.id.stop_picker);
		mStopPickerView.setMaxValue(24);
		mStopPickerView.setMinValue(1);
		mStopPickerView.setValue(mStopHour);
		mStopPickerView.setOnValueChangedListener(mOnValueChangedListener);
		
		mPeriodSpinner = (Spinner)view.findViewById(R.id.time_period);
        ArrayAdapter<String> periodAdapter = new ArrayAdapter<String>(mContext,R.layout.simple_spinner_item, R.id.text1, mPeriodEntries);
        periodAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        mPeriodSpinner.setAdapter(periodAdapter);
        // The spinner position is used directly as the stored period index, so the order of
        // time_period_entries must match the stored values.
        mPeriodSpinner.setSelection(mTimePeriod);
        mPeriodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mTimePeriod = position;
                setVisible();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        
		mVolumeRow = (RelativeLayout)view.findViewById(R.id.volume_line);
		mStartStopRow = (RelativeLayout)view.findViewById(R.id.start_stop);
		// The rows must be looked up before setVisible runs, because it changes their visibility.
		setVisible();
		
		mVolumeSpinner = (Spinner)view.findViewById(R.id.volume);
        ArrayAdapter<String> mVolumeAdapter = new ArrayAdapter<String>(mContext,R.layout.simple_spinner_item, R.id.text1, mVolumeEntries);
        mVolumeAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        mVolumeSpinner.setAdapter(mVolumeAdapter);
        mVolumeSpinner.setSelection(mVoiceVolume);
        mVolumeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mVoiceVolume = position;
                setVisible();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
		
	}
	
	private void setVisible(){
		// Period index 4 hides both the volume row and the hour row; otherwise a volume index of 0
		// hides only the hour row.
		if(mTimePeriod == 4) {
			mStartStopRow.setVisibility(View.INVISIBLE);
			mVolumeRow.setVisibility(View.INVISIBLE);	
		}else{
			mVolumeRow.setVisibility(View.VISIBLE);
			if(mVoiceVolume == 0)
				mStartStopRow.setVisibility(View.INVISIBLE);
			else
				mStartStopRow.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The XML default is read as a string, but onSetInitialValue ignores defaultValue and
		// reads the stored preferences directly.
		return a.getString(index);
	}
	
	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// The entry arrays are loaded here rather than in the constructor, so they exist before
		// onBindDialogView builds the adapters and before setSummary indexes them.
		mPeriodEntries = mContext.getResources().getStringArray(R.array.time_period_entries);
		mVolumeEntries = mContext.getResources().getStringArray(R.array.volume_report_entries);
		mTimePeriod = Common.getIntPreference(mContext, KEY_PERIOD, DEFAULT_PERIOD);
		// The period indexes mPeriodEntries, so any stored value outside 0 to 4 falls back to the
		// default of 1.
		if(mTimePeriod < 0 || mTimePeriod > 4) mTimePeriod = DEFAULT_PERIOD;
		mVoiceVolume = Common.getIntPreference(mContext, KEY_VOICE, DEFAULT_VOICE_VOLUME);
		mStartHour = Common.getIntPreference(mContext, STARTREPORT, DEFAULT_START_HOUR);
		mStopHour = Common.getIntPreference(mContext, STOPREPORT, DEFAULT_STOP_HOUR);
	}
	
	public void setSummary(){
		// Example: period 1, volume 2, hours 8 and 21 format has_report_time with
		// mPeriodEntries[1], 8, 21 and mVolumeEntries[2]. Volume 0 uses no_report_time with only
		// the period. Any other volume leaves the summary unchanged.
		if(mTimePeriod == 4)
			setSummary(this.mPeriodEntries[4]);
		else{
			if(mVoiceVolume >=1 && mVoiceVolume <=3){
	    		String msg = mContext.getString(R.string.has_report_time, mPeriodEntries[mTimePeriod], mStartHour, mStopHour, mVolumeEntries[mVoiceVolume]);
	    		setSummary(msg);
			}
			else if(mVoiceVolume == 0){
	    		String msg = mContext.getString(R.string.no_report_time, mPeriodEntries[mTimePeriod]);
	    		setSummary(msg);
			}
		}
	}
	
	public int getVoiceVolume(){
		return mVoiceVolume;
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Nothing is written on cancel, and the stored choices come back for the next opening.
		if(positiveResult) {
		    Common.setIntPreference(mContext, KEY_VOICE, mVoiceVolume);
			// Clearing focus first makes the picker accept any hour that is still being typed, so
			// that getValue returns it.
			mStartPickerView.clearFocus();
			mStartHour = mStartPickerView.getValue();
		    Common.setIntPreference(mContext, STARTREPORT, mStartHour);
		    mStopPickerView.clearFocus();
			mStopHour = mStopPickerView.getValue();
		    Common.setIntPreference(mContext, STOPREPORT, mStopHour);
		    Common.setIntPreference(mContext, KEY_PERIOD, mTimePeriod);
		    this.setSummary();
		    // Called with false only after all four values have been written.
		    AlarmStateManager.setHeartbeatState(mContext.getApplicationContext(), false);
		} else {
			// Reloads the stored values over the fields that the spinners and pickers changed
			// while the dialog was open.
			onSetInitialValue(true, null);
		}
	}


}

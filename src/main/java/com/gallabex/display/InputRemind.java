/*
 * Edits one reminder and writes it to the database through MemoryDbAdapter. onCreate binds every
 * view and listener, but only when the launching intent has extras; for UPDATE it then loads the
 * stored reminder over the defaults. Picked values live in mCalendar, mAlert and the widgets.
 * Voice input, the ringtone picker and Help come back through onActivityResult, which sorts them
 * by request code. saveToDb validates the input, packs the checked weekdays into a bit set and
 * inserts or updates depending on longRowId; onResume opens the database when storage permission
 * is granted.
 */
package com.gallabex.display;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.gallabex.R;
import com.gallabex.provider.DaysOfWeek;
import com.gallabex.provider.Remind;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The reminder editor: title, place, date and time, remind type (R.array.remind_text), repeat
 * (R.array.repeat), the weekdays of a weekly repeat, vibrate, voice and ringtone. Opened like
 * InputNote: OPERATOR "ADD" with YEAR/MONTH/DAY, or "UPDATE" with ROW_ID; RESULT_OK when saved.
 */
public class InputRemind extends Activity{

	/** Position of "weekly" in R.array.repeat, the repeat code Remind reads. */
	private static final int REPEAT_WEEKLY = 2;
	/** Position of "on time" in R.array.remind_text, the type of a new reminder. */
	private static final int REMIND_ON_TIME = 1;
	/**
	 * Request code of the ringtone picker, told apart from the voice and help codes in
	 * onActivityResult.
	 */
	private static final int RINGTONE = 23;

	/**
	 * -1 means a new reminder; UPDATE sets it to the row being edited.
	 */
	private long longRowId = -1L;
	protected String strOperator = "";

	protected Button btnDate = null;
	protected EditText txtTitle = null;
	protected EditText txtLocat = null;
	private Spinner spinnerRemind;
	private Spinner spinnerRepeat;
	private CheckBox checkVibrate;
	private CheckBox checkVoice;
	private TextView lblRingtone;
	private View daysOfWeekLayout;
	/** weekday1..weekday7 are the bits 0..6 of DaysOfWeek: Sunday to Saturday. */
	private CompoundButton[] weekdays = new CompoundButton[7];
	private int[] weekdayIds = {R.id.weekday1, R.id.weekday2, R.id.weekday3, R.id.weekday4,
			R.id.weekday5, R.id.weekday6, R.id.weekday7};

	/**
	 * Starts as the device's default alarm sound; the picker or a loaded reminder replaces it.
	 */
	private Uri mAlert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

	/**
	 * Holds the date and time of the reminder; the date dialog writes into this object and
	 * saveToDb reads it.
	 */
	private Calendar mCalendar = Calendar.getInstance();

	@Override
	public Resources getResources() {
		// On every call, overwrites the shared Resources' configuration with Configuration
		// defaults before returning it, so values such as the font scale come from those defaults
		// and not from the device settings.
		Resources res = super.getResources();
		Configuration config = new Configuration();
		config.setToDefaults();
		res.updateConfiguration(config, res.getDisplayMetrics() );
		return res;
	}
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.input_remind);
		// The result stays CANCELED unless a save succeeds.
		setResult(RESULT_CANCELED, null);

		ImageButton btnWrite = (ImageButton)findViewById(R.id.button_write);
		Button btnReturn = (Button)findViewById(R.id.button_finish);
		Button btnDelete = (Button)findViewById(R.id.button_delete);
		btnDate = (Button)findViewById(R.id.date_txt);
		// As for a note, a new reminder is at the next full hour of the given day.
		mCalendar.add(Calendar.HOUR_OF_DAY, 1);
		// Together with the hour added above this gives the next full hour, e.g. 14:25 becomes
		// 15:00; the seconds are not cleared here.
		mCalendar.set(Calendar.MINUTE, 0);

		Bundle b = this.getIntent().getExtras();
		// All view binding happens inside this block, so an intent with no extras leaves the views
		// unbound.
		if (b != null) {
			strOperator = b.getString("OPERATOR");
			// OPERATOR must be present, since equals is called on it.
			if (strOperator.equals("UPDATE")) {
				longRowId = b.getLong("ROW_ID");
				btnDelete.setVisibility(View.VISIBLE);
			} else {
				btnDelete.setVisibility(View.INVISIBLE);
				// Only the date changes; the hour and minute set above stay, and MONTH counts from
				// 0 as in Calendar.
				mCalendar.set(b.getInt("YEAR"), b.getInt("MONTH"), b.getInt("DAY"));
			}
			// For UPDATE this shows the provisional time until getRemind replaces it.
			btnDate.setText(Common._calendar2yyyy_MM_dd_WW_HH_mm(mCalendar));

			this.txtTitle = (EditText)this.findViewById(R.id.title_txt);
			this.txtLocat = (EditText)this.findViewById(R.id.locat_txt);
			this.txtTitle.setCursorVisible(true);
			this.txtLocat.setCursorVisible(true);

			spinnerRemind = (Spinner)findViewById(R.id.spinner_remind1);
			ArrayAdapter<String> remindAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, R.id.text1,
					getResources().getStringArray(R.array.remind_text));
			remindAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
			spinnerRemind.setAdapter(remindAdapter);
			// A new reminder starts with the on-time type.
			spinnerRemind.setSelection(REMIND_ON_TIME);

			daysOfWeekLayout = findViewById(R.id.days_of_week);
			for (int i = 0; i < weekdays.length; i++) {
				weekdays[i] = (CompoundButton)findViewById(weekdayIds[i]);
			}

			spinnerRepeat = (Spinner)findViewById(R.id.spinner_repeat);
			ArrayAdapter<String> repeatAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, R.id.text1,
					getResources().getStringArray(R.array.repeat));
			repeatAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
			spinnerRepeat.setAdapter(repeatAdapter);
			// The listener fires after every selection, including those set in code, so the
			// weekday row follows the spinner.
			spinnerRepeat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// The weekdays count only for a weekly repeat.
					daysOfWeekLayout.setVisibility(position == REPEAT_WEEKLY ? View.VISIBLE : View.GONE);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			daysOfWeekLayout.setVisibility(View.GONE);

			checkVibrate = (CheckBox)findViewById(R.id.check_viberation1);
			checkVoice = (CheckBox)findViewById(R.id.check_voice1);

			lblRingtone = (TextView)findViewById(R.id.label_ringtone1);
			Button btnRingtone = (Button)findViewById(R.id.choose_ringtone1);
			btnRingtone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!Common.isFastClick()) {
						Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
						intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
						intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
						intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
						// Preselects the current sound, so the picker opens on it.
						intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, mAlert);
						startActivityForResult(intent, RINGTONE);
					}
				}
			});
			showRingtone();

			btnDate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!Common.isFastClick()) {
						// Built on each click with the current mCalendar, so after getRemind swaps
						// the object the dialog still edits the new one.
						DateTimePickDialogUtil dateTimePickDialog = new DateTimePickDialogUtil(InputRemind.this, mCalendar);
						dateTimePickDialog.dateTimePickDialog(btnDate);
					}
				}
			});

			btnWrite.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Without storage permission a dialog asks for it and nothing is saved.
					if (Common.checkSDCardPermission(InputRemind.this)) {
						if (!Common.isFastClick()) {
							saveToDb();
						}
					}
				}
			});

			btnDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!Common.isFastClick()) {
						// Reminders have no picture, so the path is null; true makes a successful
						// delete return RESULT_OK and close the screen.
						Common.deleteDialog(InputRemind.this, R.string.delete_confirm,
								R.string.delete_confirm_msg, R.string.delete_name, R.string.cancel_name,
								R.string.delete_error,
								R.string.delete_error_msg,
								R.string.delete_success_msg,
								null, longRowId, true);
					}
				}
			});

			ImageButton btnTitle = (ImageButton)this.findViewById(R.id.title_mic);
			btnTitle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!Common.isFastClick()) {
						Common.voiceInput(InputRemind.this, Constant.REQUEST_V_TITLE);
					}
				}
			});

			ImageButton btnLocat = (ImageButton)this.findViewById(R.id.locat_mic);
			btnLocat.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!Common.isFastClick()) {
						// Request code 22 is routed back to the place field in onActivityResult.
						Common.voiceInput(InputRemind.this, 22);
					}
				}
			});

			btnReturn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!Common.isFastClick()) {
						InputRemind.this.finish();
					}
				}
			});

			Button btnHelp = (Button)this.findViewById(R.id.button_help);
			btnHelp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!Common.isFastClick()) {
						Intent intent = new Intent(InputRemind.this, Help.class);
						// The list alternates a kind flag and a resource id, and Help reads it in
						// pairs.
						ArrayList<Integer> listData = new ArrayList<Integer>();
						listData.add(0);
						listData.add(R.string.remind_input_help);
						listData.add(1);
						listData.add(R.drawable.help_remind_1);
						listData.add(0);
						listData.add(R.string.voice_input_help);
						listData.add(1);
						listData.add(-1);
						intent.putIntegerArrayListExtra("HELP_DATA", listData);
						startActivityForResult(intent, Constant.HELP);
					}
				}
			});

			// Loaded last, after every view and adapter it fills has been bound.
			if (strOperator.equals("UPDATE")) {
				getRemind(longRowId);
			}

			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A cancelled picker or voice screen leaves every field untouched.
		if (resultCode == RESULT_OK) {
			if (requestCode == RINGTONE) {
				// No pick, or "silent", means no ringtone.
				Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				mAlert = (uri == null) ? Remind.NO_RINGTONE_URI : uri;
				showRingtone();
				return;
			} else if (requestCode == Constant.HELP) {
				// Stops any speech still playing when Help returns.
				Common.stopSpeech(getApplicationContext());
				return;
			}
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				String str;
				// Results from the app's own voice screen are always read with code 0; the system
				// recognizer's are read with the request code, so getText uses the results list
				// whenever that code is nonzero.
				if (Common.iFlytec(InputRemind.this) != 2) {
					str = Common.getText(data, 0);
				} else {
					str = Common.getText(data, requestCode);
				}
				switch (requestCode) {
				case Constant.REQUEST_V_TITLE:
					Common.editText(txtTitle, str);
					break;
				// The place field's request code, as sent by the place microphone button.
				case 22:
					Common.editText(txtLocat, str);
					break;
				default:
					break;
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	protected void saveToDb() {
		// Stored as "yyyyMMdd" and "HH:mm" strings, the forms Common._2Calendar parses back.
		String strDate1 = Common._calendar2yyyyMMdd(mCalendar);
		String strTime1 = Common._2hh_mm(mCalendar);

		String strTitle = txtTitle.getText().toString();
		strTitle = strTitle.trim();
		// A title of only spaces is empty after trim and is rejected.
		if (strTitle.length() == 0) {
			Common.showDialog(InputRemind.this,
					getString(R.string.input_error),
					getString(R.string.title_error));
			return;
		}

		int repeat = spinnerRepeat.getSelectedItemPosition();
		int daysOfWeek = 0;
		// Checkbox i sets bit i, e.g. weekday2 and weekday6 checked give bits 1 and 5, i.e. 34.
		for (int i = 0; i < weekdays.length; i++) {
			if (weekdays[i].isChecked()) {
				daysOfWeek |= 1 << i;
			}
		}
		// A weekly repeat with no weekday would only be switched off when it first fires.
		if (repeat == REPEAT_WEEKLY && daysOfWeek == 0) {
			Common.showDialog(InputRemind.this,
					getString(R.string.input_error),
					getString(R.string.week_days_error));
			return;
		}

		String strLocat = txtLocat.getText().toString();

		// Stores the spinner positions themselves as the repeat and remind type, so changing the
		// order of R.array.repeat or R.array.remind_text changes how saved reminders read back.
		// Voice is stored as 1 or 0.
		Remind remind = new Remind().setValue(longRowId,
				MemoryDbAdapter.TYPE_REMIND, strTitle, strDate1, "", strTime1, "", strLocat, "",
				repeat, new DaysOfWeek(daysOfWeek), checkVibrate.isChecked(), true,
				checkVoice.isChecked() ? 1 : 0, spinnerRemind.getSelectedItemPosition(), mAlert);

		long result;
		try {
			if (longRowId < 0) { // 插入
				result = MemoryDbAdapter.createRemind(InputRemind.this, remind);
				// createRemind returns -1 when the insert fails.
				if (result != -1) {
					Common.showTip(InputRemind.this, "1"
							+ getString(R.string.insert_success_msg));
					setResult(RESULT_OK, null);
					finish();
				} else {
					Common.showDialog(InputRemind.this,
							getString(R.string.insert_error),
							getString(R.string.insert_error_msg));
				}
			} else { // 修改
				result = MemoryDbAdapter.updateRemind(InputRemind.this, remind);
				// Success only when exactly one row was updated.
				if (result == 1) {
					Common.showTip(InputRemind.this, "1"
							+ getString(R.string.update_success_msg));
					setResult(RESULT_OK, null);
					finish();
				} else {
					Common.showDialog(InputRemind.this,
							getString(R.string.update_error),
							getString(R.string.update_error_msg));
				}
			}
		} catch (Exception e){
			// Any exception from building or writing the reminder ends here and shows the database
			// error dialog.
			e.printStackTrace();
			Common.showDialog(InputRemind.this, getString(R.string.system_error), getString(R.string.db_error_msg));
		}
	}

	protected void getRemind(long rowId) {
		Remind remind = MemoryDbAdapter.getRemindById(rowId);
		if (remind != null) {
			// Replaces the object itself, not just its fields.
			mCalendar = remind.getMemoryTime();
			txtTitle.setText(remind.title);
			txtLocat.setText(remind.local);
			btnDate.setText(Common._calendar2yyyy_MM_dd_WW_HH_mm(mCalendar));

			// The stored values are used as spinner positions, so they must lie inside each array.
			spinnerRemind.setSelection(remind.remindType);
			spinnerRepeat.setSelection(remind.repeat);
			// Sets the weekday row to match the loaded repeat without relying on the selection
			// listener.
			daysOfWeekLayout.setVisibility(remind.repeat == REPEAT_WEEKLY ? View.VISIBLE : View.GONE);
			int daysOfWeek = remind.daysOfWeek.getBitSet();
			for (int i = 0; i < weekdays.length; i++) {
				// The reverse of the packing in saveToDb: bit i checks box i.
				weekdays[i].setChecked((daysOfWeek & (1 << i)) != 0);
			}
			checkVibrate.setChecked(remind.vibrate);
			checkVoice.setChecked(remind.voice != 0);

			mAlert = remind.alert;
			showRingtone();
		} else {
			Common.showDialog(InputRemind.this,
					getString(R.string.system_error),
					getString(R.string.db_error_msg));
		}
	}

	/**
	 * Shows the name of the chosen ringtone, or "silent" for none.
	 */
	private void showRingtone() {
		// The constant goes first, so the comparison holds even if mAlert is null.
		if (Remind.NO_RINGTONE_URI.equals(mAlert)) {
			lblRingtone.setText(R.string.alarm_silent);
		} else {
			// The title is looked up again on every call, each time the sound changes or a
			// reminder loads.
			Ringtone ringtone = RingtoneManager.getRingtone(this, mAlert);
			// getRingtone gives null when the sound can't be opened; the Uri says which it was
			lblRingtone.setText(ringtone == null ? mAlert.toString() : ringtone.getTitle(this));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 0 means the storage permission is granted.
		int ret = PermissionGrant.isPermissionSDCard(this);
		// The database is opened only when SD card permission is granted and it isn't open yet.
		if (ret == 0) {
			// Opens the database only when it isn't open yet, so returning to this screen doesn't
			// reopen it.
			if (MemoryDbAdapter.mDb == null) {
				Common.openDB();
			}
		}
	}
}

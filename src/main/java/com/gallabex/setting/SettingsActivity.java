/*
 * Shows the app's settings screen, built from R.xml.settings, and keeps each preference's summary
 * text in step with its stored value or with the system state it reports. onCreate sets up a
 * custom action bar with finish and help buttons and registers the two static voice list
 * preferences. Each onResume calls refresh, which rewrites the summaries and attaches click
 * listeners that open system settings screens or the Help activity. When those screens return,
 * onActivityResult recomputes the overlay and battery summaries, and onPreferenceChange updates
 * list summaries as values are picked. Leaving through the back key first checks the SD card
 * permission and sets the activity result.
 */
package com.gallabex.setting;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.gallabex.R;
import com.gallabex.display.Common;
import com.gallabex.display.Constant;
import com.gallabex.display.Help;
import com.gallabex.display.PermissionGrant;
import com.gallabex.utils.DLog;

import java.util.ArrayList;

public class SettingsActivity extends PreferenceActivity implements OnPreferenceChangeListener {

	public static final String KEY_REPORT_TIME = "report_time";
	public static final String KEY_ALARM_SNOOZE = "snooze_duration";
	public static final String KEY_AUTO_SILENCE = "auto_silence";
	public static final String KEY_VOLUME = "volume_settings";
	public static final String KEY_MAPS = "maps_settings";
	public static final String KEY_SKIP_FIRST = "skip_first_settings";
	public static final String KEY_SAVE_IMAGE = "save_image_settings";
	public static final String KEY_SET1 = "button_set1";
	public static final String KEY_SET2 = "button_set2";
	public static final String KEY_SET3 = "button_set3";
	public static final String KEY_SET4 = "button_set4";
	public static final String KEY_SET5 = "button_set5";
	public static final String KEY_SET6 = "button_set6";
	public static final String KEY_SET7 = "button_set7";

	public static final String KEY_VOICE_SYSTEM = "voice_system_preference";
	public static final String KEY_VOICER_CLOUD= "tts_voicer_cloud";
	public static final String KEY_VOICER_LOCAL= "tts_voicer_local";
	public static final String KEY_SPEED = "tts_speed_preference";
	public static final String KEY_PITCH = "tts_pitch_preference";
	public static final String KEY_BTIME = "iat_vadbos_preference";
	public static final String KEY_ETIME = "iat_vadeos_preference";
	public static final String KEY_LANGUAGES = "iat_language_preference";
	public static final String KEY_PUNC = "iat_punc_preference";

	public static final String DEFAULT_SNOOZE_MINUTES = "5";
	public static final String DEFAULT_ALARM_TIMEOUT_SETTING = "1";
	public static final String DEFAULT_VOLUME = "4";
	public static final String DEFAULT_VOLUME_BEHAVIOR = "0";
	public static final String DEFAULT_MAP = "0";
	public static final String DEFAULT_SKIP = "0";
	public static final String DEFAULT_VOICE_SYSTEM="0";
	public static final String DEFAULT_IFLYTEC_VOICER="xiaoyan";
	public static final String DEFAULT_VOICER="google";
	public static final String DEFAULT_SAVE_IMAGE="0";
	public static final String DEFAULT_LANGUAGE="mandarin";
	public static final String DEFAULT_PUNC="1";
	public static final String DEFAULT_BTIME="5000";
	public static final String DEFAULT_ETIME="2000";
	private static final String TAG = "SettingsActivity";
	public Preference btn3;
	public Preference btn5;
	public Preference btn6;
	public Preference btn7;
	/**
	 * Static, so they hold the preferences from the most recent onCreate; they are assigned there
	 * and read again by refresh on every resume.
	 */
	public static ListPreference listPrefVoiceSystem;
	public static ListPreference listPrefVoicerCloud;
	
	public Button btnFinish;
	public Button btnHelp;

	   /**
	    * Runs on every resource lookup, so each call resets the shared Resources object to a
	    * default Configuration, which includes a fontScale of 1, before any string or layout is
	    * read.
	    */
	   @Override
	    public Resources getResources() {
	        //强制字体不跟随系统设置
	        Resources res = super.getResources();
	        Configuration config = new Configuration();
	        config.setToDefaults();//将获取的修改源置默认
	        res.updateConfiguration(config, res.getDisplayMetrics());
	        return res;
	    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		
		ActionBar actionBar = getActionBar();  // 获得标题栏对象
        if (actionBar != null) {
			// Replaces the standard title with the setting_bar layout; the finish and help buttons
			// below are looked up inside that custom view.
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(R.layout.setting_bar);
			btnFinish = (Button)actionBar.getCustomView().findViewById(R.id.button_finish);
			btnFinish.setOnClickListener(new View.OnClickListener() {  
	            @Override  
	            public void onClick(View v) {  
	                // RESULT_OK is set first, but onBackPressed may still replace it with
	                // RESULT_CANCELED when its permission check fails.
	                setResult(Activity.RESULT_OK);
	                onBackPressed();
	            }  
	        }); 
			
			listPrefVoiceSystem = (ListPreference) findPreference(KEY_VOICE_SYSTEM);
			listPrefVoicerCloud = (ListPreference)findPreference(KEY_VOICER_CLOUD);
			// Both voice lists report to onPreferenceChange, which rewrites their summary from the
			// newly chosen entry.
			listPrefVoiceSystem.setOnPreferenceChangeListener(this); 
			listPrefVoicerCloud.setOnPreferenceChangeListener(this);
			
			btnHelp = (Button)actionBar.getCustomView().findViewById(R.id.button_help);
			btnHelp.setOnClickListener(new View.OnClickListener() {  
	            @Override  
	            public void onClick(View v) {  
	            	// pairs of (0 = text resource, 1 = image resource) for the help screen
	            	Intent intent=new Intent(SettingsActivity.this, Help.class);
		          	// Entries are read two at a time as (kind, resource id), so this list holds
		          	// five text-and-image pairs in display order.
		          	ArrayList<Integer> values = new ArrayList<Integer>();
		          	values.add(0);
		          	values.add(R.string.set1_1);
		          	values.add(1);
		          	values.add(R.drawable.help_set1_1);
		            values.add(0);
		          	values.add(R.string.set4_1);
		          	values.add(1);
		          	values.add(R.drawable.help_set3);
		            values.add(0);
		          	values.add(R.string.set5_1);
		          	values.add(1);
		          	values.add(R.drawable.help_set4);
		          	values.add(0);
		          	values.add(R.string.set1_2);
		          	values.add(1);
		          	values.add(R.drawable.help_set1_2);
		            values.add(0);
		          	values.add(R.string.set2_1);
		          	values.add(1);
		          	values.add(R.drawable.help_set2);
		          	intent.putIntegerArrayListExtra("HELP_DATA", values);
		            startActivityForResult(intent, Constant.HELP);
	            }  
	        }); 
        }
	}

	private void refresh() {
		// refresh runs on each resume, so summaries also reflect changes made in other screens
		// while this one was hidden.
		ListPreference listPref = (ListPreference) findPreference(KEY_AUTO_SILENCE);
		// The value string is a whole number of minutes, or -1 for never, as
		// updateAutoSnoozeSummary expects.
		String delay = listPref.getValue();
		updateAutoSnoozeSummary(listPref, delay);
		listPref.setOnPreferenceChangeListener(this);

		// These custom dialog preferences work out their own summary text; refresh only asks them
		// to redraw it.
		SnoozeLengthDialog snoozePref = (SnoozeLengthDialog) findPreference(KEY_ALARM_SNOOZE);
		snoozePref.setSummary();

		ReportTimeDialog timePref = (ReportTimeDialog) findPreference(KEY_REPORT_TIME);
		timePref.setSummary();

		listPref = (ListPreference) findPreference(KEY_VOLUME);
		// getEntry gives the label for the currently stored value, so the summary shows a readable
		// choice instead of the raw value.
		listPref.setSummary(listPref.getEntry());
		listPref.setOnPreferenceChangeListener(this);
		
		listPref = (ListPreference) findPreference(KEY_MAPS);
		listPref.setSummary(listPref.getEntry());
		listPref.setOnPreferenceChangeListener(this);
		
		listPref = (ListPreference) findPreference(KEY_SKIP_FIRST);
		listPref.setSummary(listPref.getEntry());
		listPref.setOnPreferenceChangeListener(this);
		
		listPrefVoiceSystem.setSummary(listPrefVoiceSystem.getEntry());
		listPrefVoicerCloud.setSummary(listPrefVoicerCloud.getEntry());


		Preference btn = findPreference(KEY_SET1);
		if(btn != null){
			btn.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// The package: URI makes the system open this app's own details page rather
					// than the general app list.
					Uri packageURI = Uri.parse("package:" + SettingsActivity.this.getPackageName()); 
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI); 
					startActivity(intent);		

					return true;
				}
			});
		}
		
		btn = findPreference(KEY_SET2);
		if(btn != null){
			btn.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS); 
					startActivity(intent);		
				
					return true;
				}
			});
		}

		
		btn3 = findPreference(KEY_SET3);
		if(btn3 != null){
			// The overlay permission screen needs API 23 (M), so on older versions the row is only
			// disabled and gets no summary or listener.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
				btn3.setEnabled(false);
			}
			else{
				setOverlaySummary();
				btn3.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent intent;  
						intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION ); 
						intent.setData(Uri.parse("package:" + getPackageName()));
						// Started for a result so that onActivityResult, on SETTING_OVERLAY, can
						// redraw the yes/no summary after the user returns.
						startActivityForResult(intent, Constant.SETTING_OVERLAY); 

						return true;
					}
				});
			}
		}
		
		btn = findPreference(KEY_SET4);
		if(btn != null){
			btn.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// All of the work of this row is handed to AppStartManager, which receives
					// this activity as its context.
					AppStartManager.jumpStartInterface(SettingsActivity.this);
					return true;
				}
			});
		}
		
		btn5 = findPreference(KEY_SET5);
		if (btn5 != null) {   
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                btn5.setEnabled(false);
            }
        	else {
        		// Sets the summary before the listener is attached, so the row shows the current
        		// exemption state as soon as the screen resumes.
        		setbutton5Summary();
        		
                btn5.setOnPreferenceClickListener(new OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent();  
                        Uri pn = Uri.parse("package:" + getPackageName());
                        PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE); 
                    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    		// An app that is already exempt is sent to the general battery
                    		// optimization list; otherwise the request screen is opened for this
                    		// package, which needs the package URI as its data.
                    		if(powerManager.isIgnoringBatteryOptimizations(getPackageName())){
                    			 intent.setAction(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS); 
                    		}
                    		else{
                    			intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS); 
                    			 intent.setData(pn);  
                    		}
	                        // Starts only when some activity can handle the intent, so devices
	                        // without that screen do nothing instead of throwing
	                        // ActivityNotFoundException.
	                        if (intent.resolveActivity(getPackageManager()) != null) {  
	                            startActivityForResult(intent, Constant.BATTERY_REQUEST);  
	                        } 
                    	}
                        return true;
                    }
                });
            }
        }	
		
		btn6 = findPreference(KEY_SET6);
		if(btn6 != null){
			btn6.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// The Settings app's text-to-speech screen is opened by its plain action
					// string, since this code uses no named SDK constant for it.
					Intent intent = new Intent("com.android.settings.TTS_SETTINGS"); 
					startActivity(intent);				
					return true;
				}
			});
		}
		btn7 = findPreference(KEY_SET7);
		if(btn7 != null){
			// On versions below M this row keeps no click listener, so tapping it does nothing.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				btn7.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
			            Intent intent=new Intent(SettingsActivity.this, Help.class);
			          	ArrayList<Integer> values = new ArrayList<Integer>();
			          	values.add(0);
			          	values.add(R.string.set_voice_help1);
			          	values.add(1);
			          	// The first pair's image value is -1 instead of a drawable id, so this
			          	// help page gives the first text without a picture.
			          	values.add(-1);
			          	values.add(0);
			          	values.add(R.string.set_voice_help2);
			          	values.add(1);
			          	values.add(R.drawable.help_voice_1);
			          	intent.putIntegerArrayListExtra("HELP_DATA", values);
			            startActivityForResult(intent, Constant.HELP);

						return true;
					}
				});
			}
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		DLog.i(TAG, "onPreferenceChange()");
		// The listener is called before the new value is saved, so each branch builds the summary
		// from newValue and not from the preference's stored value.
		if (KEY_AUTO_SILENCE.equals(preference.getKey())) {
			ListPreference listPref = (ListPreference) preference;
			String delay = (String) newValue;
			updateAutoSnoozeSummary(listPref, delay);
		} else if(KEY_VOLUME.equals(preference.getKey())){
			ListPreference listPref = (ListPreference) preference;
	        // findIndexOfValue maps the chosen value string to its position, and the entry at that
	        // same index is the label shown as the summary.
	        int index = listPref.findIndexOfValue((String)newValue);
            listPref.setSummary(listPref.getEntries()[index]); 
		} else if(KEY_MAPS.equals(preference.getKey())){
			ListPreference listPref = (ListPreference) preference;
		    int index = listPref.findIndexOfValue((String)newValue);
		    listPref.setSummary(listPref.getEntries()[index]); 
		} else if(KEY_SKIP_FIRST.equals(preference.getKey())){
			ListPreference listPref = (ListPreference) preference;
		    int index = listPref.findIndexOfValue((String)newValue);
		    listPref.setSummary(listPref.getEntries()[index]); 
		} else if(KEY_VOICE_SYSTEM.equals(preference.getKey())){
			ListPreference listPref = (ListPreference) preference;
		    int index = listPref.findIndexOfValue((String)newValue);
		    listPref.setSummary(listPref.getEntries()[index]); 
		} else if(KEY_VOICER_CLOUD.equals(preference.getKey())){
			ListPreference listPref = (ListPreference) preference;
		    int index = listPref.findIndexOfValue((String)newValue);
		    listPref.setSummary(listPref.getEntries()[index]); 
		} else if(KEY_VOICER_LOCAL.equals(preference.getKey())){
			ListPreference listPref = (ListPreference) preference;
		    int index = listPref.findIndexOfValue((String)newValue);
		    listPref.setSummary(listPref.getEntries()[index]); 
		}
		// Returning true lets every change be stored, including keys that have no branch above.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {        
        // The home button closes the activity directly and so skips the permission check in
        // onBackPressed.
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
	}

	private void updateAutoSnoozeSummary(ListPreference listPref, String delay) {
		// For example, "10" gives 10 and the summary formats auto_silence_summary with 10, while
		// "-1" selects the never text; a value that is not a number makes parseInt throw
		// NumberFormatException.
		int delayMinutes = Integer.parseInt(delay);
		if (delayMinutes == -1) {
			// Auto silence has been turned off
			listPref.setSummary(getString(R.string.auto_silence_never));
		} else {
			listPref.setSummary(getString(R.string.auto_silence_summary, delayMinutes));
		}
	}
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the overlay and battery requests change anything here; results for other request
		// codes, such as HELP, are ignored.
		if(requestCode == Constant.SETTING_OVERLAY){
			setOverlaySummary();
		}
		else if(requestCode == Constant.BATTERY_REQUEST){
			setbutton5Summary();
		}
	}
	
	protected void setOverlaySummary(){
		// Before M, overlay drawing needs no runtime grant, so the summary always reads yes;
		// refresh does not call this method on those versions.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
			btn3.setSummary(getString(R.string.set3) + "：" + getString(R.string.lbl_yes));
    		return;
		}
		// canDrawOverlays reports the live grant state, so the summary follows whatever the user
		// chose in the system screen.
		if(!Settings.canDrawOverlays(this)){
			btn3.setSummary(getString(R.string.set3) + "：" + getString(R.string.lbl_no));
		}
		else 
			btn3.setSummary(getString(R.string.set3) + "：" + getString(R.string.lbl_yes));
	}
	
	protected void setbutton5Summary(){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE); 
			// The label is inverted against the check: an app already exempt from battery
			// optimization is shown with lbl_no, and a non-exempt one with lbl_yes.
			if(powerManager.isIgnoringBatteryOptimizations(getPackageName()))
				btn5.setSummary(getString(R.string.set5) + "：" + getString(R.string.lbl_no));
			else
				btn5.setSummary(getString(R.string.set5) + "：" + getString(R.string.lbl_yes));
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Calling refresh after super.onResume makes summaries and listeners current each time the
		// screen comes back to the front, not only on first creation.
		refresh();
	}
	
	@Override
	protected void onStop() { 
		// Every stop, including a move into the background, sets RESULT_OK, which overwrites a
		// RESULT_CANCELED set earlier.
		setResult(Activity.RESULT_OK);
		super.onStop();
	}
	
	@Override	
	public void onBackPressed() {
        try{
			// Below M, or when isPermissionSDCard returns anything other than 0, the activity
			// stays open: the result becomes RESULT_CANCELED and Common shows its finish dialog
			// instead.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || PermissionGrant.isPermissionSDCard(this) != 0){
				setResult(Activity.RESULT_CANCELED);
				Common.showFinishActivityDialog(this, getString(R.string.set_permission1), getString(R.string.set_permission)); 
				return;
            }
			setResult(Activity.RESULT_OK);
        } catch (Exception e) { }
        super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}	
}

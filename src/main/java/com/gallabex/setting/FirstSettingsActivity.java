/*
 * Shows a preference screen of device-level settings links: system settings, the
 * draw-over-other-apps permission, an auto-start screen and the battery-optimisation exemption.
 * The action bar carries a finish button that returns RESULT_OK and a help button that opens the
 * help screen with a list of text and image resources. Listeners and permission summaries are
 * attached in refresh(), which onResume runs every time the screen comes back to the front.
 * Screens started for a result refresh the matching summary in onActivityResult, so the yes/no
 * text follows whatever the user changed there.
 */
package com.gallabex.setting;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gallabex.R;
import com.gallabex.display.Constant;
import com.gallabex.display.Help;

import java.util.ArrayList;

public class FirstSettingsActivity extends PreferenceActivity {
	public static final String KEY_SET2 = "button_set2";
	public static final String KEY_SET3 = "button_set3";
	public static final String KEY_SET4 = "button_set4";
	public static final String KEY_SET5 = "button_set5";
	public Button btnFinish;
	public Button btnHelp;
	public Preference btn3;
	public Preference btn5;
	public Preference btn6;
	public Preference btn7;

	@Override
	public Resources getResources() {
	    final Resources res = super.getResources();
	    final Configuration config = new Configuration();
	    config.setToDefaults();
	    res.updateConfiguration(config, res.getDisplayMetrics());
	    return res;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource (R.xml.first_settings);
		
		// The custom bar and its two buttons exist only when the window has an action bar, so
		// btnFinish and btnHelp stay null otherwise.
		final ActionBar actionBar = getActionBar();
		if(actionBar != null){
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			actionBar.setCustomView(R.layout.setting_bar);
			btnFinish = (Button)actionBar.getCustomView().findViewById(R.id.button_finish);
			btnFinish.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The result is set before the back press so the caller receives RESULT_OK
					// when this activity finishes.
					FirstSettingsActivity.this.setResult(RESULT_OK);
					FirstSettingsActivity.this.onBackPressed();
				}
			});
			TextView barText = (TextView)actionBar.getCustomView().findViewById(R.id.bar_text);
			barText.setText(R.string.set_others);
			
			btnHelp = (Button)actionBar.getCustomView().findViewById(R.id.button_help);
			btnHelp.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent helpIntent = new Intent(FirstSettingsActivity.this, Help.class);
					// Pairs of (type, resource): 0 = text, 1 = image
					ArrayList<Integer> helpMsg = new ArrayList<Integer>();
					// Four text/image pairs are added here, sixteen integers in all, and the help
					// screen reads them in this order.
					helpMsg.add(0);
					helpMsg.add(R.string.set4_1);
					helpMsg.add(1);
					helpMsg.add(R.drawable.help_set3);
					helpMsg.add(0);
					helpMsg.add(R.string.set5_1);
					helpMsg.add(1);
					helpMsg.add(R.drawable.help_set4);
			        helpMsg.add(0);
			        helpMsg.add(R.string.set1_2);
			        helpMsg.add(1);
			        helpMsg.add(R.drawable.help_set1_2);		
			        helpMsg.add(0);
			        helpMsg.add(R.string.set2_1);
			        helpMsg.add(1);
			        helpMsg.add(R.drawable.help_set2);		
			        helpIntent.putIntegerArrayListExtra("HELP_DATA", helpMsg);
			        FirstSettingsActivity.this.startActivityForResult(helpIntent, Constant.HELP);
				}
			});
    	}
		
	}
	/**
	 * Runs from onResume, so the preferences are looked up and their click listeners attached
	 * again after every return from another screen. Each preference is checked for null, so a key
	 * missing from the XML is simply skipped.
	 */
	private void refresh()
	{
		Preference btn2 = this.findPreference(KEY_SET2);
		if (btn2 != null)
		{
			btn2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Opens the general system settings without expecting a result.
					Intent intent = new Intent(Settings.ACTION_SETTINGS);   
            		startActivity(intent);
					return true;
				}
			});
		}
		
		btn3 = this.findPreference(KEY_SET3);
		if (btn3 != null)
		{
			// Below API 23 the overlay preference is only disabled: no summary and no listener are
			// set.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
				btn3.setEnabled(false);
			}else{
				setOverlaySummary();
				btn3.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
						// The package: URI points the overlay permission screen at this app rather
						// than at a list of all apps.
						intent.setData(Uri.parse("package:" + FirstSettingsActivity.this.getPackageName()));
						// Started for a result so that onActivityResult can update the summary
						// once the user comes back.
						startActivityForResult(intent, Constant.SETTING_OVERLAY);
						return true;
					}
				});
			}
		}
				
		//自启动   
		Preference btn4 = this.findPreference(KEY_SET4);
		if (btn4 != null)
		{
			btn4.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// AppStartManager decides which auto-start screen to open, and this activity
					// only passes itself as the context.
					AppStartManager.jumpStartInterface(FirstSettingsActivity.this);
					return true;
				}
			});
		}
		
		btn5 = this.findPreference(KEY_SET5);
		if (btn5 != null)
		{
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
				btn5.setEnabled(false);
			}else{
				// The summary is computed before the listener is attached, so it is current each
				// time the screen resumes.
				setbutton5Summary();					
				btn5.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent();
						Uri pn = Uri.parse("package:" + FirstSettingsActivity.this.getPackageName());
						PowerManager powerManager = (PowerManager) FirstSettingsActivity.this.getSystemService(Context.POWER_SERVICE);
		                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		                	// An app that is not yet exempt gets the direct request dialog for
		                	// this package; an app that is already exempt gets the general
		                	// optimisation list instead, which takes no data URI.
		                	if (!powerManager.isIgnoringBatteryOptimizations(FirstSettingsActivity.this.getPackageName())) {
		                		intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
		                		intent.setData(pn);
		                    }
		                    else{
		                    	intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
		                    }
		                    // The intent starts only when some activity can handle it, so a device
		                    // without that screen ignores the tap instead of throwing
		                    // ActivityNotFoundException.
		                    if (intent.resolveActivity(FirstSettingsActivity.this.getPackageManager()) != null) {
		                        startActivityForResult(intent, Constant.BATTERY_REQUEST);
		                    }
		                }
		                return true;
					}
				});
			}	
		}		
	}
	
    @TargetApi(Build.VERSION_CODES.M) 
	private void requestSettingCanDrawOverlays() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            startActivityForResult(intent,Constant.SETTING_OVERLAY);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent,Constant.SETTING_OVERLAY);
        }
    }

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not checked: the summary is rebuilt from the current permission
        // state, whatever the user did on the other screen.
        if (requestCode == Constant.SETTING_OVERLAY) {
        	setOverlaySummary();
        }else if (requestCode == Constant.BATTERY_REQUEST) {
        	setbutton5Summary();
        }
	}
	
	@TargetApi(Build.VERSION_CODES.M) 
	protected void setOverlaySummary() {
		// On API levels below 23 the overlay permission is granted at install time, so the summary
		// always reads yes.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
			btn3.setSummary(this.getString(R.string.set3) + "：" + this.getString(R.string.lbl_yes));
		}else{
			boolean can = Settings.canDrawOverlays(this);
			if(!can){
				btn3.setSummary(this.getString(R.string.set3) + "：" +this.getString(R.string.lbl_no));
			}else{
				btn3.setSummary(this.getString(R.string.set3) + "："+this.getString(R.string.lbl_yes));
			}
		}
	}
	
	
	@TargetApi(Build.VERSION_CODES.M) 
	protected void setbutton5Summary() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			PowerManager powerManager = (PowerManager) FirstSettingsActivity.this.getSystemService(Context.POWER_SERVICE);
			boolean isIgnoring = powerManager.isIgnoringBatteryOptimizations(FirstSettingsActivity.this.getPackageName());
			if(isIgnoring){
				btn5.setSummary(this.getString(R.string.set5) + "：" + this.getString(R.string.lbl_no));
			}else{
				btn5.setSummary(this.getString(R.string.set5) + "："+this.getString(R.string.lbl_yes));
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		this.refresh();
	}
	
}

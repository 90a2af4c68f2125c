/*
 * Shows a menu of buttons for adding or deleting an item and reports the choice to the activity
 * that started it for a result. Each handled button maps to one of the int codes below. onClick
 * sends that code back as a decimal string under the extra key "result" with RESULT_OK, then
 * finishes. The return and finish buttons, and any unknown button, send NOTHING. The help button
 * is the one exception: it opens Help for a result and leaves the menu open, and onActivityResult
 * stops the speech afterwards.
 */
package com.gallabex.display;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.gallabex.R;

import java.util.ArrayList;

public class AddMenu extends Activity implements OnClickListener {

	/**
	 * Result codes are returned as strings, e.g. the memo button yields "2", so callers must parse
	 * them back against these same values.
	 */
	public final static int NOTHING = 0;
	public final static int REMIND = 1;
	public final static int MEMO = 2;
	public final static int HANDDRAW = 3;
	public final static int MYLOC = 4;
	public final static int OTHERLOC = 5;
	public final static int CONTACT = 6;
	public final static int DELETE = 7;
	
	@Override
	public Resources getResources() {
		Resources resource = super.getResources();
		Configuration conf = new Configuration();
        conf.setToDefaults();
        DisplayMetrics dm = resource.getDisplayMetrics();
        resource.updateConfiguration(conf, dm);
        return resource;
	}
	
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.add_menu);

		Button btn;

		// Help button setting
		btn = (Button) findViewById(R.id.button_help);
		btn.setOnClickListener(this);

		// Return button setting
		btn = (Button) findViewById(R.id.button_return);
		btn.setOnClickListener(this);

		// Finish button setting
		btn = (Button) findViewById(R.id.button_finish);
		btn.setOnClickListener(this);
		
        // Remind button setting
        btn = (Button) findViewById(R.id.btn_remind);
        btn.setOnClickListener(this);
        
		// Memo button setting
		btn = (Button) findViewById(R.id.btn_memo);
		btn.setOnClickListener(this);

		// Hand button setting
		btn = (Button) findViewById(R.id.btn_hand_draw);
		btn.setOnClickListener(this);

		// My Location button setting
		btn = (Button) findViewById(R.id.btn_myloc);
		btn.setOnClickListener(this);

		// Other Location button setting
		btn = (Button) findViewById(R.id.btn_otherloc);
		// The other-location and contact buttons are hidden and get no listener, so taps on them
		// never reach onClick.
		btn.setVisibility(View.GONE);
		
        // Contact button setting
        btn = (Button) findViewById(R.id.btn_connector);
        btn.setVisibility(View.GONE);
		
        // Delete button setting
        btn = (Button) findViewById(R.id.btn_delete);
        btn.setOnClickListener(this);

		return;
	}

	public void onClick(View v) {
		// When Common.isFastClick reports true the tap is dropped before any result is set, so the
		// menu stays open.
		if (Common.isFastClick())
			return;
		int result = NOTHING;

		int id = v.getId();

		switch (id) {
		case R.id.btn_remind:
		    result = REMIND;
		    break;
		case R.id.btn_memo:
			result = MEMO;
			break;
		case R.id.btn_hand_draw:
			result = HANDDRAW;
			break;
		case R.id.btn_myloc:
			result = MYLOC;
			break;
		case R.id.btn_otherloc:
			result = OTHERLOC;
			break;
		case R.id.btn_connector:
		    result = CONTACT;
		    break;
        case R.id.btn_delete:
            result = DELETE;
            break;
		case R.id.button_help:
			// Help opens over the menu, which stays open; onActivityResult stops its speech.
			Intent help = new Intent(this, Help.class);
			ArrayList<Integer> list = new ArrayList<Integer>();
			// Help reads this list as marker and id pairs: 0 comes before a string resource and 1
			// before a drawable.
			list.add(0);
			list.add(R.string.main_help);
			list.add(1);
			list.add(R.drawable.help_main2);
			help.putIntegerArrayListExtra(Constant.HELP_DATA, list);
			startActivityForResult(help, Constant.HELP);
			return;
		case R.id.button_return:
		case R.id.button_finish:
		default:
			break;
		}
		Intent intent = new Intent();
		intent.putExtra("result", Integer.toString(result));
		setResult(RESULT_OK, intent);
		finish();
	}
	
    /*
     * Exec when activity back from help
     * 
     * @see
     * android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case Constant.HELP:
            Common.stopSpeech(getApplicationContext());
            break;
        }
    }
}

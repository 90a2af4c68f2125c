/*
 * Screen that lets the user open this app's system settings page and then reports back whether
 * storage permission was granted. The settings button leaves for the system page. Cancel, finish
 * or any other click just closes the screen. Coming back, the activity checks the storage
 * permission again and returns RESULT_OK only when it is now granted.
 */
package com.gallabex.display;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.gallabex.R;

public class SetDontAskAgain extends Activity implements View.OnClickListener {
    Button btnCancel;
    Button btnSettings;
    Button btnHelp;
    Button btnReturn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_dont_ask_again);

        btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnSettings = (Button) findViewById(R.id.btn_settings);
        btnReturn = (Button) findViewById(R.id.button_finish);
        btnCancel.setOnClickListener(this);
        btnSettings.setOnClickListener(this);
        btnReturn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        // Disallow call often.
        if (Common.isFastClick()){
            return;
        }

        switch (view.getId()) {
            case R.id.btn_settings:
                Uri packageURI = Uri.parse("package:" + getPackageName());
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                // Keeps the settings page out of the recents list, so the user comes back here
                // rather than reopening it separately.
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivityForResult(intent, 46);
                break;
            case R.id.btn_cancel:
            default:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The permission is checked again here instead of using resultCode, because the settings
        // page does not report grants. Without RESULT_OK the caller keeps the default cancelled
        // result.
        if(PermissionGrant.isPermissionSDCard(SetDontAskAgain.this) == 0)
            setResult(RESULT_OK);
        finish();
    }
}

/*
 * Shows a permission choice screen. Two buttons ask PermissionGrant for either all or only the
 * necessary permissions, and the others close the screen. The result starts as RESULT_CANCELED.
 * Once a permission request returns, it becomes RESULT_OK only if
 * PermissionGrant.isPermissionSDCard yields 0. The don't-ask-again marker is then stored and the
 * screen closes.
 */
package com.gallabex.display;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.gallabex.R;

public class SetPermissions extends Activity implements View.OnClickListener {
    Button btnAll, btnNecessary, btnReturn, btnCancel, btnHelp;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_permissions);
        this.btnCancel = (Button) findViewById(R.id.btn_cancel);
        this.btnAll = (Button) findViewById(R.id.btn_all);
        this.btnNecessary = (Button) findViewById(R.id.btn_necessory);
        this.btnReturn = (Button) findViewById(R.id.button_finish);
        this.btnCancel.setOnClickListener(this);
        this.btnAll.setOnClickListener(this);
        this.btnNecessary.setOnClickListener(this);
        this.btnReturn.setOnClickListener(this);
        // Setting the default here means closing through cancel, return or back gives the caller
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED);
    }
    public void onClick(View v) {
        // Common.isFastClick screens out rapid repeated taps, so one press does not send two
        // requests.
        if (!Common.isFastClick()) {
            switch (v.getId()) {
                case R.id.btn_all:
                    PermissionGrant.requestPermissions(this, PermissionGrant.ALL);
                    break;
                case R.id.btn_necessory:
                    PermissionGrant.requestPermissions(this, PermissionGrant.NECESSARY);
                    break;
                // The cancel and return button ids land here, so both just close the screen.
                default:
                    finish();
                    break;
            }

        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only 0 from the storage check counts as granted; Welcome treats 1 and -1 as other
        // states.
        if(PermissionGrant.isPermissionSDCard(this) == 0) setResult(RESULT_OK);
        else setResult(RESULT_CANCELED);
        // This is stored whatever the outcome, so FIRSTSTART holds DONT_ASK_AGAIN after any
        // answered request.
        Common.setIntPreference(this, PermissionGrant.FIRSTSTART, PermissionGrant.DONT_ASK_AGAIN);
        finish();
    }
}

/*
 * Runs the start-up sequence: privacy policy consent, then storage permission screens, then a 10 s
 * countdown that opens MainActivity. onCreate quits at once if MainActivity already runs, and
 * shows the policy panel until the stored policy flag is 1. welcome checks
 * PermissionGrant.isPermissionSDCard and starts SetDontAskAgain or SetPermissions for a result.
 * onActivityResult then goes on to initView, first showing a dialog if storage is still not
 * granted. initView opens MainActivity at once when skip_first_settings is 1, or starts
 * MyCountdownTimer, whose end or the continue button opens it.
 */
package com.gallabex.display;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gallabex.R;
import com.gallabex.keepalive.SystemUtils;
import com.gallabex.utils.DLog;

import java.util.ArrayList;
import java.util.List;

public class Welcome extends Activity {
    private final String TAG = "Welcome";
    private TextView countdown;
    private Button btnContinue;
    private MyCountdownTimer countdowntimer;
    private View policyView;
    private final String POLICY = "policy";
    private int skipSetting;
    int policy;
    public final List<String> l = null;

    @Override
    public Resources getResources() {
        // Each resource read resets the configuration to defaults, so text sizes ignore the system
        // font-size setting.
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DLog.i(TAG, "onCreate--->被激活");

        // finish only schedules closing, so the rest of setup is skipped.
        if (SystemUtils.isClassRun(this, "com.gallabex.display.MainActivity")) {
            finish();
            return;
        }
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // This is a string preference; a value that is not a number throws NumberFormatException
        // and stops start-up.
        String skipSettingTxt = sharedPref.getString("skip_first_settings", "0");
        skipSetting =  Integer.parseInt (skipSettingTxt);
        setContentView(R.layout.welcome);
        policyView = findViewById(R.id.policy_view);
        policy = Common.getIntPreference(this, POLICY, 0);
        // 0 means the policy was never accepted. policy_ok stores 1, so later starts skip the
        // panel.
        if (policy == 0) {              //Show private policy first
            Button read_policy = (Button) findViewById(R.id.read_policy);
            read_policy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!Common.isFastClick()) {
                        Intent intentHelp = new Intent(Welcome.this, Help.class);
                        // Help receives a two-entry list: 0 followed by the policy string id.
                        ArrayList<Integer> list = new ArrayList<>();
                        list.add(0);
                        list.add(R.string.private_police);
                        intentHelp.putIntegerArrayListExtra("HELP_DATA", list);

                        startActivity(intentHelp);
                    }
                }
            });

        Button policy_ok = (Button) findViewById(R.id.policy_ok);
        policy_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Common.setIntPreference(Welcome.this, POLICY, 1);
                policyView.setVisibility(View.INVISIBLE);
                welcome();
            }
        });
        Button policy_no = (Button) findViewById(R.id.policy_no);
        policy_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining stores nothing, so the panel appears again on the next start.
                finish();
            }
        });
        TextView textView = (TextView) findViewById(R.id.title3);
        textView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        textView = (TextView) findViewById(R.id.read_policy);
        textView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
    } else
    {
        policyView.setVisibility(View.INVISIBLE);
    welcome();
}
}

    public void welcome() {
        int card = PermissionGrant.isPermissionSDCard(this);
        // A result of 1 opens SetDontAskAgain, -1 opens SetPermissions, and 0 or any other value
        // goes straight to the countdown.
        if (card == 1) {
            Intent intent = new Intent();
            intent.setClass(this, SetDontAskAgain.class);
            startActivityForResult(intent, Constant.SET_PERMISSION);
        } else if (card == -1) {
            Intent intent = new Intent();
            intent.setClass(this, SetPermissions.class);
            startActivityForResult(intent, Constant.SET_PERMISSION);
        } else
            initView();
    }

    public void initView() {
        // finish does not return, so the views and timer below are still set up; onDestroy cancels
        // that timer.
        if(skipSetting==1) {
            startMain();
            finish();
        }

        countdown = (TextView) findViewById(R.id.text_countdown);
        btnContinue = (Button) findViewById(R.id.button_continue);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                countdowntimer.cancel();
                startMain();   //start Activity
                finish();
            }
        });
        // The timer runs 10 s in total and ticks each second.
        countdowntimer = new MyCountdownTimer(10000, 1000);
        countdowntimer.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Both permission screens use Constant.SET_PERMISSION, so this one branch serves them. The
        // result code is ignored and the storage check is repeated instead.
        if (requestCode == Constant.SET_PERMISSION) {
            int card = PermissionGrant.isPermissionSDCard(this);
            if (card == 0) {
                policyView.setEnabled(false);
                initView();
            } else
                Common.showDialog(this,
                        getString(R.string.set_permission1), getString(R.string.set_permission),
                        getString(R.string.confirm_name),
                        null, null,
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                initView();
                            }
                        });
        }
    }

    private void startMain() {
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        startActivity(intent);
    }

    public void end() {
        finish();
    }

    @Override
    protected void onDestroy() {
        DLog.i(TAG, "onDestroy--->被终止");
        // Cancelling here keeps a running countdown from opening MainActivity after this screen is
        // gone.
        if (countdowntimer != null) {
            countdowntimer.cancel();
            countdowntimer = null;
        }
        super.onDestroy();
    }

    /**
     * 自定义定时器
     *
     */
    protected class MyCountdownTimer extends CountDownTimer {

        public MyCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // With 7400 ms left, 7400 / 1000 = 7, and "%2d" pads it to " 7"; the first tick shows
            // 10.
            countdown.setText(getString(R.string.lbl_jump) + String.format("%2d", millisUntilFinished / 1000));
        }

        @Override
        public void onFinish() {
            // Blanks the countdown text before handing over to MainActivity.
            countdown.setText("  ");
            startMain();
            finish();
        }
    }

}

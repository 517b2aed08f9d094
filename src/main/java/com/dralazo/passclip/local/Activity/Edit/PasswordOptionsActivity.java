/*
 * Lets the user pick a password length and character classes, writes them as "1"/"0" policy
 * strings into EditActivity.currentConfig, then asks ApiClient to generate a password under a
 * one-second indicator. onCreate loads the current policy into the seek bar and switches before
 * attaching listeners. The switch listener keeps kana exclusive of the other four classes. Next
 * rejects an empty selection and otherwise stores the options and generates. The indicator's
 * timeout either finishes with RESULT_OK or shows the text that generation returned.
 */
package com.dralazo.passclip.local.Activity.Edit;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import app.AppConfig;
import app.sync.ApiClient;

import com.dralazo.passclip.local.R;
import com.dralazo.passclip.local.View.ConfirmDialog;
import com.dralazo.passclip.local.View.IndicatorView;
import com.dralazo.passclip.local.View.PPRTitleBar;

/**
 * 任意生成パスワード設定
 */
public class PasswordOptionsActivity extends Activity implements View.OnClickListener, PPRTitleBar.TitleBarListener {

    private TextView lengthLabel;
    private SeekBar lengthSeekBar;
    private Switch lowerSwitch;
    private Switch upperSwitch;
    private Switch numberSwitch;
    private Switch symbolSwitch;
    private Switch kanaSwitch;

    private IndicatorView waitDialog;
    private String pendingResponse;

    /**
     * Snaps every change to an even value of at least 4, so progress 7 becomes 6 and 3 becomes 4;
     * the label shows the snapped value.
     */
    private final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (progress < 4) {
                progress = 4;
            }
            progress -= progress % 2;
            seekBar.setProgress(progress);
            lengthLabel.setText(getString(R.string.LS_E02_PasswordLength) + String.valueOf(progress));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Kana and the other four classes exclude each other: turning kana on turns the other four
     * off, and turning any of the four on turns kana off. The setChecked(false) calls re-enter
     * this listener with isChecked false, which changes nothing.
     */
    private final CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (compoundButton == kanaSwitch) {
                if (isChecked) {
                    lowerSwitch.setChecked(false);
                    upperSwitch.setChecked(false);
                    numberSwitch.setChecked(false);
                    symbolSwitch.setChecked(false);
                }
            } else {
                if (isChecked) {
                    kanaSwitch.setChecked(false);
                }
            }
        }
    };

    /**
     * A null result from buildPassword counts as success and closes the screen with RESULT_OK; any
     * other value is shown, and the screen stays open.
     */
    private final IndicatorView.TimeoutListener waitDialogListener = new IndicatorView.TimeoutListener() {
        @Override
        public void onTimeout() {
            waitDialog.hide();
            if (pendingResponse == null) {
                setResult(RESULT_OK);
                finish();
            } else {
                showMessage(pendingResponse, null);
            }
        }
    };

    /**
     * Returns false without touching the config when every switch is off, so onClick can show the
     * type error instead of generating.
     */
    private boolean saveSelection() {
        boolean lower = lowerSwitch.isChecked();
        boolean upper = upperSwitch.isChecked();
        boolean number = numberSwitch.isChecked();
        boolean symbol = symbolSwitch.isChecked();
        boolean kana = kanaSwitch.isChecked();
        if (!lower && !upper && !number && !symbol && !kana) {
            return false;
        }
        saveOptions(lower, upper, number, symbol, kana);
        return true;
    }

    private String buildPassword() {
        // パスワード生成呼出
        return new ApiClient(this).generatePassword(EditActivity.currentConfig);
    }

    private void storeOptions(int length, boolean lower, boolean upper, boolean number, boolean symbol, boolean kana) {
        EditActivity.currentConfig.pwPolicyLength = String.valueOf(length);
        EditActivity.currentConfig.pwPolicyLower = String.valueOf(lower ? 1 : 0);
        EditActivity.currentConfig.pwPolicyUpper = String.valueOf(upper ? 1 : 0);
        EditActivity.currentConfig.pwPolicyNumber = String.valueOf(number ? 1 : 0);
        EditActivity.currentConfig.pwPolicySymbolic = String.valueOf(symbol ? 1 : 0);
        EditActivity.currentConfig.pwPolicyKana = String.valueOf(kana ? 1 : 0);
        // optionUserpassword is fixed at "010" whatever classes are chosen.
        EditActivity.currentConfig.optionUserpassword = "010";
    }

    /**
     * Kana takes precedence even if the switches show it together with another class. That can
     * happen when the stored config had both set, because onCreate loads the switches before the
     * exclusivity listener is attached.
     */
    private void saveOptions(boolean lower, boolean upper, boolean number, boolean symbol, boolean kana) {
        if (kana) {
            lower = upper = number = symbol = false;
        }
        storeOptions(lengthSeekBar.getProgress(), lower, upper, number, symbol, kana);
    }

    private void showMessage(String message, DialogInterface.OnClickListener okListener) {
        new ConfirmDialog(this).showOk(message, okListener);
    }

    // PPRTitleBar.TitleBarListener
    @Override
    public void onRightClick() {
    }

    @Override
    public void onLeftClick() {
        finish();
    }

    // View.OnClickListener
    @Override
    public void onClick(View view) {
        if (saveSelection()) {
            waitDialog.show(1000L, waitDialogListener);
            pendingResponse = buildPassword();
        } else {
            showMessage(getString(R.string.LS_E02_TypeError), null);
        }
    }

    // Activity
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.init(getApplicationContext());
        // 画面設定
        setContentView(R.layout.activity_edit02);
        PPRTitleBar titleBar = (PPRTitleBar) findViewById(R.id.title_bar);
        titleBar.setOnTitleBarListener(this);
        titleBar.setTitle(getString(R.string.LS_E02_Title));
        titleBar.setButtonLeft(R.drawable.navigation_back);
        // 各Viewの設定
        waitDialog = new IndicatorView(this);
        waitDialog.setMessage(R.string.LS_E01_GeneratingPassword);
        lengthLabel = (TextView) findViewById(R.id.textPasswordCount);
        lengthSeekBar = (SeekBar) findViewById(R.id.seekPasswordCount);
        lowerSwitch = (Switch) findViewById(R.id.switchLower);
        upperSwitch = (Switch) findViewById(R.id.switchUpper);
        numberSwitch = (Switch) findViewById(R.id.switchNumber);
        symbolSwitch = (Switch) findViewById(R.id.switchSymbolic);
        kanaSwitch = (Switch) findViewById(R.id.switchKana);
        // 設定値を反映
        int length = Integer.parseInt(EditActivity.currentConfig.pwPolicyLength);
        if ((length % 2) != 0) {
            length--;
        }
        if (length < 4) {
            length = 4;
        } else if (length > 24) {
            length = 24;
        }
        lengthLabel.setText(getString(R.string.LS_E02_PasswordLength) + String.valueOf(length));
        lengthSeekBar.setProgress(length);
        // Attached after setProgress, so the initial value does not pass through seekListener.
        lengthSeekBar.setOnSeekBarChangeListener(seekListener);
        lowerSwitch.setChecked(EditActivity.currentConfig.pwPolicyLower.equals("1"));
        upperSwitch.setChecked(EditActivity.currentConfig.pwPolicyUpper.equals("1"));
        numberSwitch.setChecked(EditActivity.currentConfig.pwPolicyNumber.equals("1"));
        symbolSwitch.setChecked(EditActivity.currentConfig.pwPolicySymbolic.equals("1"));
        kanaSwitch.setChecked(EditActivity.currentConfig.pwPolicyKana.equals("1"));
        // スイッチのイベント設定
        lowerSwitch.setOnCheckedChangeListener(switchListener);
        upperSwitch.setOnCheckedChangeListener(switchListener);
        numberSwitch.setOnCheckedChangeListener(switchListener);
        symbolSwitch.setOnCheckedChangeListener(switchListener);
        kanaSwitch.setOnCheckedChangeListener(switchListener);
        ((Button) findViewById(R.id.buttonNext)).setOnClickListener(this);
    }
}

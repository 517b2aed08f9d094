/*
 * Collects a service name, an optional account and a password mode, writes them into the shared
 * EditActivity.currentConfig, and returns a result code to the calling screen. Pressing Next
 * copies the form into the config, derives the password policy fields from the chosen mode, and
 * then validates. Manual and automatic modes call ApiClient to generate a password while a
 * one-second indicator is shown, and the indicator's timeout decides whether to finish or show the
 * returned text. Custom mode skips generation and returns at once with a different code.
 */
package com.dralazo.passclip.local.Activity.Edit;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.AppConfig;
import app.sync.ApiClient;

import com.dralazo.passclip.local.R;
import com.dralazo.passclip.local.View.ConfirmDialog;
import com.dralazo.passclip.local.View.IndicatorView;
import com.dralazo.passclip.local.View.PPRTitleBar;

import java.util.Locale;

/**
 * アプリ登録画面
 */
public class AppPasswordEditActivity extends Activity implements View.OnClickListener, PPRTitleBar.TitleBarListener {

    private EditText appNameInput;
    private EditText accountInput;
    private EditText passwordInput;
    private RadioGroup passwordModeGroup;

    private IndicatorView waitDialog;
    /**
     * Holds what generatePassword returned for the latest Next press; the timeout listener treats
     * null as success and any other value as a message to show.
     */
    private String pendingResponse;

    /**
     * Shared by the layout background, the radio group and the Enter handler, so each of them can
     * dismiss the soft keyboard.
     */
    private final View.OnClickListener hideKeyboardListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // キーボード非表示処理
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    };

    /**
     * Manual mode enables the field with the minimum-length hint. Any other mode disables it and
     * clears its text and hint, so a typed password does not survive a switch away from manual
     * mode.
     */
    private final RadioGroup.OnCheckedChangeListener passwordModeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int buttonId) {
            hideKeyboardListener.onClick(radioGroup);
            if (buttonId == R.id.radioAppPasswordInput) {
                passwordInput.setEnabled(true);
                passwordInput.setHint(R.string.LS_E01_PasswordLengthMinimum);
                // EditActivity.passwordWarningShown is static, so the manual-input warning appears
                // only once until something else resets that flag, not once per visit to this
                // screen.
                if (EditActivity.passwordWarningShown == false) {
                    showMessage(getString(R.string.LS_E01_WarningInputPassword), null);
                    EditActivity.passwordWarningShown = true;
                }
            } else {
                passwordInput.setEnabled(false);
                passwordInput.setText(null);
                passwordInput.setHint(null);
            }
        }
    };

    /**
     * Consumes only the Enter key-down and hides the keyboard instead; returning false for every
     * other key leaves normal typing to the EditText.
     */
    private final View.OnKeyListener enterKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
            if (keyCode == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                hideKeyboardListener.onClick(view);
                return true;
            }
            return false;
        }
    };

    /**
     * Applies only to the password field's selection menu. onCreateActionMode removes paste and
     * returns true so the menu still opens with its other items, and onPrepareActionMode returns
     * false to report no change.
     */
    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // クリップボードからのペーストを禁止
            menu.removeItem(android.R.id.paste);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }
    };

    /**
     * Reads pendingResponse, which onClick sets right after starting the indicator. Null means
     * success: result code 2 is set and the screen closes. Any other value is shown in an OK
     * dialog and the form stays open.
     */
    private final IndicatorView.TimeoutListener waitDialogListener = new IndicatorView.TimeoutListener() {
        @Override
        public void onTimeout() {
            waitDialog.hide();
            if (pendingResponse == null) {
                setResultCode(2);
                finish();
            } else {
                showMessage(pendingResponse, null);
            }
        }
    };

    /**
     * Only the first failure is flagged. The service name check comes first, where null from
     * EditActivity.validateServiceName means valid. Then, in manual mode only, a password under 4
     * characters is flagged. For example, a valid name with the manual password "abc" sets the
     * error on the password field and returns false.
     */
    private boolean validateInput() {
        EditText errorTarget;
        String errorMessage;
        // 必須項目チェック
        errorMessage = EditActivity.validateServiceName(this);
        if (errorMessage != null) {
            errorTarget = appNameInput;
        } else if (passwordModeGroup.getCheckedRadioButtonId() == R.id.radioAppPasswordInput && passwordInput.getText().toString().length() < 4) {
            errorTarget = passwordInput;
            errorMessage = getString(R.string.LS_E01_ErrorInputNecessary
                    , getString(R.string.LS_E01_PasswordLengthMinimum));
        } else {
            return true;
        }
        errorTarget.setError(errorMessage);
        return false;
    }

    private String generatePassword(boolean useSeed) {
        // パスワード生成呼出
        return new ApiClient(this).generatePasswordFor(EditActivity.currentConfig, useSeed);
    }

    /**
     * A manual password is split at 8 characters: "abcdefghij" stores password "abcdefgh" and
     * passwordOverflow "ij", while "abcd" stores "abcd" and an empty overflow. Other modes store
     * empty strings in both fields.
     */
    private void saveFormValues() {
        EditActivity.currentConfig.name = appNameInput.getText().toString();
        EditActivity.currentConfig.account = accountInput.getText().toString();
        if (passwordModeGroup.getCheckedRadioButtonId() == R.id.radioAppPasswordInput) {
            String value = passwordInput.getText().toString();
            if (value.length() > 8) {
                EditActivity.currentConfig.password = value.substring(0, 8);
                EditActivity.currentConfig.passwordOverflow = value.substring(8);
            } else {
                EditActivity.currentConfig.password = value;
                EditActivity.currentConfig.passwordOverflow = "";
            }
        } else {
            EditActivity.currentConfig.password = "";
            EditActivity.currentConfig.passwordOverflow = "";
        }
    }

    /**
     * Always reports RESULT_OK; the caller tells the paths apart by the "response" extra, which is
     * 1 for custom mode and 2 after generation.
     */
    private void setResultCode(int code) {
        Intent intent = new Intent();
        intent.putExtra("response", code);
        setResult(RESULT_OK, intent);
    }

    /**
     * Must run after saveFormValues, because manual mode takes its length from the password and
     * overflow just stored. The 10-character example gives pwPolicyLength "10", pwPolicyKana "0"
     * and optionUserpassword "011". Other modes use length 8 with kana on, giving "8", "1" and
     * "010". Lower, upper, number and symbol are always reset to "0".
     */
    private void fillPasswordParams() {
        final int passwordLength;
        final boolean passwordKana;
        if (passwordModeGroup.getCheckedRadioButtonId() == R.id.radioAppPasswordInput) {
            passwordLength = EditActivity.currentConfig.password.length() + EditActivity.currentConfig.passwordOverflow.length();
            passwordKana = false;
        } else {
            passwordLength = 8;
            passwordKana = true;
        }
        EditActivity.currentConfig.optionUserpassword = String.format(Locale.JAPAN, "01%d", passwordKana ? 0 : 1);
        EditActivity.currentConfig.pwPolicyLength = String.valueOf(passwordLength);
        EditActivity.currentConfig.pwPolicyKana = String.valueOf(passwordKana ? 1 : 0);
        EditActivity.currentConfig.pwPolicyLower = String.valueOf(0);
        EditActivity.currentConfig.pwPolicyUpper = String.valueOf(0);
        EditActivity.currentConfig.pwPolicyNumber = String.valueOf(0);
        EditActivity.currentConfig.pwPolicySymbolic = String.valueOf(0);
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
        switch (view.getId()) {
            case R.id.buttonNext:
                // The config is updated before validation, so it holds the typed values and
                // derived policy even when validateInput fails and the screen stays open.
                saveFormValues();
                fillPasswordParams();
                if (!validateInput()) {
                    break;
                }
                String response;
                switch (passwordModeGroup.getCheckedRadioButtonId()) {
                    case R.id.radioAppPasswordInput:
                        // The indicator starts before the generate call so it is up while
                        // ApiClient works. Manual mode passes true as useSeed and automatic mode
                        // passes false.
                        waitDialog.show(1000L, waitDialogListener);
                        response = generatePassword(true);
                        break;
                    case R.id.radioAppPasswordAuto:
                        waitDialog.show(1000L, waitDialogListener);
                        response = generatePassword(false);
                        break;
                    case R.id.radioAppPasswordCustom:
                        setResultCode(1);
                        finish();
                        return;
                    default:
                        return;
                }
                pendingResponse = response;
                break;
        }
    }

    // Activity
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.init(getApplicationContext());
        // 入力欄初期化時にキーボードを表示しない
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // 画面設定
        setContentView(R.layout.activity_edit01);
        PPRTitleBar titleBar = (PPRTitleBar) findViewById(R.id.title_bar);
        titleBar.setOnTitleBarListener(this);
        titleBar.setTitle(getString(R.string.LS_E01_Title));
        titleBar.setButtonLeft(R.drawable.navigation_back);
        // 各Viewの設定
        appNameInput = (EditText) findViewById(R.id.editAppName);
        accountInput = (EditText) findViewById(R.id.editAppAccount);
        passwordInput = (EditText) findViewById(R.id.editAppPassword);
        waitDialog = new IndicatorView(this);
        waitDialog.setMessage(R.string.LS_E01_GeneratingPassword);
        ((LinearLayout) findViewById(R.id.linearMain)).setOnClickListener(hideKeyboardListener);
        appNameInput.setText(EditActivity.currentConfig.name);
        appNameInput.setHint(getString(R.string.LS_E01_InputNecessary, getString(R.string.LS_CMN_ServiceName)));
        appNameInput.setHintTextColor(getResources().getColor(R.color.LightGray));
        appNameInput.setNextFocusDownId(appNameInput.getId());
        appNameInput.setOnKeyListener(enterKeyListener);
        accountInput.setText(EditActivity.currentConfig.account);
        accountInput.setHint(getString(R.string.LS_E01_InputOptional, getString(R.string.LS_CMN_UserName)));
        accountInput.setHintTextColor(getResources().getColor(R.color.LightGray));
        accountInput.setNextFocusDownId(accountInput.getId());
        accountInput.setOnKeyListener(enterKeyListener);
        passwordInput.setHintTextColor(getResources().getColor(R.color.LightGray));
        passwordInput.setCustomSelectionActionModeCallback(actionModeCallback);
        passwordInput.setNextFocusDownId(passwordInput.getId());
        passwordInput.setOnKeyListener(enterKeyListener);
        passwordInput.setFilters(AppConfig.RecordCalc.inputFilters());
        passwordModeGroup = (RadioGroup) findViewById(R.id.radioAppPassword);
        ((RadioButton) findViewById(R.id.radioAppPasswordAuto)).setChecked(true);
        passwordModeGroup.setOnCheckedChangeListener(passwordModeListener);
        ((Button) findViewById(R.id.buttonNext)).setOnClickListener(this);
    }
}

/*
 * Collects the e-mail address that starts sign-up and runs the activation chain. onCreate at once
 * stacks a pattern screen on top of this one. The Next button checks the address and asks the
 * server for an activation ticket on a worker thread, and success opens PasscodeActivity2 with the
 * address and the session id the server returned. Results come back through onActivityResult, told
 * apart by the three request codes: a set pattern keeps this screen, a finished passcode step
 * opens the sign-up guidance, and closing that guidance reports RESULT_OK to the caller.
 */
package com.dralazo.passclip.local.Activity.Activate;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.AppConfig;
import app.sync.ApiClient;

import com.dralazo.passclip.local.Activity.Pattern.PatternActivity;
import com.dralazo.passclip.local.R;
import com.dralazo.passclip.local.View.ConfirmDialog;
import com.dralazo.passclip.local.View.PPRTitleBar;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * サインアップの最初の画面。
 * メールアドレス入力、アクティベーションへの一連の流れの中心に位置するActivity。
 * パスコード入力を続けて呼び出す。
 */

public class ActivateActivity extends Activity implements View.OnClickListener {

    // startActivityForResultのリクエストコード
    private static final int REQUEST_CODE_PATTERN = 10001;
    /**
     * Passcode step; only its RESULT_OK leads on to the sign-up finished guidance, any other
     * result finishes this screen.
     */
    private static final int REQUEST_CODE_PASSCODE = 10002;
    /**
     * Guidance step; whatever it returns, this activity sets RESULT_OK and finishes.
     */
    private static final int REQUEST_CODE_FINISH_SIGNUP = 10003;

    /**
     * Address field, read by validateEmail and read again by onClick to send the same text to the
     * server.
     */
    private EditText emailEdit;
    /**
     * Taken from the TrialSignup extra, false when absent; openNextScreen picks the pattern screen
     * by it.
     */
    private boolean trialSignup;
    /**
     * Written by requestActivation on the worker thread and read on the UI thread when the
     * passcode screen opens; it stays unchanged when the server returned an error or no response,
     * and optString makes it an empty string when the response lacks session_id.
     */
    private String sessionId;

    //------------------------------------------------------------------------------------------
    //	キー入力のイベントハンドラー
    //------------------------------------------------------------------------------------------
    private final View.OnClickListener hideKeyboardListener = new View.OnClickListener() {
        // Shared by a tap on the main layout and by the Enter key; hides the soft keyboard from
        // the window of the view that was tapped or typed in.
        public void onClick(View v) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // getSystemService can return null; then nothing is hidden.
            if (imm != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    };

    private final View.OnKeyListener enterKeyListener = new View.OnKeyListener() {
        public boolean onKey(View v, int keyCode, KeyEvent event) {
// Enterキーが押されたら、キーボードを閉じる
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                hideKeyboardListener.onClick(v);
                // Returning true consumes the Enter press so its default handling does not run;
                // key up events and all other keys return false and go on as usual.
                return true;
            }
            return false;
        }
    };

    //------------------------------------------------------------------------------------------
    //	ユーザーの検定
    //------------------------------------------------------------------------------------------
// onClick()の内部処理。
    private boolean validateEmail() {
        String mailAddress = emailEdit.getText().toString();
        boolean ok = false;
        if (!mailAddress.isEmpty()) {
            Pattern pattern = Pattern.compile("^([^@\\s]+)@((?:[-a-z0-9]+\\.)+[a-z]{2,})$", Pattern.CASE_INSENSITIVE);
            Matcher m = pattern.matcher(mailAddress);
            ok = m.find();
        }
        if (!ok) {
            // An empty or rejected address marks the field with its own hint text as the error,
            // and false keeps onClick from sending anything.
            emailEdit.setError(emailEdit.getHint());
        }
        return ok;
    }

    private String requestActivation(String mailAddress) {
        // Runs on the worker thread started by onClick; returns the error text from createTicket,
        // or null on success.
        ApiClient request = new ApiClient(this);
        request.serverUrl = AppConfig.Config.SERVER_URL;
        String errorMessage = request.createTicket(mailAddress, "activate");
        JSONObject result = request.getResponse();
        if (errorMessage == null && result != null) {
            sessionId = result.optString("session_id");    // 後半でセッションIDを使う
        }
        return errorMessage;
    }

    //------------------------------------------------------------------------------------------
//	エラーメッセージ
//------------------------------------------------------------------------------------------
    private void showMessage(String message, DialogInterface.OnClickListener listener) {
        // Shows the text in a ConfirmDialog with an OK button; the listener is handed to that
        // dialog.
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.showOk(message, listener);
    }

    //------------------------------------------------------------------------------------------
//	終了通知
//------------------------------------------------------------------------------------------
// サインアップが終了したら表示する画面
    private void showSignupFinished() {
        GuidanceActivity.GuidanceKind kind = GuidanceActivity.GuidanceKind.SignupFinished;
        Intent intent = new Intent(this, GuidanceActivity.class);
        intent.putExtra("GuidanceKind", kind);
        // Its result arrives as REQUEST_CODE_FINISH_SIGNUP, which sets RESULT_OK and finishes this
        // activity.
        startActivityForResult(intent, REQUEST_CODE_FINISH_SIGNUP);
    }

    //------------------------------------------------------------------------------------------
//	新規登録
//------------------------------------------------------------------------------------------
// パターン入力画面を開く
    private void openNextScreen() {
        Intent intent;
        // A trial sign-up gets PatternActivity in MODE_AUTH, any other gets TrialPatternActivity;
        // both report back under REQUEST_CODE_PATTERN.
        if (trialSignup) {
            intent = new Intent(this, PatternActivity.class);
            intent.putExtra("mode", PatternActivity.MODE_AUTH);
        } else {
            intent = new Intent(this, TrialPatternActivity.class);
        }
        startActivityForResult(intent, REQUEST_CODE_PATTERN);
    }

//------------------------------------------------------------------------------------------
    private void openPasscode(String mailAddress, String sessionId) {
        // The session id is the one requestActivation stored; PasscodeActivity2 reads both extras
        // under these exact keys.
        Intent intent = new Intent(this, PasscodeActivity2.class);
        intent.putExtra("MailAddress", mailAddress);
        intent.putExtra("SessionId", sessionId);
        startActivityForResult(intent, REQUEST_CODE_PASSCODE);
    }

//------------------------------------------------------------------------------------------
//	親子関係
//------------------------------------------------------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Breaking out of the switch reaches finish(): that covers a pattern or passcode screen
        // closed without RESULT_OK, and the guidance returning in any way.
        switch (requestCode) {
            case REQUEST_CODE_PATTERN:
                if (resultCode == RESULT_OK) {
// パターンが設定されたら、この画面に留まる
                    return;
                }
                break;
            case REQUEST_CODE_PASSCODE:
                if (resultCode == RESULT_OK) {
                    showSignupFinished();
                    return;
                }
                break;
            case REQUEST_CODE_FINISH_SIGNUP:
                setResult(RESULT_OK);
                break;
            default:
                // Unknown request codes leave this activity open.
                return;
        }
        finish();
    }

    //------------------------------------------------------------------------------------------
//	OnClickListener implements
//------------------------------------------------------------------------------------------
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.buttonNext) {
// アクティベーションを処理して、次の画面へ移行
            if (validateEmail()) {
                // Read here on the UI thread so the worker thread works on a fixed string.
                final String mailAddress = emailEdit.getText().toString();
                // The activation request runs on a background thread; back on the UI thread the
                // passcode screen opens only when it returned no error.
                new Thread(new Runnable() {
                    public void run() {
                        final String errorMessage = requestActivation(mailAddress);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (errorMessage == null) {
                                    openPasscode(mailAddress, sessionId);
                                } else {
                                    showMessage(errorMessage, null);
                                }
                            }
                        });
                    }
                }).start();
            }
        } else if (viewId == R.id.buttonSupportSite) {
// サポートサイト
            String supportUrl = AppConfig.Config.baseUrl + "support";
            // Opens the support page under AppConfig's base URL in whatever app handles
            // ACTION_VIEW for it.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(supportUrl)));
        }
    }

    //------------------------------------------------------------------------------------------
//	Activity lifecycle
//------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = this.getApplicationContext();
        // Configuration is loaded before anything below reads AppConfig values.
        AppConfig.init(context);

        Window window = getWindow();
        // Keeps the soft keyboard hidden when the screen appears, even with focus in the address
        // field.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_activate);

        PPRTitleBar titleBar = (PPRTitleBar) findViewById(R.id.title_bar);
        titleBar.setVisibility(View.GONE);    // 最初のActivityにタイトルバーを表示しない

        Intent intent = getIntent();
        trialSignup = intent.getBooleanExtra("TrialSignup", false);

        emailEdit = (EditText) findViewById(R.id.editEmail);

        LinearLayout mainView = (LinearLayout) findViewById(R.id.linearMain);
        // A tap on the main layout outside the field hides the keyboard.
        mainView.setOnClickListener(hideKeyboardListener);

        TextView infoMessage = (TextView) findViewById(R.id.textExplanation);
        infoMessage.setText(R.string.LS_SUM_MailAddressDescription);

        emailEdit.setOnKeyListener(enterKeyListener);

        Button button = (Button) findViewById(R.id.buttonSupportSite);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(this);

        button = (Button) findViewById(R.id.buttonNext);
        button.setText(R.string.LS_SUM_NextButton);
        button.setOnClickListener(this);

        // Called last so the pattern screen opens over this one as soon as it is created; after
        // RESULT_OK the user is back here to enter the address.
        openNextScreen();
    }
}

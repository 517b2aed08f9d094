/*
 * Starts a reset flow. The user enters an email address, a reset ticket is requested from the
 * server, and on success three screens run in order, each launched for a result:
 * PasscodeResetActivity, RestoreKeyCheckActivity and PatternSettingActivity. onActivityResult
 * moves to the next step only on RESULT_OK and finishes on any other result, so backing out of any
 * step ends the whole flow. The session ID from the ticket response is kept in a field and handed
 * to the passcode screen. Tapping the background or pressing Enter in the field hides the soft
 * keyboard.
 */
package com.dralazo.passclip.local.Activity.Setting;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.sync.ApiClient;

import app.AppConfig;

import com.dralazo.passclip.local.R;
import com.dralazo.passclip.local.View.ConfirmDialog;
import com.dralazo.passclip.local.View.PPRTitleBar;

import org.json.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmailActivationActivity extends Activity implements
        View.OnClickListener, PPRTitleBar.TitleBarListener {

    private EditText emailField;
    /**
     * Written by requestReset on the worker thread and read on the UI thread inside the
     * runOnUiThread block. It starts as null in onCreate and is replaced only by a successful
     * request that returned a response.
     */
    private String sessionId;

    /**
     * Attached to the main layout and also called by enterKeyListener; the null check skips hiding
     * when the input method service is unavailable.
     */
    private final View.OnClickListener hideKeyboardListener = new View
            .OnClickListener() {

        @Override
        public void onClick(View view) {
            InputMethodManager manager = (InputMethodManager) EmailActivationActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager != null) {
                manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    };
    private final View.OnKeyListener enterKeyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            // Consuming Enter's key down only hides the keyboard and does not submit.
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                EmailActivationActivity.this.hideKeyboardListener
                        .onClick(view);
                return true;
            }
            return false;
        }
    };


    /**
     *  email入力文字の検証
     */
    private boolean validateEmail()
    {
        boolean isValid = true;
        String mailAddress = emailField.getText().toString();

        // An empty address fails at once, without running the regex.
        if (mailAddress.isEmpty()) {
            isValid = false;
        } else {
            // Requires a non-blank local part, an @, and dotted labels ending in a TLD of at least
            // two letters, in either case.
            String regex = "^([^@\\s]+)@((?:[-a-z0-9]+\\.)+[a-z]{2,})$";
            Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(mailAddress);
            isValid = matcher.find();
        }

        if (!isValid) {
            // The field's own hint text is reused as the error message.
            emailField.setError(emailField.getHint());
        }
        return isValid;
    }


    /**
     *  リセット要求を送信し、セッションIDを取得
     */
    private String requestReset(String mailAddress)
    {
        ApiClient client = new ApiClient(this);

        // The literal "reset" passed here is the same one PasscodeResetActivity passes to
        // readTicket for the same address.
        String  error = client.createTicket( mailAddress, "reset");
        JSONObject  responseJson = client.getResponse();
        // The session ID is taken only when there is no error and a response exists; otherwise
        // sessionId keeps its earlier value.
        if (error == null && responseJson != null)
            sessionId = responseJson.optString ("session_id");
        return error;
    }


    /**
     * ダイアログ　実行処理
     */
    private void showDialog(String message, DialogInterface.OnClickListener listener) {
        (new ConfirmDialog(this)).showOk(message, listener);
    }

    /**
     *  passcode入力
     */
    private void openPasscodeActivity(String mailAddress, String sessionId)
    {
        Intent intent = new Intent(this, PasscodeResetActivity.class);
        // These extra keys must match the getStringExtra calls in PasscodeResetActivity.onCreate.
        intent.putExtra( "MailAddress", mailAddress );
        intent.putExtra( "SessionId", sessionId );
        // The request codes 12001, 12002 and 12003 tell onActivityResult which of the three steps
        // has returned.
        startActivityForResult( intent, 12001 );
    }

    private void openRestoreKeyCheck()
    {
        Intent intent = new Intent( this, RestoreKeyCheckActivity.class );
        startActivityForResult( intent, 12002 );
    }
    private void openPatternSetting() {
        Intent i = new Intent(this, PatternSettingActivity.class);
        this.startActivityForResult(i, 12003);
    }


    
    @Override
    public void onRightClick()
    {
        
    }
    
    @Override
    public void onLeftClick()
    {
        finish();
        
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The steps advance in a fixed order: passcode (12001), then restore key check (12002),
        // then pattern (12003).
        if (requestCode == 12001)
        {
            if (resultCode == RESULT_OK)
                openRestoreKeyCheck();
            else
                finish();
        }
        else if (requestCode == 12002)
        {
                if (resultCode == RESULT_OK)
                    openPatternSetting();
                else
                    finish();
        }
        else if (requestCode == 12003)
        {
                // Only an OK from the pattern step is passed to this screen's caller as RESULT_OK.
                // In every other case the activity finishes with Android's default
                // RESULT_CANCELED.
                if (resultCode == RESULT_OK) {
                    setResult( RESULT_OK );
                }
                finish();
        }
    }
    
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonNext:
                if (this.validateEmail()) {
                    // Read on the UI thread before the worker starts, and declared final so the
                    // anonymous Runnables can capture it.
                    final String mailAddress = this.emailField.getText().toString();
                    // The reset request runs on a background thread; its result is shown on the UI
                    // thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // requestReset also sets sessionId on this thread. That value is read
                            // only in the posted Runnable, after requestReset has returned.
                            final String error = requestReset( mailAddress);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (error == null) {
                                        openPasscodeActivity(mailAddress, sessionId);
                                    } else {
                                        // The error text from ApiClient is shown with no listener,
                                        // so the dialog only dismisses and the user can correct
                                        // the address and retry.
                                        showDialog(error, null);
                                    }
                                }
                            });
                        }
                    }).start();
                }
            default:
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );
        AppConfig.init( getApplicationContext() );
        getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
        setContentView( R.layout.activity_activate );
        
        PPRTitleBar     titleBar = (PPRTitleBar) findViewById( R.id.title_bar );
        titleBar.setOnTitleBarListener( this );
        titleBar.setTitle( getString( R.string.LS_ST5_Title ) );
        titleBar.setButtonLeft( R.drawable.navigation_back );
        
        
        this.emailField = (EditText) findViewById( R.id.editEmail );
        this.sessionId = null;
        
        LinearLayout layout = (LinearLayout) findViewById( R.id.linearMain );
        // Tapping anywhere on the main layout outside the field hides the keyboard.
        layout.setOnClickListener(this.hideKeyboardListener);


        TextView explanationLabel = (TextView) findViewById( R.id.textExplanation );
        explanationLabel.setText( R.string.LS_ST5_ResetDescription );


        this.emailField.setOnKeyListener(this.enterKeyListener);

        Button  button;
        
        button = (Button) findViewById( R.id.buttonNext );
        button.setOnClickListener( this );
    }
}

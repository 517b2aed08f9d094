/*
 * Third step of the reset flow. The user types the restore key, and it is compared with the key
 * saved in SettingStore. A match finishes with RESULT_OK, which lets EmailActivationActivity open
 * the pattern screen. A mismatch shows an error dialog. From the third failed attempt on, that
 * dialog's OK closes the screen without RESULT_OK, which ends the caller's flow. Tapping the
 * background or pressing Enter in the field hides the keyboard.
 */
package com.dralazo.passclip.local.Activity.Setting;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.store.SettingStore;

import app.AppConfig;

import com.dralazo.passclip.local.R;
import com.dralazo.passclip.local.View.ConfirmDialog;
import com.dralazo.passclip.local.View.PPRTitleBar;

public class RestoreKeyCheckActivity extends Activity implements
        View.OnClickListener, PPRTitleBar.TitleBarListener
{
    private EditText restoreKeyField;
    /**
     * Counts checks made since onCreate, which sets it to 0; a recreated activity therefore starts
     * counting again.
     */
    private int failCount;


    /**
     * Attached to the main layout and also called by enterKeyListener; the null check skips hiding
     * when the input method service is unavailable.
     */
    private final View.OnClickListener hideKeyboardListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            InputMethodManager manager = (InputMethodManager) RestoreKeyCheckActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager != null) {
                manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    };
    private final View.OnKeyListener enterKeyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            // Only the key-down of Enter is consumed, and it only hides the keyboard; checking
            // still needs the Next button.
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                RestoreKeyCheckActivity.this.hideKeyboardListener
                        .onClick(view);
                return true;
            }
            return false;
        }
    };



    /**
     * リストア用のpasswordの正誤判定
     */
    private String checkRestoreKey(String restoreKey)
    {
        String  error = null;
        SettingStore store = new SettingStore( this );
        
        
        // A null key is treated as empty text before the comparison.
        if (restoreKey == null)
            restoreKey = "";
        // The comparison is exact and case-sensitive. equals is called on the stored value, so
        // getRestoreKey must not return null.
        if (!store.getRestoreKey().equals( restoreKey ))
        {
            error = getString( R.string.LS_ST7_ErrorRestoreKey );
        }
        // Incremented on every check, including a match, but a match finishes the screen at once.
        failCount++;
        return error;
    }

    /**
     * ダイアログ　実行処理
     */
    private void showDialog(String message, DialogInterface.OnClickListener listener) {
        (new ConfirmDialog(this)).showOk(message, listener);
    }


    final private DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    };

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
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonNext:
                String restoreKey = this.restoreKeyField.getText().toString();
                String error = this.checkRestoreKey( restoreKey );
                if (error == null)
                {
                    // EmailActivationActivity reads this under request code 12002 to open
                    // PatternSettingActivity.
                    setResult( RESULT_OK );
                    finish();
                } else
                {
                    // For example, after the first and second failures the listener is null and
                    // the dialog only dismisses. On the third, closeListener finishes the screen
                    // when OK is tapped.
                    boolean needClose = this.failCount >= 3;
                    DialogInterface.OnClickListener listener = null;
                    if (needClose)
                        listener = this.closeListener;
                    this.showDialog( error, listener);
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
        setContentView( R.layout.activity_setting07 );
        
        PPRTitleBar     titleBar = (PPRTitleBar) findViewById( R.id.title_bar );
        titleBar.setOnTitleBarListener( this );
        titleBar.setTitle( getString( R.string.LS_ST7_Title ) );
        titleBar.setButtonLeft( R.drawable.navigation_back );

        this.restoreKeyField = (EditText) findViewById( R.id.editRestorekey );
        this.failCount = 0;
        
        LinearLayout layout = (LinearLayout) findViewById( R.id.linearMain );
        layout.setOnClickListener(this.hideKeyboardListener);


        this.restoreKeyField.setOnKeyListener( this.enterKeyListener );
        // These are the same filters RestoreKeyActivity uses, so a key saved there can be typed
        // here unchanged.
        this.restoreKeyField.setFilters( AppConfig.RecordCalc.inputFilters() );
        
        Button  button;
        
        button = (Button) findViewById( R.id.buttonNext );
        button.setOnClickListener( this );
    }
}

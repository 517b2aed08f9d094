/*
 * Lets the user generate a restore key on the server, edit it, and save it together with the
 * stored pattern, sort table and AES key. Generate and save each show an IndicatorView for 1000
 * ms, run their ApiClient call, and leave the outcome in errorMessage; the saving flag tells
 * progressCallback which of the two just ran. On timeout the callback does one of three things:
 * puts a generated key into the field, shows a post-save message whose OK closes the screen, or
 * shows the error and stays. A generated key reaches SettingStore only through a later save.
 */
package com.dralazo.passclip.local.Activity.Setting;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import app.store.AppRecord;
import app.store.SettingStore;
import app.sync.ApiClient;

import app.AppConfig;

import com.dralazo.passclip.local.R;
import com.dralazo.passclip.local.View.ConfirmDialog;
import com.dralazo.passclip.local.View.IndicatorView;
import com.dralazo.passclip.local.View.PPRTitleBar;

public class RestoreKeyActivity
 extends Activity
 implements View.OnClickListener, PPRTitleBar.TitleBarListener
{
    /**
     * Created once in onCreate and shared by the generate and save calls.
     */
    ApiClient             api;
    private SettingStore  settings;
    private EditText      restoreKeyField;
    
    private String        errorMessage;
    /**
     * Written only when generation succeeds, and read by progressCallback to fill the field.
     */
    private String        pendingKey;
    /**
     * Chooses which branch progressCallback takes. It is false after onCreate and after every
     * callback run, and true only after startSave.
     */
    private boolean       saving;
    
    private IndicatorView progressDialog;
    /**
     * Runs after the 1000 ms indicator; errorMessage null means generation succeeded (pendingKey
     * filled) or a save succeeded, otherwise it holds the generation or save error message.
     */
    private final IndicatorView.TimeoutListener progressCallback = new IndicatorView.TimeoutListener()
    {
        @Override
        public void    onTimeout()
        {
            progressDialog.hide();
            
            if (errorMessage == null)
            {
                // With errorMessage null and saving false, generation returned null and pendingKey
                // holds the key built from rec.password and rec.passwordOverflow.
                if (!saving)
                    restoreKeyField.setText( pendingKey );
                else
                {
                    final String    topMessage;
                    // The message depends on whether the saved text was empty. For example,
                    // clearing the field and saving writes an empty key and shows the deleted-key
                    // message.
                    if (restoreKeyField.getText().toString().isEmpty())
                        topMessage = getString( R.string.LS_ST4_DeletedRestoreKey );
                    else
                        topMessage = getString( R.string.LS_ST4_SavedRestoreKey );
                    
                    showDialog( topMessage, closeListener);
                }
            }
            else
                showDialog( errorMessage, null );
            // Cleared after every run, so any later callback is treated as a generation unless
            // startSave sets it again.
            saving = false;
        }
    };
    private final DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            RestoreKeyActivity.this.finish();
        }
    };
    
    private String  generateRestoreKey()
    {
        // The policy values are passed as strings: length "8", lowercase, digits and uppercase
        // "1", kana and symbols "0".
        AppRecord   rec = new AppRecord();
        
        // 8文字、英大文字・小文字・数字で生成
        rec.optionUserpassword = "000";
        rec.pwPolicyLength = String.valueOf( 8 );
        rec.pwPolicyKana   = "0";
        rec.pwPolicyLower  = "1";
        rec.pwPolicyNumber = "1";
        rec.pwPolicyUpper  = "1";
        rec.pwPolicySymbolic = "0";
        String  error = api.generatePassword( rec );
        
        if (error == null)
            pendingKey = rec.password + rec.passwordOverflow;
        return error;
    }
    
    private void startGenerate()
    {
        progressDialog.setMessage( R.string.LS_ST4_CreatingRestoreKey );
        progressDialog.show( 1000L, progressCallback );
        
        errorMessage = generateRestoreKey();
        saving = false;
    }
    
    private void startSave()
    {
        progressDialog.setMessage( R.string.LS_ST4_SavingRestoreKey );
        progressDialog.show( 1000L, progressCallback );
        
        // errorMessage here holds the write error, or null on success, and reuses the same
        // callback path as generation.
        errorMessage = saveRestoreKey( restoreKeyField.getText().toString() );
        saving = true;
    }
    
    private void showDialog(String message, DialogInterface.OnClickListener listener)
    {
        (new ConfirmDialog(this)).showOk(message, listener);
    }
    
    private String saveRestoreKey(String restoreKey)
    {
        String  writeError = api.writeUserPattern(
                                                  settings.getPattern (), settings.getSortTable(), settings.getAesKey(), restoreKey);
        if (writeError == null)
        {
            // The local restore key changes only after the server accepts the write.
            // RestoreKeyCheckActivity later compares input against this stored value.
            settings.setRestoreKey( restoreKey );
        }
        return writeError;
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
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.buttonGenerate:
                startGenerate();
                break;
            case R.id.buttonSave:
                startSave();
                break;
            default:
                break;
        }
        
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppConfig.init( getApplicationContext() );
        getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
        setContentView( R.layout.activity_setting04 );
        
        settings = new SettingStore( this );
        api = new ApiClient( this );
        progressDialog = new IndicatorView( this );
        
        PPRTitleBar     titleBar = (PPRTitleBar) findViewById( R.id.title_bar );
        titleBar.setOnTitleBarListener( this );
        titleBar.setTitle( getString( R.string.LS_ST4_Title ) );
        titleBar.setButtonLeft( R.drawable.navigation_back );
        
        
        restoreKeyField = (EditText) findViewById( R.id.editRestoreKey );
        // These are the same AppConfig.RecordCalc filters that RestoreKeyCheckActivity puts on its
        // field, so keys are typed under the same character rules in both screens.
        restoreKeyField.setFilters(AppConfig.RecordCalc.inputFilters());
        // Shows the currently stored key, so saving without edits rewrites the same value.
        restoreKeyField.setText( settings.getRestoreKey() );
        
        Button  button;
        
        button = (Button) findViewById( R.id.buttonGenerate );
        button.setOnClickListener( this );
        button = (Button) findViewById( R.id.buttonSave );
        button.setOnClickListener( this );
        
        saving = false;
    }
}

/*
 * Second step of the reset flow started by EmailActivationActivity. It shows the address received
 * in the intent extras. When Next is pressed, it asks the server through ApiClient.readTicket to
 * confirm the reset ticket for that address and session ID. A null error finishes with RESULT_OK,
 * which lets the caller open the restore key check. An error is shown in a dialog and the screen
 * stays open so Next can be pressed again. Leaving through the title bar's back button finishes
 * without a result.
 */
package com.dralazo.passclip.local.Activity.Setting;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.sync.ApiClient;

import app.AppConfig;

import com.dralazo.passclip.local.R;
import com.dralazo.passclip.local.View.ConfirmDialog;
import com.dralazo.passclip.local.View.PPRTitleBar;

public class PasscodeResetActivity extends Activity implements
        View.OnClickListener, PPRTitleBar.TitleBarListener {


    private String mailAddress;
    private String sessionId;


    private String resetPasscode(String mailAddress, String sessionId) {
        ApiClient client = new ApiClient(this);

        // The literal "reset" and the session ID must match those used by createTicket in
        // EmailActivationActivity; a null return means the ticket was accepted.
        String error = client.readTicket( mailAddress, "reset", sessionId );
        return error;
    }


    /**
     * ダイアログ　実行処理
     */
    private void showDialog(String message, DialogInterface.OnClickListener listener) {
        (new ConfirmDialog(this)).showOk(message, listener);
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
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonNext:
                String error = this.resetPasscode( this.mailAddress, this.sessionId);
                if (error == null) {
                    // EmailActivationActivity reads this RESULT_OK under request code 12001 to
                    // move on to RestoreKeyCheckActivity.
                    setResult( RESULT_OK );
                    finish();
                } else {
                    // No listener is passed, so the dialog only dismisses, and the same address
                    // and session ID are sent again on the next press.
                    this.showDialog(error, null);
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
        setContentView( R.layout.activity_passcode );
        
        // The keys "MailAddress" and "SessionId" match the putExtra calls in
        // EmailActivationActivity.openPasscodeActivity.
        this.mailAddress = getIntent().getStringExtra( "MailAddress" );
        this.sessionId = getIntent().getStringExtra( "SessionId" );
        
        PPRTitleBar     titleBar = (PPRTitleBar) findViewById( R.id.title_bar );
        titleBar.setOnTitleBarListener( this );
        titleBar.setTitle( getString( R.string.LS_ST6_Title ) );
        titleBar.setButtonLeft( R.drawable.navigation_back );
        
        TextView    explanationLabel = (TextView) findViewById( R.id.textExplanation );
        explanationLabel.setText( R.string.LS_ST6_ResetDescription );
        
        TextView    mailAddressLabel = (TextView) findViewById( R.id.textEmail );
        mailAddressLabel.setText( this.mailAddress );
        
        Button  button;
        
        button = (Button) findViewById( R.id.buttonNext );
        button.setOnClickListener( this );
    }
}

/*
 * Final step of the reset flow. The user picks a pattern on a PPRPatternSettingView and registers
 * it through WebPassClipBridge.registerNewSecret. The register button is enabled only while the
 * view reports exactly four entries. A successful registration shows a done message whose OK
 * closes the screen, and a failure shows the returned error while keeping the screen open. Leaving
 * through the title bar's back button or the hardware back key first shows a confirmation dialog.
 */
package com.dralazo.passclip.local.Activity.Setting;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.AppConfig;

import com.dralazo.passclip.local.R;
import com.dralazo.passclip.local.Utilties.WebPassClipBridge;
import com.dralazo.passclip.local.View.ConfirmDialog;
import com.dralazo.passclip.local.View.PPRPatternSettingView;
import com.dralazo.passclip.local.View.PPRTitleBar;

public class PatternSettingActivity extends Activity implements View.OnClickListener, PPRTitleBar.TitleBarListener{

    private PPRPatternSettingView patternView;
    private Button registerButton;

    /**
     * Called by the pattern view on each change, and enables registering only at exactly four
     * entries. For example, three or five entries leave the button disabled.
     */
    private final PPRPatternSettingView.PatternSettingListener patternListener = new PPRPatternSettingView
            .PatternSettingListener() {
        @Override
        public void onPatternChanged(String[] patternString) {
            PatternSettingActivity.this.registerButton.setEnabled( patternString
                    .length == 4);
        }
    };



    /**
     * ダイアログ（Yes/No）の実行処理
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener) {
        ConfirmDialog dialog = new ConfirmDialog(this);
        // closeListener is passed to showConfirm, so the listener finishes the screen when
        // ConfirmDialog invokes it.
        dialog.showConfirm(message, listener);
    }
    /**
     * ダイアログ　実行処理
     */
    private void showDialog(String message, DialogInterface.OnClickListener listener) {
        (new ConfirmDialog(this)).showOk(message, listener);
    }



    /**
     * Returns null when registration succeeds, otherwise an error text that onClick shows
     * unchanged.
     */
    private String registerPattern(String pattern) {
        WebPassClipBridge bridge = new WebPassClipBridge( this );
        return bridge.registerNewSecret(pattern);
    }

    final private DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            PatternSettingActivity.this.finish();
        }
    };

    
    @Override
    public void onRightClick()
    {
        
    }
    
    @Override
    public void onLeftClick()
    {
        String message = getString( R.string.LS_ST8_ConfirmBack );
        this.showConfirmDialog(message, this.closeListener);
        
    }
    
    @Override
    public void onClick(View view) {
        String error = null;
        switch (view.getId())
        {
            case R.id.buttonRegister:
                String pattern = this.patternView.getPattern();
                error = this.registerPattern(pattern);
                DialogInterface.OnClickListener listener = null;
                // error doubles as the dialog message. On success it is replaced by the done
                // string and paired with closeListener. On failure the listener stays null, so the
                // dialog only dismisses and another pattern can be tried.
                if (error == null) {
                    error = getString( R.string.LS_ST8_ResetDone );
                    listener = this.closeListener;
                }
                this.showDialog(error, listener);
            default:
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );
        AppConfig.init( getApplicationContext() );
        setContentView( R.layout.activity_pattern );
        
        PPRTitleBar titleBar = (PPRTitleBar) findViewById( R.id.title_bar );
        titleBar.setOnTitleBarListener( this );
        titleBar.setTitle( getString( R.string.LS_ST8_Title ) );
        titleBar.setButtonLeft( R.drawable.navigation_back );
        
        this.patternView = (PPRPatternSettingView) findViewById( R.id.tableBingo );
        this.registerButton = (Button) findViewById( R.id.buttonRegister );


        TextView explanationLabel = (TextView) findViewById( R.id
                .textExplanation );
        explanationLabel.setText( R.string.LS_ST8_Description );


        // The listener must be set for the register button to follow the pattern length.
        this.patternView.setOnPPRPatternSettingViewListener( this.patternListener );
        this.registerButton = (Button) findViewById( R.id.buttonRegister );
        // The button is labelled with the "next" string resource.
        this.registerButton.setText( R.string.LS_TPT_Button_Next );
        this.registerButton.setOnClickListener( this );
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Returning true consumes the back key, so the activity does not finish straight away;
            // the confirmation dialog decides instead. Other keys go to the default handling.
            case KeyEvent.KEYCODE_BACK:
                String message = getString( R.string.LS_ST8_ConfirmBack );
                showConfirmDialog(message, closeListener);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}

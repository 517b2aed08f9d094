/*
 * Lets the user edit the device display name, send it to the server through ApiClient, and store
 * it in SettingStore only when the server accepts it. Pressing save shows an IndicatorView, sends
 * the name and keeps the outcome in errorMessage. When the indicator's timeout fires,
 * progressCallback hides it and shows one of two dialogs. On success the dialog's OK closes the
 * screen. On failure it shows the server's error and leaves the screen open for another try.
 * onCreate must run first, because it creates the store, the indicator and the field used by the
 * save path.
 */
package com.dralazo.passclip.local.Activity.Setting;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import app.store.SettingStore;
import app.sync.ApiClient;

import app.AppConfig;

import com.dralazo.passclip.local.R;
import com.dralazo.passclip.local.View.ConfirmDialog;
import com.dralazo.passclip.local.View.IndicatorView;
import com.dralazo.passclip.local.View.PPRTitleBar;

public class DeviceNameActivity extends Activity implements
        View.OnClickListener, PPRTitleBar.TitleBarListener
{
    private SettingStore settings;
    

    /**
     * Prefilled in onCreate with the stored name, so an unchanged save resends the current value.
     */
    private EditText deviceNameField;
    private Button saveButton;
    /**
     * Written by saveDeviceName and read by progressCallback; it carries the result of the last
     * save to the timeout handler.
     */
    private String errorMessage;


    private void saveDeviceName()
    {
        this.progressDialog.setMessage( R.string.LS_STA_SavingDeviceName );
        this.progressDialog.show( 1000L, this.progressCallback );
        String deviceName = deviceNameField.getText().toString();
        // errorMessage holds the server error, or null on success, which is read when the indicator
        // times out after 1000 ms.
        this.errorMessage = sendDeviceName( deviceName );
    }

    private String sendDeviceName(String deviceName) {
        ApiClient client = new ApiClient( this );
        // The name is sent together with the device ID from settings; a null return means the
        // server accepted it.
        String error = client.writeDeviceDisplayName( settings.getDeviceId(), deviceName);
        if (error == null) {
            // The local copy changes only on success, so after a failed request SettingStore still
            // holds the previous name.
            settings.setDeviceDisplayName( deviceName );
        }
        // The error text is returned unchanged and later shown as-is as the dialog message.
        return error;
    }



    /**
     * ダイアログ　実行処理
     */
    private void showDialog(String message, DialogInterface.OnClickListener listener) {
        (new ConfirmDialog(this)).showOk(message, listener);
    }


    /**
     * Created once in onCreate and reused for every save on this screen.
     */
    private IndicatorView progressDialog;
    private final IndicatorView.TimeoutListener progressCallback = new IndicatorView.TimeoutListener()
    {
        @Override
        public void    onTimeout()
        {
            progressDialog.hide();
            
            String  message;
            DialogInterface.OnClickListener listener;
            // null selects the success message with closeListener, so OK finishes the screen;
            // otherwise the listener stays null, and the error dialog only dismisses, keeping the
            // edit field available.
            if (errorMessage == null) {
                message = getString( R.string.LS_STA_SavedDeviceName );
                listener = closeListener;
            } else {
                message = errorMessage;
                listener = null;
            }
            showDialog( message, listener );
        }
    };


    /**
     * Finishing here returns to DeviceInfoActivity, whose onResume then shows the newly saved
     * name.
     */
    final private DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            DeviceNameActivity.this.finish();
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
            case R.id.buttonSave:
                this.saveDeviceName();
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
        setContentView( R.layout.activity_setting10 );

        this.settings = new SettingStore( this );
        this.progressDialog = new IndicatorView( this );

        PPRTitleBar     titleBar = (PPRTitleBar) findViewById( R.id.title_bar );
        titleBar.setOnTitleBarListener( this );
        titleBar.setTitle( getString( R.string.LS_STA_Title ) );
        titleBar.setButtonLeft( R.drawable.navigation_back );

        this.deviceNameField = (EditText) findViewById( R.id.editDeviceName );
        this.deviceNameField.setText( settings.getDeviceDisplayName() );

        this.saveButton = (Button) findViewById( R.id.buttonSave );
        this.saveButton.setOnClickListener( this );
    }
}

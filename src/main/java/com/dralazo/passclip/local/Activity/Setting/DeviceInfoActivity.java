/*
 * Shows the device ID and the device display name from SettingStore, and opens DeviceNameActivity
 * to change the name. onCreate binds the title bar, the ID text and the modify button. onResume
 * re-reads the name each time the screen comes back to the front, so a name saved by
 * DeviceNameActivity appears as soon as that screen finishes. An empty stored name shows a
 * placeholder string instead.
 */
package com.dralazo.passclip.local.Activity.Setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import app.store.SettingStore;

import app.AppConfig;

import com.dralazo.passclip.local.R;
import com.dralazo.passclip.local.View.PPRTitleBar;

public class DeviceInfoActivity extends Activity implements
        View.OnClickListener, PPRTitleBar.TitleBarListener
{
    /**
     * Created in onCreate and read again in every onResume, which Android always calls after
     * onCreate.
     */
    private SettingStore settings;
    /**
     * Kept as a field because onResume rewrites it on every resume, while the ID view is filled
     * only once in onCreate.
     */
    private TextView deviceNameView;


    private void openDeviceNameSetting() {
        // Started without a result; the new name is picked up by the re-read in onResume when the
        // user comes back.
        Intent i = new Intent(this, DeviceNameActivity.class);
        this.startActivity(i);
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
            case R.id.buttonModify:
                this.openDeviceNameSetting();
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
        setContentView( R.layout.activity_setting09 );
        this.settings = new SettingStore( this );

        PPRTitleBar titleBar = (PPRTitleBar) findViewById( R.id.title_bar );
        titleBar.setOnTitleBarListener( this );
        titleBar.setTitle( getString( R.string.LS_ST9_Title ) );
        titleBar.setButtonLeft( R.drawable.navigation_back );

        this.deviceNameView = (TextView) findViewById( R.id.deviceName );


        TextView deviceCodeView = (TextView) findViewById( R.id.deviceCode );
        // Set once, since nothing on this screen changes the device ID.
        deviceCodeView.setText( settings.getDeviceId() );
        
        Button  button;
        
        button = (Button) findViewById( R.id.buttonModify );
        button.setOnClickListener( this );
    }

    @Override
    public void onResume() {
        super.onResume();
        // isEmpty is called directly on the result, so getDeviceDisplayName must return a non-null
        // string (empty when no name is set).
        String deviceDisplayName = this.settings.getDeviceDisplayName();
        if (!deviceDisplayName.isEmpty()) {
            this.deviceNameView.setText(deviceDisplayName);
            this.deviceNameView.setEnabled( true );
        } else {
            // setEnabled follows whether a real name is shown, so the placeholder is drawn in the
            // view's disabled state.
            this.deviceNameView.setText( R.string.LS_ST9_NonSetting );
            this.deviceNameView.setEnabled( false );
        }
    }
}

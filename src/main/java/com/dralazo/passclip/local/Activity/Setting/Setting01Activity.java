/*
 * Settings screen whose switches write "1" or "0" strings to SettingStore and whose rows open
 * other screens. The app mode decides the layout: Master enables the server-backed rows only when
 * a user id is stored, and Local hides them. The remote notification switch is sent to the server,
 * then confirmed or reverted when a one-second indicator times out. Showing the restore key and,
 * in Master mode, resetting the app both require a pattern check through PatternActivity, whose
 * results return as requests 8001 and 8002.
 */
package com.dralazo.passclip.local.Activity.Setting;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;

import app.AppConfig;
import app.personaledit.PatternGateActivity;
import app.sync.ApiClient;
import app.store.SettingStore;

import com.dralazo.passclip.local.Activity.Activate.TrialPatternActivity;
import com.dralazo.passclip.local.Activity.Online.OnlineActivity;
import com.dralazo.passclip.local.Activity.Pattern.PatternActivity;
import com.dralazo.passclip.local.R;
import com.dralazo.passclip.local.View.ConfirmDialog;
import com.dralazo.passclip.local.View.IndicatorView;
import com.dralazo.passclip.local.View.PPRTitleBar;

public class Setting01Activity extends Activity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, PPRTitleBar.TitleBarListener {
    private SettingStore settings;
    private ApiClient api;
    private IndicatorView indicator;
    private Switch remoteSwitch;
    /**
     * Error text from the last push-setting request, or null on success; it is read when the
     * indicator times out.
     */
    private String pendingMessage;

    /**
     * Runs one second after a toggle. On success the new state is stored; on error the switch is
     * flipped back, which triggers no callback because the listener is still detached, and the
     * error is shown. The listener is reattached in either case. Example: turning the switch on
     * with a failing request leaves it off and the stored value unchanged.
     */
    private final IndicatorView.TimeoutListener remoteNotificationListener = new IndicatorView.TimeoutListener() {
        @Override
        public void onTimeout() {
            indicator.hide();
            if(pendingMessage == null) {
                settings.setNotification(remoteSwitch.isChecked() ? "1" : "0");
            } else {
                boolean current = remoteSwitch.isChecked();
                remoteSwitch.setChecked(!current);
                okDialog(pendingMessage, null);
            }
            remoteSwitch.setOnCheckedChangeListener(Setting01Activity.this);
        }
    };

    /**
     * Finishes with RESULT_OK after the one-second reset indicator; this listener changes no
     * stored setting.
     */
    private final IndicatorView.TimeoutListener resetDoneListener = new IndicatorView.TimeoutListener() {
        @Override
        public void onTimeout() {
            indicator.hide();
            setResult(RESULT_OK);
            finish();
        }
    };

    private void confirmDialog(String message, DialogInterface.OnClickListener handler) {
        ConfirmDialog confirmDialog = new ConfirmDialog(this);
        confirmDialog.showConfirm(message, handler);
    }

    private void okDialog(String message, DialogInterface.OnClickListener handler) {
        ConfirmDialog confirmDialog = new ConfirmDialog(this);
        confirmDialog.showOk(message, handler);
    }

    private final DialogInterface.OnClickListener resetConfirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Master mode requires the pattern first and continues in onActivityResult; Local mode
            // goes straight to the reset indicator.
            AppConfig.AppMode.Mode mode = AppConfig.AppMode.current;
            if(mode == AppConfig.AppMode.Mode.Master) {
                Intent intent = new Intent(Setting01Activity.this, PatternActivity.class);
                // MODE_AUTH asks PatternActivity for the pattern before a reset; a success result
                // arrives as request 8002.
                intent.putExtra("mode", PatternActivity.MODE_AUTH);
                startActivityForResult(intent, 8002);
            }
            if(mode == AppConfig.AppMode.Mode.Local) {
                indicator.setMessage(R.string.LS_ST1_AppResetting);
                indicator.show(1000L, resetDoneListener);
            }
        }
    };

    @Override
    public void onRightClick() {
    }

    @Override
    public void onLeftClick() {
        finish();
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data){
        super.onActivityResult(req, res, data);
        // A cancelled or failed pattern check is ignored for both requests.
        switch (req) {
            case 8001: // 復元キーを表示
                if(res == RESULT_OK) {
                    Intent intent = new Intent(Setting01Activity.this, RestoreKeyViewActivity.class);
                    startActivity(intent);
                }
                break;
            case 8002: // アプリのリセットを実行
                if(res == RESULT_OK) {
                    indicator.setMessage(R.string.LS_ST1_AppResetting);
                    indicator.show(1000L, resetDoneListener);
                }
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
        switch (view.getId()) {
            case R.id.switchRemoteNotification:
                // Detached so that the revert in remoteNotificationListener cannot start another
                // request.
                remoteSwitch.setOnCheckedChangeListener(null);
                indicator.setMessage(R.string.LS_ST1_Sending);
                indicator.show(1000L, remoteNotificationListener);
                // Sends "true" or "false", while the store keeps "1" or "0"; the returned error
                // text, or null, is read when the indicator times out.
                pendingMessage = api.writeDevicePushAll(settings.getDeviceId(), String.valueOf(remoteSwitch.isChecked()));
                break;
            case R.id.switchKanaMode:
                // Kana mode and clipboard are saved at once, with no server call.
                settings.setBingoMode(isChecked ? "1" : "0");
                break;
            case R.id.switchClipboard:
                settings.setClipboard(isChecked ? "1" : "0");
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.editPersonal:
                intent = new Intent(this, PatternGateActivity.class);
                break;
            case R.id.deviceSetting:
                intent = new Intent(this, DeviceInfoActivity.class);
                break;
            case R.id.changePattern:
                // An empty stored pattern means none is set yet, so TrialPatternActivity opens
                // instead of the change flow.
                String pattern = settings.getPattern();
                if(!pattern.isEmpty()) {
                    intent = new Intent(this, PatternActivity.class);
                    intent.putExtra("mode", PatternActivity.MODE_CHANGE);
                } else {
                    intent = new Intent(this, TrialPatternActivity.class);
                }
                break;
            case R.id.mailAddressSetting:
                intent = new Intent(this, OnlineActivity.class);
                intent.putExtra("PageKind", OnlineActivity.PageKind.mailForm);
                break;
            // This row and the reset row return early because they start their own flows; only
            // cases that set an intent reach startActivity, and unknown ids return without one.
            case R.id.restoreKey:
                intent = new Intent(this, PatternActivity.class);
                intent.putExtra("mode", PatternActivity.MODE_AUTH);
                startActivityForResult(intent, 8001);
                return;
            case R.id.resetApp:
                confirmDialog(getString(R.string.LS_ST1_AppResetConfirm), resetConfirmListener);
                return;
            default:
                return;
        }
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.init(getApplicationContext());
        setContentView(R.layout.activity_setting01);

        settings = new SettingStore(this);
        api = new ApiClient(this);

        indicator = new IndicatorView(this);

        PPRTitleBar titleBar = findViewById(R.id.title_bar);
        titleBar.setOnTitleBarListener(this);
        titleBar.setTitle(getString(R.string.LS_ST1_Title));
        titleBar.setButtonLeft(R.drawable.navigation_back);

        remoteSwitch = findViewById(R.id.switchRemoteNotification);
        Switch kanaSwitch = findViewById(R.id.switchKanaMode);
        Switch clipboardSwitch = findViewById(R.id.switchClipboard);
        TableRow deviceSetting = findViewById(R.id.deviceSetting);
        TableRow changePattern = findViewById(R.id.changePattern);
        TableRow mailAddressSetting = findViewById(R.id.mailAddressSetting);
        TableRow restoreKey = findViewById(R.id.restoreKey);
        TableRow editPersonal = findViewById(R.id.editPersonal);
        TableRow resetApp = findViewById(R.id.resetApp);

        // Initial states are set before any listener is attached, so these setChecked calls
        // trigger no save or server request.
        remoteSwitch.setChecked(settings.getNotification().equals("1"));
        kanaSwitch.setChecked(settings.getBingoMode().equals("1"));
        clipboardSwitch.setChecked(settings.getClipboard().equals("1"));

        AppConfig.AppMode.Mode mode = AppConfig.AppMode.current;

        if(mode == AppConfig.AppMode.Mode.Master) {
            // In Master mode an empty user id leaves the server rows disabled and without click
            // listeners, and forces the remote switch off and disabled.
            if (settings.getUid().isEmpty()) {
                ((TextView) findViewById(R.id.textDeviceSetting)).setEnabled(false);
                ((TextView) findViewById(R.id.textRemoteNotification)).setEnabled(false);
                ((TextView) findViewById(R.id.textMailAddressSetting)).setEnabled(false);
                ((TextView) findViewById(R.id.textRestoreKey)).setEnabled(false);
                ((TextView) findViewById(R.id.textEditPersonal)).setEnabled(false);
                remoteSwitch.setChecked(false);
                remoteSwitch.setEnabled(false);
            } else {
                remoteSwitch.setOnCheckedChangeListener(this);
                deviceSetting.setOnClickListener(this);
                mailAddressSetting.setOnClickListener(this);
                restoreKey.setOnClickListener(this);
                editPersonal.setOnClickListener(this);
            }
        }

        // Local mode hides every server-backed row, and the remote switch never gets its listener.
        if(mode == AppConfig.AppMode.Mode.Local) {
            remoteSwitch.setVisibility(View.GONE);
            kanaSwitch.setVisibility(View.GONE);
            deviceSetting.setVisibility(View.GONE);
            mailAddressSetting.setVisibility(View.GONE);
            restoreKey.setVisibility(View.GONE);
            editPersonal.setVisibility(View.GONE);
        }

        // These four controls get listeners in every mode and user state.
        kanaSwitch.setOnCheckedChangeListener(this);
        clipboardSwitch.setOnCheckedChangeListener(this);
        changePattern.setOnClickListener(this);
        resetApp.setOnClickListener(this);
    }
}

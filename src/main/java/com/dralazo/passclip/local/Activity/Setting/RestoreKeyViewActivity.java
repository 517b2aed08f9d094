/*
 * Shows the stored restore key and lets the user mail it to the stored address or open
 * RestoreKeyActivity to change it. The key is read again in each onResume, so a change made on the
 * next screen appears on return, and sendRestoreKeyMail uses that same field.
 */
package com.dralazo.passclip.local.Activity.Setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import app.AppConfig;
import app.store.SettingStore;

import com.dralazo.passclip.local.R;
import com.dralazo.passclip.local.View.PPRTitleBar;

public class RestoreKeyViewActivity extends Activity implements View.OnClickListener, PPRTitleBar.TitleBarListener {
    private SettingStore store;
    private TextView restoreKeyView;
    private Button modifyButton;
    private Button mailButton;
    private String restoreKey;

    /**
     * The message/rfc822 type limits the chooser to mail apps; the key is formatted into the body
     * string resource.
     */
    private void sendRestoreKeyMail() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        // EXTRA_EMAIL takes an array of recipients; here it holds only the stored address.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{store.getEmail()});
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.LS_ST3_MailTitle));
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.LS_ST3_MailBody, restoreKey));
        startActivity(intent);
    }

    private void openRestoreKeySetting() {
        Intent intent = new Intent(RestoreKeyViewActivity.this, RestoreKeyActivity.class);
        startActivity(intent);
    }

    @Override
    public void onRightClick() {
    }

    @Override
    public void onLeftClick() {
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonModify:
                openRestoreKeySetting();
                break;
            case R.id.buttonMail:
                sendRestoreKeyMail();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.init(getApplicationContext());
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_setting03);

        store = new SettingStore(this);

        PPRTitleBar titleBar = (PPRTitleBar) findViewById(R.id.title_bar);
        titleBar.setOnTitleBarListener(this);
        titleBar.setTitle(getString(R.string.LS_ST3_Title));
        titleBar.setButtonLeft(R.drawable.navigation_back);

        restoreKeyView = (TextView) findViewById(R.id.restoreKey);
        modifyButton = (Button) findViewById(R.id.buttonModify);
        modifyButton.setOnClickListener(this);
        mailButton = (Button) findViewById(R.id.buttonMail);
        mailButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        restoreKey = store.getRestoreKey();
        // An empty key shows a placeholder and disables both the key text and the mail button, so
        // no empty key can be mailed.
        boolean isSet = !restoreKey.isEmpty();
        if (isSet) {
            restoreKeyView.setText(restoreKey);
        } else {
            restoreKeyView.setText(R.string.LS_ST3_NonSetting);
        }
        restoreKeyView.setEnabled(isSet);
        mailButton.setEnabled(isSet);
    }
}

/*
 * Final activation step: shows the address, and when the Next button is pressed or the e-mail
 * confirmation link arrives through SchemeActivity it reads the activation ticket with the session
 * id, resolves the password from the response with the stored pattern and, if that worked, starts
 * a sync. The timeout of the indicator and the sync callbacks all lead into onSyncDone, which acts
 * only once the indicator is no longer showing and no sync controller is left. It then either
 * mails a formatted support code, returns RESULT_OK and finishes, or shows the error, finishing
 * after it when the app was reset.
 */
package com.dralazo.passclip.local.Activity.Activate;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.AppConfig;
import app.sync.ApiClient;
import app.sync.SyncController;
import app.store.AppRecord;
import app.store.SettingStore;

import com.dralazo.passclip.local.Activity.Main.SchemeActivity;
import com.dralazo.passclip.local.R;
import com.dralazo.passclip.local.Utilties.PasswordLayout;
import com.dralazo.passclip.local.Utilties.WebPassClipBridge;
import com.dralazo.passclip.local.View.ConfirmDialog;
import com.dralazo.passclip.local.View.IndicatorView;
import com.dralazo.passclip.local.View.PPRTitleBar;

import org.json.JSONObject;

/**
 * PIN入力してアクティベーション終了。
 * 同期の完了を待って、Activityを終了する。
 */

public class PasscodeActivity2 extends Activity implements View.OnClickListener {

    // インテントで受け取る値
    private String mailAddress;
    /**
     * Both come from the MailAddress and SessionId extras that ActivateActivity sets.
     */
    private String sessionId;

    /**
     * Outcome of the last step: set from resolveTicket in onClick and from the sync callbacks;
     * null means success when onSyncDone runs.
     */
    private String errorMessage;
    /**
     * Progress view shown by onClick; onSyncDone acts only after it stops showing.
     */
    private IndicatorView indicator;

    /**
     * Non-null while a sync runs; every sync callback except onSyncFinished clears it, and
     * startSync does nothing while it is set.
     */
    private SyncController syncController = null;
    /**
     * Set only on app reset, so that dismissing the error dialog then finishes the activity.
     */
    private boolean finishAfterError = false;

    //------------------------------------------------------------------------------------------
    //	emailにメッセージを送る
    //------------------------------------------------------------------------------------------
// アクティベーションが完了したら、パスコード情報をメールで送る。
    private void sendSupportMail() {
        // The message/rfc822 type asks for an app that sends e-mail; the mail goes to the user's
        // own address with the formatted code filled into the body string.
        String passcodeText = formatSupportCode();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailAddress});
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.LS_SUP_MailTitle));
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.LS_SUP_MailBody, passcodeText));
        startActivity(intent);
    }

    //------------------------------------------------------------------------------------------
//	サポート用のパスコード情報を作る
//	分割したコードを5個ずつ区切って改行を入れ、見やすく並べる。
//------------------------------------------------------------------------------------------
    private String formatSupportCode() {
        // The fixed password "1234" (type 2: one character a cell) lands in order on the cells of
        // the user's stored pattern and the other cells show "*", so the code follows the user's
        // data.
        PasswordLayout loader = new PasswordLayout();
        AppRecord record = new AppRecord();
        record.password = "1234";
        int passwordType = 2;
        String[] codeArray = loader.splitPassword(record, passwordType);
        int count = codeArray.length;
        StringBuilder builder = new StringBuilder();
        // Counts from 1 so i is the code's place: each code is followed by one space, and by a
        // second space unless its place is a multiple of 5, where a newline starts the next row; 7
        // codes give a row of five codes, then a row of two codes.
        for (int i = 1; i <= count; i++) {
            {
                String code = codeArray[i - 1];
                builder.append(code + " ");
                if (i % 5 > 0) {
                    builder.append(" ");
                } else if (i != count)    // 最後が5の倍数になっても改行しない
                {
                    builder.append("\n");
                }
            }
        }
        return builder.toString();
    }

    //------------------------------------------------------------------------------------------
//	同期の完了
//	インジケーターが表示されておらず同期も終わっていれば、結果を処理する。
//------------------------------------------------------------------------------------------
    private void onSyncDone() {
// 同期が終了してから終了
        if (!indicator.isShowing() && syncController == null) {
            indicator.hide();
            if (errorMessage == null) {
                // Success mails the support code, then RESULT_OK makes ActivateActivity open the
                // sign-up finished guidance.
                sendSupportMail();
                setResult(RESULT_OK);
                finish();
            }
// エラーがあればメッセージを表示する
            else {
                // With finishAfterError the dialog's OK closes this activity; otherwise the
                // activity stays open so Next can be pressed again.
                showMessage(errorMessage, finishAfterError ? finishListener : null);
            }
        }
    }

//------------------------------------------------------------------------------------------
//	メーセージ
//------------------------------------------------------------------------------------------
// メッセージを閉じたらActivityを終了する。
    private final DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener() {
        // Used only after an app reset, chosen through finishAfterError.
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    };

    //------------------------------------------------------------------------------------------
//	SyncListenerの実装
//------------------------------------------------------------------------------------------
    private void startSync() {
        // The guard keeps a second sync from starting while one runs; callers that restart a sync
        // clear the field first.
        if (syncController == null) {
            syncController = new SyncController(this, syncListener);
            syncController.sync();
        }
    }

    // 同期データの処理
    private final SyncController.SyncListener syncListener = new SyncController.SyncListener() {
        // Nothing is done here; the other callbacks clear the controller and decide the outcome.
        public void onSyncFinished() {
        }

        public void onAppReset() {
            // The error text is read before the controller reference is dropped.
            errorMessage = syncController.getErrorMessage();
            syncController = null;
            finishAfterError = true;
            onSyncDone();
        }

        public void onDiffOsId() {
            // A different OS id clears the stored device id and syncs again at once without
            // calling onSyncDone; the controller is cleared first so startSync creates a new one.
            syncController = null;
            errorMessage = null;
            SettingStore settings = new SettingStore(PasscodeActivity2.this);
            settings.setDeviceId("");
            startSync();
        }

        public void onWarning() {
            // A warning counts as success: errorMessage is cleared so onSyncDone mails the code
            // and finishes.
            syncController = null;
            errorMessage = null;
            onSyncDone();
        }

        public void onError(String message) {
            syncController = null;
            errorMessage = message;
            onSyncDone();
        }
    };

    //------------------------------------------------------------------------------------------
//	解読
//------------------------------------------------------------------------------------------
    // エラーでなければnullを返す。
    private String resolveTicket(String mailAddress, String sessionId) {
        String errorMessage;

        // Runs on the UI thread from onClick and returns the first error from reading the ticket
        // or resolving the password, or null.
        ApiClient request = new ApiClient(this);
        request.serverUrl = AppConfig.Config.SERVER_URL;
        errorMessage = request.readTicket(mailAddress, "activate", sessionId);
        JSONObject response = request.getResponse();
        if (errorMessage == null) {
            SettingStore settings = new SettingStore(this);
            WebPassClipBridge bridge = new WebPassClipBridge(this);
            // The bridge gets the activity's fields, the same values onClick passes in as
            // arguments.
            bridge.email = this.mailAddress;
            bridge.sessionId = this.sessionId;
            // The server response is paired with the pattern stored in SettingStore.
            errorMessage = bridge.resolvePassword(response, settings.getPattern());
        }
        if (errorMessage == null) {
            // A sync starts only after both steps succeed; its outcome arrives through
            // syncListener.
            startSync();
        }
        return errorMessage;
    }

    //------------------------------------------------------------------------------------------
//	メッセージ
//------------------------------------------------------------------------------------------
    private void showMessage(String message, DialogInterface.OnClickListener listener) {
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.showOk(message, listener);
    }

    //------------------------------------------------------------------------------------------
//	OnClickListener implements
//------------------------------------------------------------------------------------------
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.buttonNext) {
            // The indicator is shown before the ticket is read; its timeout also calls onSyncDone.
            indicator.show(1000, timeoutListener);
            // Kept so onSyncDone can report a ticket or password failure when the timeout fires.
            errorMessage = resolveTicket(mailAddress, sessionId);
        }
    }

    // The e-mail's confirmation link, handed over by SchemeActivity, goes on as the Next button does.
    private final SchemeActivity.EmailActivateListener emailActivateListener = new SchemeActivity.EmailActivateListener() {
        public void onResult(String result) {
            // The result text of the link is not used.
            findViewById(R.id.buttonNext).performClick();
        }
    };

    //------------------------------------------------------------------------------------------
//	プログレス処理のタイムリミット
//------------------------------------------------------------------------------------------
    private final IndicatorView.TimeoutListener timeoutListener = new IndicatorView.TimeoutListener() {
        @Override
        public void onTimeout() {
            // When resolveTicket fails no sync starts and no sync callback arrives, so this
            // timeout is the path that brings that error to onSyncDone.
            onSyncDone();
        }
    };

    //------------------------------------------------------------------------------------------
//	Activity life cycle
//------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = this.getApplicationContext();
        AppConfig.init(context);

        setContentView(R.layout.activity_passcode);
        Intent intent = getIntent();
        // Missing extras leave these fields null.
        mailAddress = intent.getStringExtra("MailAddress");
        sessionId = intent.getStringExtra("SessionId");

        PPRTitleBar titleBar = (PPRTitleBar) findViewById(R.id.title_bar);
        titleBar.setVisibility(View.GONE);    // 2番目のActivityにタイトルバーを表示しない

        TextView infoMessage = (TextView) findViewById(R.id.textExplanation);
        infoMessage.setText(R.string.LS_SUP_Description);
        TextView infoEmail = (TextView) findViewById(R.id.textEmail);
        infoEmail.setText(mailAddress);

        // Created once per activity; onClick shows it.
        indicator = new IndicatorView(this);
        indicator.setMessage(R.string.LS_SUP_RegisteringUser);

        Button button = (Button) findViewById(R.id.buttonNext);
        button.setOnClickListener(this);

        // メール確認リンクの待ち受け
        SchemeActivity.setEmailActivateListener(emailActivateListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static registration so SchemeActivity no longer holds the listener of this
        // destroyed activity.
        SchemeActivity.setEmailActivateListener(null);
    }
}

/*
 * Restores the user's record from the pattern and restore key entered here, then runs a sync and
 * returns RESULT_OK when it succeeds. A Register tap shows the progress indicator and calls the
 * bridge with the shared session from EmailActivity; if that call succeeds, a SyncController is
 * started. finishOrProceed is called from the indicator timeout and from the sync callbacks. It
 * acts only once the indicator is no longer showing and no sync is pending, and then either shows
 * the error or finishes. Repeated failures and a pattern failure close the screen after the error
 * dialog, and Back asks for confirmation first.
 */
package com.dralazo.passclip.local.Activity.Activate;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.AppConfig;
import app.store.SettingStore;
import app.sync.SyncController;

import com.dralazo.passclip.local.R;
import com.dralazo.passclip.local.Utilties.WebPassClipBridge;
import com.dralazo.passclip.local.View.ConfirmDialog;
import com.dralazo.passclip.local.View.IndicatorView;
import com.dralazo.passclip.local.View.PPRPatternSettingView;
import com.dralazo.passclip.local.View.PPRTitleBar;

import org.json.JSONObject;

public class RestoreActivity extends Activity implements View.OnClickListener {
	/**
	 * 登録処理に必要なパラメータ：メールアドレス・セッションID
	 */
	private String mailAddress;
	/**
	 * Both values come from the intent extras set by EmailActivity.openRestoreScreen and are
	 * copied onto the bridge for each attempt.
	 */
	private String sessionId;
	/**
	 * エラーメッセージ（成功時は null）
	 */
	private String errorMessage;
	/**
	 * パターン表示
	 */
    private PPRPatternSettingView patternView;
	/**
	 * リストアキー入力
	 */
    private EditText restoreKeyField;
	/**
     * 進捗表示
     */
    private IndicatorView indicator;
    /**
     * 次へボタン
     */
    private Button nextButton;
    /**
     * 試行回数
     */
    private int attemptCount;
    /**
     * パターンが失敗したか
     */
    private boolean patternFailed;
    /**
     * 実行中・ペンディング処理
     */
    private SyncController pendingTask = null;

    /**
     * リストア復元処理
     */
    private String restoreKey(JSONObject session){
		String aResult = null;
		WebPassClipBridge bridge = new WebPassClipBridge(this);
    	bridge.email = mailAddress; 
    	bridge.sessionId = sessionId;        
    	// The bridge gets the current pattern and the typed restore key. A null result means the
    	// record step passed and the sync is started; otherwise the text is the error handed back
    	// to onClick.
    	aResult = bridge.loadOrCreateRecord(session, patternView.getPattern(), restoreKeyField.getText().toString());
    	if (aResult == null){
            // 同期処理開始
            startTask();
    	}
    	// Each attempt is counted whether it succeeded or not, so finishOrProceed sees three after
    	// the third tap.
    	attemptCount++;
    	return aResult;
    }

    /**
     * 同期処理結果に対する処理
     */
    private void finishOrProceed() {
        // Both the indicator's timeout and the sync must be over. Whichever of the two calls this
        // first while the other is still running leaves without doing anything, and the later call
        // completes the step.
        if (!indicator.isShowing() && pendingTask == null) {
            indicator.hide();
            // エラーチェック
            if (errorMessage != null) {
            	// エラー
            	// 3回以上の試行またはパターン失敗時はダイアログ後に画面を閉じる
            	boolean finishAfterError = 
            			attemptCount >= 3 || patternFailed;
                // With attemptCount at three or more, or after an app-reset report, confirming the
                // dialog runs backListener and closes the screen; otherwise the dialog just closes
                // and the user can try again. For example, the first two failed taps keep the
                // screen open, and the third closes it.
                showErrorDialog(errorMessage, finishAfterError ? this.backListener : null);
            	return;
            }

            // リストア終了移動先
    		setResult(RESULT_OK);
    		finish();
        }
    }
    
    /**
     * 同期処理コールバック
     */
    private final SyncController.SyncListener taskCallback = new SyncController.SyncListener() {

        @Override
        public void onDiffOsId() {
            // pendingTask must be cleared first, because startTask only creates a new controller
            // while it is null; the stored device ID is emptied before the sync runs again.
            pendingTask = null;
            errorMessage = null;
            new SettingStore(RestoreActivity.this).setDeviceId("");
            startTask();
        }

        @Override
        public void onAppReset() {
            // The error text is read from the controller before its reference is dropped.
            errorMessage = pendingTask.getErrorMessage();
            pendingTask = null;
            // Marks the failure as final, so the error dialog closes the screen whatever the
            // attempt count.
            patternFailed = true;
            finishOrProceed();
        }

        @Override
        public void onWarning() {
            pendingTask = null;
            // A warning is treated as success: with no error message, finishOrProceed returns
            // RESULT_OK.
            errorMessage = null; 
            finishOrProceed();
        }
        
        @Override
        public void onError(String message) {
            pendingTask = null;
            errorMessage = message;
            finishOrProceed();
        }
        
        @Override
        public void onSyncFinished() {
        }
    };

    /**
     * エラーダイアログ表示
     */
    private void showErrorDialog (String message, DialogInterface.OnClickListener listener){
        new ConfirmDialog(this).showOk(message, listener);
    }
    /**
     * 同期処理実行
     */
    private void startTask() {
        // At most one controller exists at a time; a call while a sync is pending does nothing.
        if (pendingTask == null) {
            pendingTask = new SyncController(this, taskCallback);
            pendingTask.sync();
        }
    }

	/** 
	 * 戻るボタン において処理実行
	 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // Back does not leave directly. The confirmation's OK runs backListener, which
            // finishes without setting a result, so EmailActivity then finishes without passing on
            // RESULT_OK.
            showConfirmDialog(getString(R.string.LS_LPT_ConfirmBack), backListener);
            return true;
        default:
            return super.onKeyDown(keyCode, event);
        }
    }
    /**
     * 確認ダイアログ表示
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener) {
        new ConfirmDialog(this).showConfirm(message, listener);
    }
    
    /**
     * 「戻る」動作
     */
	private final DialogInterface.OnClickListener backListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        	 RestoreActivity.this.finish();
        }
    };
    
	/**
     * タイムアウトリスナ
     */
    private final IndicatorView.TimeoutListener progressListener = new IndicatorView.TimeoutListener() {
        @Override
        public void onTimeout() {
            // A timeout alone completes the step only if no sync is pending, which is the case
            // when the record step failed and no sync was started.
            finishOrProceed();
        }
    };
    
	/**
	 * ボタン動作
	 */
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.buttonRegister:
            // 進捗表示して復元処理
            indicator.show(1000, progressListener);
            // The returned text becomes the error that finishOrProceed will show; null means the
            // record step passed and the sync result decides.
            errorMessage = restoreKey(EmailActivity.getSession());
        	break;
        case R.id.buttonSupportSite:
            // 説明サイトへ
    		String url = AppConfig.Config.baseUrl + "support";
    		Intent intent = new Intent(Intent.ACTION_VIEW,  Uri.parse(url));
    		startActivity(intent);
            break;
	    default:
	    	break;
        }
    }
    
    /**
     * パターン打ち入力の妥当性判定
     */
    private final PPRPatternSettingView.PatternSettingListener patternListener = new PPRPatternSettingView.PatternSettingListener() {

        @Override
        public void onPatternChanged(String[] pattern) {
            // パターン完了時、登録ボタンを有効にする
            if (pattern.length == 4) {
                nextButton.setEnabled(true);
            } else {
                nextButton.setEnabled(false);
            }
        }
        
    };
    
    /**
     * キーボードを閉じる
     */
    private final View.OnClickListener hideKeyboardListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            InputMethodManager imm = (InputMethodManager) RestoreActivity.this.getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    };
    private final View.OnKeyListener enterKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Enter on the key field only hides the keyboard, consuming the key-down event.
            if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                hideKeyboardListener.onClick(v);
                return true;
            }
            return false;
        }
    };
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // アプリ設定の初期化
        AppConfig.init(getApplicationContext());
        
        // Keeps the keyboard hidden on entry until the user taps the key field.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.activity_pattern);
        
        // メールアドレス
        Intent intent = getIntent();
        mailAddress = intent.getStringExtra("MailAddress");
        sessionId = intent.getStringExtra("SessionId");
		
        // タイトルバーの非表示
        PPRTitleBar titleBarView = (PPRTitleBar) findViewById(R.id.title_bar); 
        titleBarView.setVisibility(View.GONE);

	    // 各パート参照の取得
	    patternView = (PPRPatternSettingView) findViewById(R.id.tableBingo);
        restoreKeyField = (EditText) findViewById(R.id.editRestorekey);
        nextButton = (Button) findViewById(R.id.buttonRegister);
	    // 各変数の初期化
	    attemptCount = 0;
	    
        // 背景
	    LinearLayout linearMain = (LinearLayout) findViewById(R.id.linearMain);
        linearMain.setOnClickListener(hideKeyboardListener);

        // 説明文
        TextView textView = (TextView) findViewById(R.id.textExplanation);
        textView.setText(R.string.LS_LPT_Description);
        
        // パターン表示のカスタマイズ
        patternView.setOnPPRPatternSettingViewListener(patternListener);

    	// フォーカス処理・有効文字入力設定
        restoreKeyField.setOnKeyListener(enterKeyListener);
        // The key field accepts only what the configured input filters let through.
        restoreKeyField.setFilters(AppConfig.RecordCalc.inputFilters());

	    // The indicator is created here, before any Register tap can show it.
	    indicator = new IndicatorView(this);
	    indicator.setMessage(R.string.LS_LPT_Connecting);

	    Button supportButton = (Button) findViewById(R.id.buttonSupportSite);

        // サポートサイト
        supportButton.setVisibility(View.VISIBLE);
        supportButton.setOnClickListener(this);
        // 登録ボタン
        nextButton = (Button) findViewById(R.id.buttonRegister);
        nextButton.setText(R.string.LS_LPT_NextButton);
        nextButton.setOnClickListener(this);


        LinearLayout linearRestoreKey = (LinearLayout) findViewById(R.id.linearRestorekey);
        // The restore key row is made visible here; the trial pattern screen uses the same layout
        // without touching it.
        linearRestoreKey.setVisibility(View.VISIBLE);
	}


}

/*
 * Confirms the login ticket started on the e-mail screen, reached either through the Next button
 * or through the e-mail's confirmation link. Both routes run onClick, which calls the ticket-read
 * API synchronously, stores the response as the shared session through EmailActivity.setSession,
 * and returns RESULT_OK. The SchemeActivity listener is registered in onCreate and cleared in
 * onDestroy, so a link opened after this screen is gone does not reach it.
 */
package com.dralazo.passclip.local.Activity.Activate;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.AppConfig;
import app.sync.ApiClient;

import com.dralazo.passclip.local.Activity.Main.SchemeActivity;
import com.dralazo.passclip.local.R;
import com.dralazo.passclip.local.View.ConfirmDialog;
import com.dralazo.passclip.local.View.PPRTitleBar;

import org.json.JSONObject;

public class PasscodeActivity extends Activity implements View.OnClickListener {
	/**
	 * 登録処理に必要なパラメータ：メールアドレス、セッションID
	 */
	private String mailAddress, sessionId;
	
	/**
	 * 利用登録APIコール
	 * @param mailAddress メールアドレス
	 * @param code パスコード
	 * @return 結果
	 */
	private String registerPasscode(String mailAddress, String code){
    	// serverlogin
		String aResult = null;
    	ApiClient serverLoginApi = new ApiClient(this);
    	serverLoginApi.serverUrl = AppConfig.Config.SERVER_URL;
    	// readTicket returns an error text or null; the response is read only when it returns
    	// null.
    	aResult = serverLoginApi.readTicket(mailAddress, "login", code);
    	
    	// エラーチェック
    	if (aResult != null) {
    		// エラー移動先
    		return aResult;
    	}
    	// 結果取得
    	JSONObject result = serverLoginApi.getResponse();
		// セッション情報の保存
		EmailActivity.setSession(result);
    	// Success here means the session that the restore screen reads through
    	// EmailActivity.getSession has been replaced by this response.
    	return null;
	}


	/**
	 * The e-mail's confirmation link, handed over by SchemeActivity, goes on as the Next button
	 * does.
	 */
	private final SchemeActivity.EmailActivateListener emailActivateListener = new SchemeActivity.EmailActivateListener() {
		@Override
		public void onResult(String result) {
			// performClick runs the same onClick path as a tap, so the link and the button share
			// one success and error handling.
			findViewById(R.id.buttonNext).performClick();
		}
	};

    /**
     *  エラーダイアログ表示
     */
    private void showErrorDialog (String message, DialogInterface.OnClickListener listener){
        new ConfirmDialog(this).showOk(message, listener);
    }

	/**
	 * クリック処理
	 */
	@Override
	public void onClick(View v) {
	    switch(v.getId()) {
	    case R.id.buttonNext:
        	// On failure the screen stays open with an error dialog; on success RESULT_OK goes
        	// back to EmailActivity, which then opens the restore screen.
        	String result = registerPasscode(mailAddress, sessionId);
        	// エラーチェック
        	if (result != null) {
        		// エラー移動先
        		showErrorDialog(result, null);
        	} else {
	    		setResult(RESULT_OK);
	    		finish();
        	}
        	break;
	    default:
	    	break;
	    }
	}

	/**
	 * 画面描写
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // アプリ設定の初期化
        AppConfig.init(getApplicationContext());
        
		setContentView(R.layout.activity_passcode);

        // メールアドレス
        Intent intent = getIntent();
        // Both extras come from EmailActivity.openPasscodeScreen, and the e-mail is also shown on
        // screen.
        mailAddress = intent.getStringExtra("MailAddress");
        sessionId = intent.getStringExtra("SessionId");
		
        // タイトルバーの非表示
        PPRTitleBar titleBarView = (PPRTitleBar) findViewById(R.id.title_bar); 
        titleBarView.setVisibility(View.GONE);

        // 説明文
        TextView text = (TextView) findViewById(R.id.textExplanation);
        text.setText(R.string.LS_SUP_Description);
        
        // メールアドレス
        text = (TextView) findViewById(R.id.textEmail);
        text.setText(mailAddress);

        // ボタン
        Button button = (Button) findViewById(R.id.buttonNext);
        button.setOnClickListener(this);

        // メール確認リンクの待ち受け
        SchemeActivity.setEmailActivateListener(emailActivateListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the static listener keeps later links from clicking a view of a destroyed
		// activity.
		SchemeActivity.setEmailActivateListener(null);
	}

}

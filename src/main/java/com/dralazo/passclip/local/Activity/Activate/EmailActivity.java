/*
 * Collects and checks an e-mail address, then drives the first-registration chain. A login ticket
 * is requested off the UI thread, and the passcode screen is opened with the returned session ID;
 * when it succeeds, the restore screen follows. The two child screens are started for result under
 * request codes 11001 and 11002, and onActivityResult picks the next step from them. The static
 * session holder is the state shared along that chain: it is cleared in onCreate, filled through
 * setSession by the passcode step and read through getSession by the restore step.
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
import app.sync.ApiClient;

import com.dralazo.passclip.local.R;
import com.dralazo.passclip.local.View.ConfirmDialog;
import com.dralazo.passclip.local.View.PPRTitleBar;

import org.json.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * メールアドレス入力画面
 */
public class EmailActivity extends Activity implements View.OnClickListener {
    /**
     * Set from the login response on the worker thread in authenticate and read on the UI thread
     * when the passcode and restore screens are opened; cleared in onCreate.
     */
    private String sessionId;
	/**
	 * 認証結果のセッション情報保持
	 */
    private static JSONObject sessionHolder = null;
	/**
	 * メールアドレス入力フィールドへの参照
	 */
	private EditText emailField;

    /**
     * メールアドレス書式の検証
     */
    private boolean validateEmail() {
        boolean valid = true;
        String email = emailField.getText().toString();
        if (email.isEmpty()) {
            valid = false;
        } else {
            Pattern ptn = Pattern.compile("^([^@\\s]+)@((?:[-a-z0-9]+\\.)+[a-z]{2,})$", Pattern.CASE_INSENSITIVE);
            Matcher matcher = ptn.matcher(email);
            valid = matcher.find();
        }
        if (!valid) {
            // On failure the field's own hint text is shown as the error message, and the caller
            // stops before any network call.
            emailField.setError(emailField.getHint());
        }
        return valid;
    }
    
    /**
     * セッション情報の取得
     */
	public static JSONObject getSession(){
		// Returns whatever PasscodeActivity stored last, or null after this screen's onCreate has
		// cleared it and before a passcode was accepted; the field is static, so every instance
		// shares it.
		return sessionHolder;
	}

	/**
	 * アプリ使用登録APIコール
	 * @param mailAddress メールアドレス
	 * @return エラー結果、成功ならnull、失敗ならエラーメッセージ
	 */
	private String authenticate(String mailAddress){
		// Returns the login error text, or null on success. The call runs on the thread that calls
		// it (onClick calls it on a background thread).
		String aResult = null;
    	// appLogin
    	ApiClient appLoginApi = new ApiClient(this);
    	appLoginApi.serverUrl = AppConfig.Config.SERVER_URL;
    	aResult = appLoginApi.createTicket(mailAddress, "login");
    	// An error string from createTicket is passed back as is; with no response object the
    	// method returns without touching sessionId.
    	JSONObject result = appLoginApi.getResponse();

    	// エラーチェック
    	if (aResult != null || result == null) {
    		// エラー移動先
    		return aResult;
    	}
    	
    	// セッションIDの取得
    	sessionId = result.optString("session_id");
    	// optString yields an empty string when the response has no "session_id", so sessionId is
    	// not null after this line.
    	return null;
	}
    
    /**
     * セッション情報の保存
     * @param session セッション情報
     */
	public static void setSession(JSONObject session){
		// Called by PasscodeActivity after the passcode is accepted; it overwrites any earlier
		// session.
		sessionHolder = session;
	}
	
    /**
     * エラーダイアログ表示
     */
    private void showErrorDialog (String message, DialogInterface.OnClickListener listener){
        new ConfirmDialog(this).showOk(message, listener);
    }

    //**********************************************************//
    //          Event Handling
    //**********************************************************//
    /**
     * 各アクティビティ実行結果取得
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	super.onActivityResult(requestCode, resultCode, intent);
    	// 11001 pairs with openPasscodeScreen and 11002 with openRestoreScreen; any other code is
    	// ignored.
    	switch (requestCode) {
	    	case 11001: // パスコード画面の結果
	    		if (resultCode == RESULT_OK) {
	                // リストア画面へ
	    			openRestoreScreen(emailField.getText().toString(), sessionId);
	    			// Returning here keeps this screen open underneath the restore screen instead
	    			// of finishing it.
	    			return;
	    		}
	    		// 初回登録処理中断
	    		finish();
	    		break;
	    	case 11002: // リストア画面の結果
	    		if (resultCode == RESULT_OK) {
	    			// Only a successful restore is passed up as RESULT_OK; a cancelled restore
	    			// still finishes this screen, but with the default result.
	    			setResult(RESULT_OK);
	    		}
	    		finish();
	    	 	break;
	    	default:
	    	 	break;
    	}
    }
    /**
     * 背景タップでキーボードを閉じるリスナ
     */
    private final View.OnClickListener hideKeyboardListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            InputMethodManager imm = (InputMethodManager) EmailActivity.this.getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    };
    /**
     * フィールドでの Enter時のフォーカス操作
     */
    private final View.OnKeyListener enterKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only the key-down half of Enter is consumed, and it hides the keyboard instead of
            // inserting a newline or moving focus; other keys fall through to normal handling.
            if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                hideKeyboardListener.onClick(v);
                return true;
            }
            return false;
        }
    };
        
    //**********************************************************//
    //          Transition
    //**********************************************************//
    /**
     * パスコード入力画面へ
     */
    private void openPasscodeScreen (String mailAddress, String sessionId){
        Intent intent = new Intent(this, PasscodeActivity.class); 
        intent.putExtra("MailAddress", mailAddress);
        intent.putExtra("SessionId", sessionId);
        // This request code must match the case in onActivityResult that moves on to the restore
        // screen.
        startActivityForResult(intent,  11001);
    }
    /**
     * リストア画面へ
     */
    private void openRestoreScreen (String mailAddress, String sessionId){
        Intent intent = new Intent(this, RestoreActivity.class); 
        intent.putExtra("MailAddress", mailAddress);
        intent.putExtra("SessionId", sessionId);
        startActivityForResult(intent,  11002);
    }
    /**
     * クリック操作
     * 「次へ」での アプリ登録
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.buttonNext:
            // 入力内容の検証
            if (!validateEmail()) {
                return;
            }
            // メールアドレス
            final String mailAddress = emailField.getText().toString();
            // The login request runs on a background thread; its result is shown on the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // アプリ登録APIコール
                    final String result = authenticate(mailAddress);
                    // The dialog and the next screen are shown from the UI thread; sessionId was
                    // already set by authenticate before this runnable is posted.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // エラーチェック
                            if (result != null) {
                                // エラー移動先
                                showErrorDialog(result, null);
                            } else {
                                openPasscodeScreen(mailAddress, sessionId);
                            }
                        }
                    });
                }
            }).start();
            return;
        case R.id.buttonSupportSite:
            // 説明サイトへ
            String url = AppConfig.Config.baseUrl + "support";
            Intent intent = new Intent(Intent.ACTION_VIEW,  Uri.parse(url));
            startActivity(intent); 
            return;
        default:
        	break;
        }
    }

	/**
	 * 画面生成
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// アプリ設定の初期化
		AppConfig.init(getApplicationContext());
		
		// Keeps the soft keyboard hidden when the screen opens; it appears only when the user taps
		// the field.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// レイアウト設定
		setContentView(R.layout.activity_activate);
		
        // タイトルバーの非表示
        PPRTitleBar titleBarView = (PPRTitleBar) findViewById(R.id.title_bar); 
        titleBarView.setVisibility(View.GONE);
		
		// 各ビューへの参照取得
		emailField = (EditText) findViewById(R.id.editEmail);
		
		// セッション情報破棄
		sessionHolder = null;
		// Both the shared session and this screen's ID are cleared each time the screen is
		// created, so a restore cannot pick up a session from an earlier run.
		sessionId = null;
		
		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.linearMain);
		// Taps on the background hide the keyboard through the same listener that Enter uses.
		mainLayout.setOnClickListener(hideKeyboardListener);
		
        // 「メールアドレスを入力してください」の参照
        TextView text = (TextView) findViewById(R.id.textExplanation);
        text.setText(R.string.LS_LML_MailAddressDescription);

        // フィールドのフォーカス操作
        emailField.setOnKeyListener(enterKeyListener);
		
        // サポートサイト
        Button supportButton = (Button) findViewById(R.id.buttonSupportSite);
        supportButton.setVisibility(View.VISIBLE);
        supportButton.setOnClickListener(this);
        
        // 次へボタン
        Button button = (Button) findViewById(R.id.buttonNext);
        button.setText(R.string.LS_LML_NextButton);
        button.setOnClickListener(this);
	}
	
}

/*
 * Reacts to each change of the pattern grid by rewriting the instruction text for the number of
 * chosen entries and enabling Next only at four. On Next it sets RESULT_OK and then closes
 * according to the app mode: at once in Master mode, after a confirmation message in Local mode,
 * and in any other mode the screen stays open. onCreate calls the listener once with an empty
 * pattern, so the screen starts with the zero-entry text and a disabled button.
 */
package com.dralazo.passclip.local.Activity.Activate;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.AppConfig;
import app.store.SettingStore;

import com.dralazo.passclip.local.R;
import com.dralazo.passclip.local.Utilties.PassClipUtils;
import com.dralazo.passclip.local.View.ConfirmDialog;
import com.dralazo.passclip.local.View.PPRPatternSettingView;
import com.dralazo.passclip.local.View.PPRTitleBar;

/**
 * Shows the trial pattern entry screen: the user fills the pattern grid, and "next" stores the
 * pattern and the sort table made from it in the settings store.
 */
public class TrialPatternActivity extends Activity implements View.OnClickListener {
    // View
	/**
	 * パターン表示
	 */
    private PPRPatternSettingView patternView;
	/**
	 * 説明文表示
	 */
    private TextView descriptionView;
	/**
	 * 次へボタン
	 */
    private Button registerButton;
    
    /**
     * 設定ストア
     */
    private SettingStore settingStore;

    /*
     * パターン構成の変更毎に実行されるリスナ
     * パターンに応じて表示を変更する
     */
    private final PPRPatternSettingView.PatternSettingListener patternListener = new PPRPatternSettingView.PatternSettingListener() {

        @Override
        public void onPatternChanged(String[] pattern) {
            String prefix = TrialPatternActivity.this.getString(R.string.LS_TPT_DescriptionPrefix); 
            // The text is the common prefix plus a step message; lengths one to four pick their
            // own message, and zero or anything above four falls to the zero-entry message.
            switch(pattern.length) {
                case 1:
                    descriptionView.setText(prefix + TrialPatternActivity.this.getString(R.string.LS_TPT_Description1));
                    break;
                case 2:
                    descriptionView.setText(prefix + TrialPatternActivity.this.getString(R.string.LS_TPT_Description2));
                    break;
                case 3:
                    descriptionView.setText(prefix + TrialPatternActivity.this.getString(R.string.LS_TPT_Description3));
                    break;
                case 4:
                    descriptionView.setText(prefix + TrialPatternActivity.this.getString(R.string.LS_TPT_Description4));
                    break;
                default:
                    descriptionView.setText(prefix + TrialPatternActivity.this.getString(R.string.LS_TPT_Description0));
            }
            // パターン完了時、次へボタンを有効にする
            if (pattern.length == 4) {
                // Only a full four-entry pattern can be registered; any other length disables Next
                // again.
                registerButton.setEnabled(true);
            } else {
                registerButton.setEnabled(false);
            }
        }

    };

    /**
     * 次へボタン処理
     */
	@Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonRegister:
                // The pattern is read once and reused, so the stored pattern and the stored sort
                // table always come from the same value.
                String pattern = patternView.getPattern();
                // The sort table is derived from the pattern by PassClipUtils.shuffledNumberList,
                // so the two stored values must be kept in step whenever either one changes.
                String sortTable = PassClipUtils.shuffledNumberList(pattern);
                  
                // 入力パターンの保存
                settingStore.setPattern(pattern);
                // パターンから生成した値の保存
                settingStore.setSortTable(sortTable);
                // The result is set before the mode check, so every mode reports RESULT_OK to the
                // caller whenever this screen closes.
                setResult(RESULT_OK);
                AppConfig.AppMode.Mode current = AppConfig.AppMode.current;
                // In Master mode the break skips the confirmation message.
                if (current == AppConfig.AppMode.Mode.Master) { // Master の場合は登録後に閉じる
                    this.finish();
                    break;
                }
                // In Local mode the screen stays open until the user confirms the message, whose
                // listener then finishes it.
                if (current == AppConfig.AppMode.Mode.Local) {   
                	// メッセージ：パターン登録済み
                	showMessage(getString(R.string.LS_P01_RegisteredPattern), finishListener);
                	break;
                }
            // Other modes fall through to here and leave the screen open after saving.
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
        
        // This is the same layout the restore screen uses; this screen leaves its restore key row
        // untouched.
        setContentView(R.layout.activity_pattern);
        
        // タイトルバーの非表示
        PPRTitleBar titleBarView = (PPRTitleBar) findViewById(R.id.title_bar); 
        titleBarView.setVisibility(View.GONE);
        // 設定ストア
        settingStore = new SettingStore(this);

        // 「入力された文字列についての説明文」の参照
        descriptionView = (TextView) findViewById(R.id.textExplanation);
        
        // 「次へボタン」の参照
        registerButton = (Button) findViewById(R.id.buttonRegister);
	    // パターン設定用スペースの参照
	    patternView = (PPRPatternSettingView) findViewById(R.id.tableBingo);
	    // パターン表示のカスタマイズ
	    patternView.setOnPPRPatternSettingViewListener(patternListener);
        // 次へ ボタン処理の指定
        registerButton.setOnClickListener(this);
        // ボタンタイトル
        registerButton.setText(getString(R.string.LS_TPT_Button_Next));
        // 初期表示
        patternListener.onPatternChanged(new String[]{});
	}
	
    /**
     * 続行ボタン押下時の処理
     */
    private final DialogInterface.OnClickListener finishListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Runs on OK of the Local-mode message; finishing here returns the RESULT_OK set
            // earlier in onClick.
            TrialPatternActivity.this.finish();
        }
    };

    //**********************************************************//
    //          Utility
    //**********************************************************//
    /**
     * メッセージ表示
     */
    private void showMessage(String message, DialogInterface.OnClickListener listener){
        new ConfirmDialog(this).showOk(message, listener);
    }

	
}

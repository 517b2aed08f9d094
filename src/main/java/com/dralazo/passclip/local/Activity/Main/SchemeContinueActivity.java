package com.dralazo.passclip.local.Activity.Main;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.AppConfig;

import com.dralazo.passclip.local.Activity.Default.ListActivity;

/**
 * SchemeContinueActivity
 * アプリスキーム処理
 */
public class SchemeContinueActivity extends Activity {

    /**
     * Reads the URI held by SchemeActivity and finishes without moving to another screen whenever
     * there is nothing to deliver.
     */
    @Override
    protected void onCreate(Bundle state) {
        // ベース処理
        super.onCreate(state);

        // 画面遷移用の設定を初期化
        AppConfig.init(getApplicationContext());

        // 受信URIを取得
        Uri uri = SchemeActivity.getPendingUri();
        // With no held URI, the activity only finishes.
        if (uri != null) {
            // アプリモードに応じてURIを処理
            AppConfig.AppMode.Mode mode = AppConfig.AppMode.current;
            if (mode == AppConfig.AppMode.Mode.Master) {
                if (uri.getHost().equals("emailactivate")) {
                    // メールアドレス有効化処理
                    handleEmailActivate(uri);
                } else if (uri.getHost().equals("collaboration")) {
                    // 認証アカウントが選択された
                    handleCollaboration(uri);
                } else if (uri.getHost().equals("slotlogin")) {
                    // ログインスロットが選択された
                    handleSlotLogin(uri);
                } else if (uri.getHost().equals("passlogic")) {
                    // パスコードが入力された
                    handlePassLogic(uri);
                } else {
                    // 画面遷移なし、画面を終了
                    finish();
                }
            }
            if (mode == AppConfig.AppMode.Mode.Local) {
                if (uri.getHost().equals("passlogic")) {
                    // パスコードが入力された
                    handlePassLogic(uri);
                } else {
                    // 画面遷移なし、画面を終了
                    finish();
                }
            }
        } else {
            // 画面遷移なし、画面を終了
            finish();
        }
    }

    //region Scheme Handler

    /**
     * メールアドレス有効化処理
     */
    private void handleEmailActivate(Uri uri) {
        // リスナーを取得
        SchemeActivity.EmailActivateListener listener = SchemeActivity.getEmailActivateListener();
        // The held URI is cleared before the listener runs, so a listener that sets a new pending
        // URI keeps it. With no listener, the activity only finishes.
        if (listener != null) {
            // 転送済みのURIを消去
            SchemeActivity.setPendingUri(null);
            // リスナーへ引き渡し
            listener.onResult(uri.getQuery());
        }
        // 画面遷移無し
        finish();
    }

    /**
     * 認証アカウント決定
     */
    private void handleCollaboration(Uri uri) {
        // リスナーを取得
        SchemeActivity.CollaborationListener listener = SchemeActivity.getCollaborationListener();
        // The held URI is not cleared here; the listing screen takes it when it sets its listener.
        // With no listener, this activity only finishes and the URI stays held.
        if (listener != null) {
            // 一覧画面へ遷移
            openList();
        } else {
            finish();
        }
    }

    /**
     * パスコード認証
     */
    private void handlePassLogic(Uri uri) {
        // リスナーを取得
        SchemeActivity.PassLogicListener listener = SchemeActivity.getPassLogicListener();
        // The held URI is not delivered here; setPassLogicListener hands it over once the listing
        // screen registers. With no listener, this activity only finishes.
        if (listener != null) {
            // 一覧画面へ遷移
            openList();
        } else {
            finish();
        }
    }

    /**
     * ログインスロット選択
     */
    private void handleSlotLogin(Uri uri) {
        // リスナーを取得
        SchemeActivity.SlotLoginListener listener = SchemeActivity.getSlotLoginListener();
        // Delivery is left to setSlotLoginListener; with no listener, the activity only finishes.
        if (listener != null) {
            // 一覧画面へ遷移
            openList();
        } else {
            finish();
        }
    }

    //endregion

    //region Screen Transition

    /**
     * 一覧画面へ遷移
     */
    private void openList() {
        // パラメーター
        Intent intent = new Intent(this, ListActivity.class);
        // ListActivityへ遷移
        startActivity(intent);
        // 処理を終了
        finish();
    }

    //endregion
}

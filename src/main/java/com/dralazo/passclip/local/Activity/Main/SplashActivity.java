/*
 * Startup screen that, in Master mode with a stored user id, runs a login through SyncController
 * before moving on to the list screen or the top screen. A non-null loginFlow marks a login in
 * progress, and while it is set proceedNext does nothing. Each callback that ends the login clears
 * loginFlow and calls proceedNext again. An error message from the flow is kept in pendingMessage
 * and shown in an OK dialog before the screen moves on. A device-id mismatch instead shows a
 * two-button dialog whose reset and retry choices both start a new login.
 */
package com.dralazo.passclip.local.Activity.Main;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import app.AppConfig;
import app.sync.ApiClient;
import app.sync.SyncController;
import app.store.SettingStore;

import com.dralazo.passclip.local.Activity.Default.ListActivity;
import com.dralazo.passclip.local.R;
import com.dralazo.passclip.local.View.ConfirmDialog;

public class SplashActivity extends Activity {

    /** 設定情報保存用のデータ保存領域 */
    private SettingStore settings;


    /** ログインフロー管理のインスタンス（ログイン処理時のみ使用） */
    private SyncController loginFlow = null;
    /** 保留中のエラーメッセージ（次の画面遷移時に表示） */
    private String pendingMessage = null;


    /**
     * proceedNext is called right after startLogin. If a login was started it returns at once, and
     * the move to the next screen then happens from a login callback. If no login was started, the
     * screen moves on straight away.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 初期化処理
        AppConfig.init(getApplicationContext());
        setContentView(R.layout.activity_splash);


        // データ保存領域を取得
        settings = new SettingStore(this);

        // ログイン処理
        if (AppConfig.AppMode.current == AppConfig.AppMode.Mode.Master) {
            // ユーザーＩＤを取得
            String uid = settings.getUid();
            // 課金処理対象/ユーザーID有り
            if (!uid.isEmpty()) {
                // ログイン処理へ（エラー時はダイアログ表示、リトライ可能）
                startLogin();
            }
        }

        // エラーがない場合、次の画面へ遷移
        proceedNext();
    }

    // ログイン処理 ---------------------------------------------------------------------------------

    /**
     * ログイン処理開始
     */
    private void startLogin() {
        // 二重起動を回避
        if (loginFlow == null) {
            // ログイン処理フローを初期化
            loginFlow = new SyncController(this, loginFlowCallback);
            // ログイン処理を開始
            loginFlow.sync();
        }
    }

    /**
     * ログイン処理のイベントリスナー
     */
    private final SyncController.SyncListener loginFlowCallback = new SyncController.SyncListener() {
        @Override
        public void onDiffOsId() {
            // ダイアログを表示
            String message = loginFlow.getErrorMessage();
            // loginFlow is left set here, so proceedNext stays blocked until the user picks one of
            // the two dialog choices.
            showConfirmDialog(message, resetListener, retryListener);
        }

        @Override
        public void onWarning() {
            // メッセージを保留して次へ
            pendingMessage = loginFlow.getErrorMessage();
            // The message is read from the flow before the flow is dropped. Clearing loginFlow
            // before proceedNext is needed; otherwise proceedNext would return at once and the
            // screen would never move.
            loginFlow = null;
            proceedNext();
        }

        @Override
        public void onError(String code) {
            // メッセージを保留して次へ
            pendingMessage = loginFlow.getErrorMessage();
            // Same pattern as onWarning: keep the message, release the flow, then go on.
            loginFlow = null;
            proceedNext();
        }

        @Override
        public void onAppReset() {
            // メッセージを保留して次へ
            pendingMessage = loginFlow.getErrorMessage();
            // Same pattern again: the held message is shown before the screen moves on.
            loginFlow = null;
            proceedNext();
        }

        // Called as soon as the sync thread starts; a normal completion arrives through onWarning,
        // which clears loginFlow and goes on.
        @Override
        public void onSyncFinished() {
            // 使用しない
        }
    };

    /**
     * 確認ダイアログを表示
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener resetListener,
                                   DialogInterface.OnClickListener retryListener) {
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.showYesNo(message, resetListener, retryListener);
    }

    /**
     * メッセージダイアログを表示
     */
    private void showMessageDialog(String message, DialogInterface.OnClickListener okListener) {
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.showOk(message, okListener);
    }

    private final DialogInterface.OnClickListener resetListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // エラー状態を解除
            pendingMessage = null;
            // Clearing loginFlow lets the guard in startLogin create a new SyncController. The
            // emptied device id makes the new login start without a registered device.
            loginFlow = null;
            // 端末ＩＤの登録状態をリセット
            settings.setDeviceId("");
            // ログイン処理へ
            startLogin();
        }
    };

    private final DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // エラー状態を解除
            pendingMessage = null;
            // registerDevice returns an error code, null meaning success. On success a new login
            // starts. On failure the screen moves on with no message, because pendingMessage was
            // just cleared.
            loginFlow = null;
            // 端末を登録
            String errorCode = new ApiClient(SplashActivity.this).registerDevice(settings.getDeviceId());
            if (errorCode == null) {
                // ログイン処理を再試行
                startLogin();
            } else {
                // 次の画面へ遷移
                proceedNext();
            }
        }
    };

    /**
     * ログイン失敗時の継続処理イベントリスナー
     */
    private final DialogInterface.OnClickListener skipListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // 次の画面へ遷移
            pendingMessage = null;
            // Clearing the message first makes this proceedNext call reach the screen change
            // instead of showing the same dialog again.
            proceedNext();
        }
    };

    // 次の画面へ遷移 -----------------------------------------------------------------------------------

    /**
     * 一覧画面へ遷移
     */
    private void openList() {
        // パラメーター
        Intent intent = new Intent(this, ListActivity.class);
        // ListActivityへ遷移
        startActivity(intent);
    }

    private void openTop() {
        // パラメーター
        Intent intent = new Intent(this, TopActivity.class);
        // TopActivityへ遷移
        startActivity(intent);
    }

    /**
     * There are three outcomes: wait while a login runs, show a held message, or open the next
     * screen and finish.
     */
    private void proceedNext() {
        // ログイン処理が継続中
        if (loginFlow != null) {
            // 何もしない
            return;
        }
        // 保留中のメッセージがある
        if (pendingMessage != null) {
            // メッセージを表示
            showMessageDialog(pendingMessage, skipListener);
        } else {
            // ログイン実行/未実行で遷移先を変更
            boolean hasLogin = false;
            // アプリモードに応じて処理
            AppConfig.AppMode.Mode mode = AppConfig.AppMode.current;
            // The same login rule as in SchemeActivity: in Master mode, a non-empty user id opens
            // the list screen.
            if (mode == AppConfig.AppMode.Mode.Master) {
                // ユーザーＩＤを取得
                String uid = settings.getUid();
                // 課金処理対象/ユーザーID有り
                hasLogin = !uid.isEmpty();
            }
            // In Local mode, trial mode "1" counts as logged in. In any other mode hasLogin stays
            // false and the top screen opens.
            if (mode == AppConfig.AppMode.Mode.Local) {
                // トライアルを取得
                String trialMode = settings.getTrialMode();
                // トライアル処理対象
                hasLogin = trialMode.equals("1");
            }
            // ログイン実行済み
            if (hasLogin) {
                // 一覧画面へ遷移
                openList();
            } else {
                // 最初画面へ遷移
                openTop();
            }
            // 画面を終了
            finish();
        }
    }
}

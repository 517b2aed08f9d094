/*
 * Start screen that erases all local data each time it is created: settings, stored records,
 * groups, personal data, image and web caches, and pending sync work. In Master mode with a user
 * id, it first asks the server to remove the device registration. The login and trial buttons
 * store a PendingAction and open the agreement view, and its onNext callback carries that action
 * out. Trial opens GuidanceActivity, then ActivateActivity, then the list. Login opens
 * EmailActivity in Master mode, while in Local mode it sets trial mode "1" and opens the list
 * directly.
 */
package com.dralazo.passclip.local.Activity.Main;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.AppConfig;
import app.store.AppRepository;
import app.store.GroupDao;
import app.store.PersonalStore;
import app.store.SettingStore;
import app.sync.ApiClient;
import app.sync.ImageCache;
import app.sync.SyncController;
import app.sync.WebCache;

import com.dralazo.passclip.local.Activity.Activate.ActivateActivity;
import com.dralazo.passclip.local.Activity.Activate.EmailActivity;
import com.dralazo.passclip.local.Activity.Activate.GuidanceActivity;
import com.dralazo.passclip.local.Activity.Default.ListActivity;
import com.dralazo.passclip.local.R;
import com.dralazo.passclip.local.View.ConfirmDialog;
import com.dralazo.passclip.local.View.SignupNoticeView;

/**
 * TopActivity
 * 最初画面処理
 */
public class TopActivity extends Activity implements View.OnClickListener {

    /** 処理選択（同意画面の終了後） */
    public enum PendingAction {
        /** なし */
        None,
        /** ログイン/インストール処理 */
        Login,
        /** トライアル処理 */
        Trial,
        Max
    };

    /** View.OnClickListenerの動作中に選択（同意画面の終了後） */
    private PendingAction pendingAction = PendingAction.None;

    /** 設定情報保存用のデータ保存領域 */
    private SettingStore settings;
    /** データ保存領域 */
    private AppRepository appRepository;


    /** 切替用・ログインボタン */
    private Button loginButton;
    /** 切替用・トライアルボタン */
    private Button trialButton;

    /** 同意画面関連View */
    private SignupNoticeView agreementView;

    /**
     * hasLogin must be worked out before settings.clear(), because clearing erases the user id and
     * trial mode it depends on. It only decides whether a reset-finished notice is shown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 初期化処理
        AppConfig.init(getApplicationContext());
        setContentView(R.layout.activity_top);

        // データ保存領域を取得
        settings = new SettingStore(this);
        appRepository = new AppRepository(this);

        // 必要なViewを取得
        agreementView = new SignupNoticeView(this);

        // サポートサイトボタン
        Button supportSiteButton = findViewById(R.id.buttonSupportSite);
        supportSiteButton.setOnClickListener(this);
        // トライアル開始ボタン
        trialButton = findViewById(R.id.buttonTrial);
        // ログインボタン
        loginButton = findViewById(R.id.buttonLogin);

        // トライアル開始ボタン
        // ログインボタン
        trialButton.setOnClickListener(this);
        // Both buttons, and the support-site button, are handled by this activity's onClick, which
        // dispatches on the view id.
        loginButton.setOnClickListener(this);

        // バージョン情報
        TextView versionText = findViewById(R.id.textVersion);
        TextView domainText = findViewById(R.id.textDomain);
        versionText.setText((getString(R.string.LS_AI1_AppVersion, AppConfig.AppMode.version)));
        domainText.setText((AppConfig.Config.domain));

        // ログイン状態を判定
        boolean hasLogin = false;
        // アプリモードに応じて処理
        AppConfig.AppMode.Mode mode = AppConfig.AppMode.current;
        if (mode == AppConfig.AppMode.Mode.Master) {
            // ユーザーＩＤを取得
            String uid = settings.getUid();
            // 課金処理対象/ユーザーID有り
            hasLogin = !uid.isEmpty();
            // The device id is read while settings still hold it; the wipe below erases it.
            if (hasLogin) {
                // 端末ＩＤ/リモート登録解除
                String id = settings.getDeviceId();
                // The server call is skipped when no device id is stored.
                if (id != null && !id.isEmpty()) new ApiClient(this).deleteDevice(id);
            }
        }
        if (mode == AppConfig.AppMode.Mode.Local) {
            // トライアルを取得
            String trialMode = settings.getTrialMode();
            // トライアル処理対象
            hasLogin = trialMode.equals("1");
        }

        // 同期処理をクリア
        SyncController.clearPending();

        // 各項目をクリア
        GroupDao groupStore = new GroupDao(this);
        PersonalStore personalStore = new PersonalStore(this);
        // Runs in every mode, whether or not anyone was logged in, so each visit to this screen
        // starts from empty local data.
        settings.clear();
        appRepository.deleteAll();
        groupStore.deleteAll();
        personalStore.clear();
        // 画像キャッシュを削除
        ImageCache.clearAll();
        // Webキャッシュを削除
        WebCache.clearCache();

        // リセット処理終了アラートを表示
        if (hasLogin) {
            String message = getString(R.string.LS_TOP_AppResetFinish);
            // No listener is passed, so OK only closes the notice and the screen stays.
            showDialog(message, null);
        }
    }

    /**
     * In Master mode the buttons come back on every resume while the agreement view is hidden, for
     * example after returning from a child screen.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // 同意画面が表示されていなければボタンを表示
        if (AppConfig.AppMode.current == AppConfig.AppMode.Mode.Master) {
            // 同意画面/未表示
            if (agreementView.isShown() == false) {
                // ログインボタン
                loginButton.setVisibility(View.VISIBLE);
                // トライアル開始ボタン
                trialButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 同意画面コントロールのイベントリスナー
     */
    private final SignupNoticeView.NoticeListener agreementListener = new SignupNoticeView.NoticeListener() {
        // Dropping pendingAction makes a later onNext do nothing. In Local mode the trial button
        // stays hidden, so only login is offered there.
        @Override
        public void onClose() {
            // 選択をクリア
            pendingAction = PendingAction.None;
            // 各ボタンを表示
            loginButton.setVisibility(View.VISIBLE);
            // アプリモードに応じてボタンを非表示
            AppConfig.AppMode.Mode mode = AppConfig.AppMode.current;
            if (mode == AppConfig.AppMode.Mode.Master) {
                trialButton.setVisibility(View.VISIBLE);
            }
            if (mode == AppConfig.AppMode.Mode.Local) {
                trialButton.setVisibility(View.GONE);
            }
        }

        // Opens the terms page that belongs to the current mode. If the mode is neither Master nor
        // Local, url stays null.
        @Override
        public boolean onDescription() {
            // アプリモードに応じてURLを設定
            String url = null;
            AppConfig.AppMode.Mode mode = AppConfig.AppMode.current;
            if (mode == AppConfig.AppMode.Mode.Master) {
                url = AppConfig.Config.baseUrl + "userpolicy";
            }
            if (mode == AppConfig.AppMode.Mode.Local) {
                url = AppConfig.Config.baseUrl + "passclip_l_tos";
            }
            // URLを開く
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
            return true;
        }

        // The action is copied and reset before use, so each button press leads to at most one
        // screen change. None does nothing here.
        @Override
        public boolean onNext() {
            // 選択された処理
            PendingAction pending = pendingAction;
            pendingAction = PendingAction.None;
            // ボタン押下時の処理
            switch (pending) {
                case Trial:
                    // トライアル開始処理
                    openTrialActivation();
                    break;
                case Login:
                    // アプリモードに応じて切替
                    AppConfig.AppMode.Mode mode = AppConfig.AppMode.current;
                    if (mode == AppConfig.AppMode.Mode.Master) {
                        // ログイン処理
                        openLoginActivation();
                    }
                    // Trial mode "1" is what SplashActivity and SchemeActivity treat as the
                    // logged-in state in Local mode. No agreement or activation screen follows.
                    if (mode == AppConfig.AppMode.Mode.Local) {
                        // トライアルモードを設定
                        settings.setTrialMode("1");
                        // 一覧画面へ遷移
                        openList();
                        // 画面を終了
                        finish();
                    }
                    break;
            }
            return false;
        }

    };

    /**
     * 各処理ボタンの押下イベント
     */
    @Override
    public void onClick(View view) {
        // The support page is built from the configured base URL and opened in an external viewer.
        switch (view.getId()) {
            case R.id.buttonSupportSite:
            {
                // サポートサイトへ飛ぶ
                String url = AppConfig.Config.baseUrl + "support";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
            return;
            case R.id.buttonTrial:
                // 同意画面にボタン処理を引き継ぐ
                showAgreement(PendingAction.Trial);
                return;
            case R.id.buttonLogin:
                // 同意画面にボタン処理を引き継ぐ
                showAgreement(PendingAction.Login);
                return;
        }
    }

    //region Aggrement Callback

    /**
     * 同意画面を表示
     */
    private void showAgreement(PendingAction action) {
        // ボタン押下時の選択肢を保持
        pendingAction = action;
        // 同意画面を開始
        loginButton.setVisibility(View.GONE);
        trialButton.setVisibility(View.GONE);
        // The buttons stay hidden while the agreement view shows; onClose or onResume make them
        // visible again.
        agreementView.show(SignupNoticeView.NoticeType.agreement, agreementListener);
    }

    //endregion

    //region Screen Transition

    /**
     * ダイアログを表示
     */
    private void showDialog(String message, DialogInterface.OnClickListener okListener) {
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.showOk(message, okListener);
    }

    /**
     * トライアル開始画面へ遷移
     */
    private void openTrialActivation() {
        // パラメーター
        Intent intent = new Intent(this, GuidanceActivity.class);
        // Request code 1001 ties this screen's result to the first case in onActivityResult.
        intent.putExtra("GuidanceKind", GuidanceActivity.GuidanceKind.TrialStart);
        // GuidanceActivityへ遷移
        startActivityForResult(intent, 1001);
    }

    /**
     * 一覧画面へ遷移
     */
    private void openList() {
        // パラメーター
        Intent intent = new Intent(this, ListActivity.class);
        // ListActivityへ遷移
        AppConfig.AppMode.Mode mode = AppConfig.AppMode.current;
        // The arrow flag is sent only in Master mode. Example: a record count of 0 gives
        // flag_arrow true.
        if (mode == AppConfig.AppMode.Mode.Master) {
            // 件数が0なら誘導矢印を表示
            boolean shouldShowArrow = (appRepository.count() == 0);
            intent.putExtra("flag_arrow", shouldShowArrow);
        }
        startActivity(intent);
    }

    /**
     * ログイン画面へ遷移
     */
    private void openLoginActivation() {
        // A RESULT_OK under request code 1003 opens the list and finishes this screen.
        Intent intent = new Intent(this, EmailActivity.class);
        // EmailActivityへ遷移
        startActivityForResult(intent, 1003);
    }

    /**
     * アクティベーション画面へ遷移
     */
    private void openActivateActivity() {
        // パラメーター
        Intent intent = new Intent(this, ActivateActivity.class);
        // ActivateActivityへ遷移
        startActivityForResult(intent, 1002);
    }

    /**
     * 他画面からの結果を受け取る
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1001 OK continues to ActivateActivity (1002). OK under 1002 or 1003 opens the list and
        // finishes. Any other result code leaves this screen showing as it is.
        super.onActivityResult(requestCode, resultCode, data);

        // リクエストコードに応じた処理
        switch (requestCode) {
            case 1001:
                if (resultCode == RESULT_OK) {
                    // トライアル開始処理に移る
                    openActivateActivity();
                }
                break;
            case 1002:
                switch (resultCode) {
                    case RESULT_OK:
                        // 一覧画面へ遷移
                        openList();
                        // 画面を終了
                        finish();
                        break;
                }
                break;
            case 1003:
                switch (resultCode) {
                    case RESULT_OK:
                        // 一覧画面へ遷移
                        openList();
                        // 画面を終了
                        finish();
                        break;
                }
                break;
        }
    }

    //endregion
}

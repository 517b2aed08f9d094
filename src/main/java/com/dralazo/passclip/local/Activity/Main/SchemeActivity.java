/*
 * Receives an incoming app link, either in the app's own URI scheme or as an https link to the app
 * host, turns it into the scheme form and routes it by its host part. An accepted link is held in
 * the static pendingUri. If a matching listener is registered, the link is passed on to
 * SchemeContinueActivity; otherwise the app restarts through SplashActivity. A rejected link shows
 * a dialog whose OK also leads to the splash screen. Three of the listener setters also hand a
 * held URI with their host to a newly registered listener and clear it, so a link that arrived
 * before its screen registered is still delivered.
 */
package com.dralazo.passclip.local.Activity.Main;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import app.AppConfig;
import app.store.SettingStore;

import com.dralazo.passclip.local.R;
import com.dralazo.passclip.local.View.ConfirmDialog;

/**
 * SchemeActivity
 * アプリスキーム処理
 */
public class SchemeActivity extends Activity {

    /** アプリホスト */
    private static String appHost = resolveHost();
    /** アプリスキーム */
    private static String scheme = resolveScheme();
    /** 処理待ちのURI */
    private static Uri pendingUri = null;

    /**
     * SchemeContinueActivity reads the URI that onCreate queued through this; null means nothing
     * is waiting.
     */
    static Uri getPendingUri() {
        return pendingUri;
    }

    /**
     * SchemeContinueActivity passes null here before it hands an email-activation result to its
     * listener, so that result is not delivered twice.
     */
    static void setPendingUri(Uri pendingUri) {
        SchemeActivity.pendingUri = pendingUri;
    }

    /** メールアドレス有効化処理のリスナー */
    private static EmailActivateListener emailActivateListener = null;
    /** 認証アカウント決定のリスナー */
    private static CollaborationListener collaborationListener = null;
    /** ログインスロット選択のリスナー */
    private static SlotLoginListener slotLoginListener = null;
    /** パスコード認証のリスナー */
    private static PassLogicListener passLogicListener = null;

    /**
     * メールアドレス有効化処理のリスナー取得
     */
    public static EmailActivateListener getEmailActivateListener(){
        return emailActivateListener;
    }

    /**
     * メールアドレス有効化処理のリスナー設定
     */
    public static void setEmailActivateListener(EmailActivateListener emailActivateListener) {
        // Unlike the other three setters, this one does not deliver a held URI; email-activation
        // results reach the listener only through SchemeContinueActivity.
        SchemeActivity.emailActivateListener = emailActivateListener;
    }

    /**
     * 認証アカウント決定のリスナー取得
     */
    public static CollaborationListener getCollaborationListener() {
        return collaborationListener;
    }

    /**
     * 認証アカウント決定のリスナー設定
     */
    public static void setCollaborationListener(CollaborationListener collaborationListener) {
        SchemeActivity.collaborationListener = collaborationListener;
        // A held link with host collaboration is handed over at registration: its query goes to
        // the new listener and the hold is cleared, so each held link reaches a listener once.
        // Passing null leaves the link held for a later registration.
        if (pendingUri != null && pendingUri.getHost().equals("collaboration") ) {
            if (SchemeActivity.collaborationListener != null) {
                SchemeActivity.collaborationListener.onResult(pendingUri.getQuery());
                pendingUri = null;
            }
        }
    }

    /**
     * ログインスロット選択のリスナー取得
     */
    public static SlotLoginListener getSlotLoginListener() {
        return slotLoginListener;
    }

    /**
     * ログインスロット選択のリスナー設定
     */
    public static void setSlotLoginListener(SlotLoginListener slotLoginListener) {
        SchemeActivity.slotLoginListener = slotLoginListener;
        // Same hand-over as for collaboration, for a held slotlogin link.
        if (pendingUri != null && pendingUri.getHost().equals("slotlogin") ) {
            if (SchemeActivity.slotLoginListener != null) {
                SchemeActivity.slotLoginListener.onResult(pendingUri.getQuery());
                pendingUri = null;
            }
        }
    }

    /**
     * パスコード認証のリスナー取得
     */
    public static PassLogicListener getPassLogicListener() {
        return passLogicListener;
    }

    /**
     * パスコード認証のリスナー設定
     */
    public static void setPassLogicListener(PassLogicListener passLogicListener) {
        SchemeActivity.passLogicListener = passLogicListener;
        // Same hand-over for a held passlogic link; in Local mode this is the only host that is
        // ever held.
        if (pendingUri != null && pendingUri.getHost().equals("passlogic") ) {
            if (SchemeActivity.passLogicListener != null) {
                SchemeActivity.passLogicListener.onResult(pendingUri.getQuery());
                pendingUri = null;
            }
        }
    }

    /**
     * メールアドレス有効化処理のリスナー
     */
    public interface EmailActivateListener {

        /**
         * Receives uri.getQuery() of the held link, which Android returns in decoded form.
         */
        void onResult(String result);
    }

    /**
     * 認証アカウント決定のリスナー
     */
    public interface CollaborationListener {

        void onResult(String result);
    }

    /**
     * ログインスロット選択のリスナー
     */
    public interface  SlotLoginListener {

        void onResult(String result);
    }

    /**
     * パスコード認証のリスナー
     */
    public interface  PassLogicListener {

        void onResult(String result);
    }

    /**
     * アプリホストを取得
     */
    private static String resolveHost() {
        // コンテキストを取得
        Context context = AppConfig.getContext();
        // Returns null while AppConfig has no context or the mode is neither Master nor Local; a
        // null appHost never matches in normalizeUri, so no https link is accepted.
        if (context != null) {
            // アプリモードに応じたホストを設定（Master/Local）
            AppConfig.AppMode.Mode mode = AppConfig.AppMode.current;
            if (mode == AppConfig.AppMode.Mode.Master) return "appscheme.passclip.com";
            if (mode == AppConfig.AppMode.Mode.Local) return "appscheme-l.passclip.com";
        }
        // 未定義
        return null;
    }

    /**
     * URIスキームを取得
     */
    private static String resolveScheme() {
        // コンテキストを取得
        Context context = AppConfig.getContext();
        // A null scheme likewise matches no incoming scheme, because equals(null) is false.
        if (context != null) {
            // アプリモードに応じたスキームを設定（Master/Local）
            AppConfig.AppMode.Mode mode = AppConfig.AppMode.current;
            if (mode == AppConfig.AppMode.Mode.Master) return "passclip";
            if (mode == AppConfig.AppMode.Mode.Local) return "passclip-l";
        }
        // 未定義
        return null;
    }


    /**
     * 受信URIの正規化
     */
    public static Uri normalizeUri(Uri uri) {
        // 受信URIを処理
        String scheme = uri.getScheme();
        // Links in the app's scheme pass through unchanged, whatever their host. An https link to
        // the app host is rebuilt: its mode parameter becomes the new host and its query parameter
        // becomes the query. Example: mode=passlogic&query=a%3Db gives
        // <scheme>://passlogic/?a%3Db, and getQuery() on that returns a=b.
        String host = uri.getHost();
        // Logs the scheme, host and path of every received link under the tag PassClip.
        Log.i("PassClip", String.format("%s | %s | %s", scheme, host, uri.getPath()));
        if (scheme != null && scheme.equals(SchemeActivity.scheme)) {
            // スキームからの受信であることを確認、処理継続
            return uri;
        }
        // Only reached when the scheme did not match. Any other host returns null, and onCreate
        // then opens the splash screen.
        if (host != null && host.equals(SchemeActivity.appHost)) {
            // リンク(https://)からの受信を処理、スキームを変換
            String mode = uri.getQueryParameter("mode");
            String query = uri.getQueryParameter("query");
            // A missing parameter becomes an empty string so the format never prints null. An
            // absent mode gives an empty host, which matches no handler and so leads to the splash
            // screen.
            if (mode == null || mode.isEmpty()) mode = "";
            if (query == null || query.isEmpty()) query = "";
            // The query value, decoded by getQueryParameter, is encoded again, so getQuery() of the
            // new URI gives it back unchanged.
            return Uri.parse(String.format("%s://%s/?%s", SchemeActivity.scheme, mode, Uri.encode(query)));
        }
        // 異常, 処理中止
        return null;
    }

    /**
     * Init must run first: the static fields may have been resolved at class load before AppConfig
     * had a context, and would then be null.
     */
    @Override
    protected void onCreate(Bundle state) {
        // ベース処理
        super.onCreate(state);

        // 画面遷移用の設定を初期化
        AppConfig.init(getApplicationContext());

        // アプリホストを取得
        SchemeActivity.appHost = resolveHost();
        // Recomputed here because both values depend on the mode that AppConfig.init has just set
        // up.
        SchemeActivity.scheme = resolveScheme();

        // 受信URIを取得、処理
        Uri uri = getIntent().getData();
        // A launch without intent data, or a link that normalizeUri rejects, goes to the splash
        // screen.
        if (uri != null) {
            uri = normalizeUri(uri);
        }
        if (uri != null) {
            // アプリモードに応じて処理
            AppConfig.AppMode.Mode mode = AppConfig.AppMode.current;
            // Master mode routes four hosts. Local mode, below, routes only passlogic and sends
            // every other host to the splash screen.
            if (mode == AppConfig.AppMode.Mode.Master) {
                // getHost() is null for a URI without an authority part (passclip:/?q); such a
                // link goes to the splash screen.
                if ("emailactivate".equals(uri.getHost())) {
                    // メールアドレス有効化処理
                    handleEmailActivate(uri);
                } else if ("collaboration".equals(uri.getHost())) {
                    // 認証アカウントが選択された
                    handleCollaboration(uri);
                } else if ("slotlogin".equals(uri.getHost())) {
                    // ログインスロットが選択された
                    handleSlotLogin(uri);
                } else if ("passlogic".equals(uri.getHost())) {
                    // パスコードが入力された
                    handlePassLogic(uri);
                } else {
                    // 画面遷移してAPP再開
                    openSplash();
                }
            }
            if (mode == AppConfig.AppMode.Mode.Local) {
                if ("passlogic".equals(uri.getHost())) {
                    // パスコードが入力された
                    handlePassLogic(uri);
                } else {
                    // 画面遷移してAPP再開
                    openSplash();
                }
            }
        } else {
            // 画面遷移してAPP再開
            openSplash();
        }
    }

    //region Scheme Handler

    /**
     * メールアドレス有効化処理
     */
    private void handleEmailActivate(Uri uri) {
        // 送信元の特定、キューへ保存
        if (emailActivateListener != null) {
            // An email-activation link is held only when a listener exists; SchemeContinueActivity
            // then delivers it. Without a listener the link is dropped and a notice is shown.
            pendingUri = uri;
            // トップ遷移・再開の表示を行う
            openSchemeContinue();
        } else {
            String message = getString(R.string.LS_CSE_EmailActivate);
            showDialog(message, returnToSplashListener);
        }
    }

    /**
     * 認証アカウント決定
     */
    private void handleCollaboration(Uri uri) {
        // アプリモードに応じて処理
        AppConfig.AppMode.Mode mode = AppConfig.AppMode.current;
        // The notice stays set, and is shown, unless the mode is Master and a non-empty user id is
        // stored. In that case the link is held even without a listener, and goes through the
        // splash screen until a screen calls setCollaborationListener.
        String message = getString(R.string.LS_CSE_Collaboration);
        if (mode == AppConfig.AppMode.Mode.Master) {
            // ユーザーＩＤを取得
            SettingStore settings = new SettingStore(this);
            String uid = settings.getUid();
            // 課金処理対象/ユーザーID有り
            if (!uid.isEmpty()) {
                // メッセージ表示なし
                message = null;
                // キューへ保存
                pendingUri = uri;
                // 送信元の特定
                if (collaborationListener != null) {
                    // 引き継ぎ待ち受け中
                    openSchemeContinue();
                } else {
                    // 画面遷移してAPP再開
                    openSplash();
                }
            }
        }
        // メッセージ表示あり
        if (message != null) {
            // Tapping OK leads to the splash screen through returnToSplashListener.
            showDialog(message, returnToSplashListener);
        }
    }

    /**
     * パスコード認証
     */
    private void handlePassLogic(Uri uri) {
        // 設定情報へアクセス
        SettingStore settings = new SettingStore(this);
        // アプリモードに応じて処理
        AppConfig.AppMode.Mode mode = AppConfig.AppMode.current;
        // Acceptance depends on the mode: Master needs a stored user id, Local needs trial mode
        // "1". The rejection message is also chosen per mode. Example: in Local mode with trial
        // mode "0", the Local notice is shown and OK opens the splash screen.
        String message = null;
        boolean isAccepted = false;
        if (mode == AppConfig.AppMode.Mode.Master) {
            // パスコード・認証処理対象
            message = getString(R.string.LS_CSE_PassLogic);
            // ユーザーＩＤを取得
            String uid = settings.getUid();
            // 課金処理対象/ユーザーID有り
            isAccepted = !uid.isEmpty();
        }
        if (mode == AppConfig.AppMode.Mode.Local) {
            // パスコード・認証処理対象
            message = getString(R.string.LS_CSE_PassLogic_s);
            // トライアルを取得
            String trialMode = settings.getTrialMode();
            // トライアル処理対象
            isAccepted = trialMode.equals("1");
        }
        // 処理対象
        if (isAccepted) {
            // キューへ保存
            pendingUri = uri;
            // 送信元の特定
            if (passLogicListener != null) {
                // 引き継ぎ待ち受け中
                openSchemeContinue();
            } else {
                // 画面遷移してAPP再開
                openSplash();
            }
        } else {
            // Reached only when the link was not held, so no link is left waiting after a
            // rejection.
            showDialog(message, returnToSplashListener);
        }
    }

    /**
     * ログインスロット選択
     */
    private void handleSlotLogin(Uri uri) {
        // アプリモードに応じて処理
        AppConfig.AppMode.Mode mode = AppConfig.AppMode.current;
        // Same rule as handleCollaboration: a Master-mode user id holds the link, otherwise the
        // slot-login notice is shown.
        String message = getString(R.string.LS_CSE_SlotLogin);
        if (mode == AppConfig.AppMode.Mode.Master) {
            // ユーザーＩＤを取得
            SettingStore settings = new SettingStore(this);
            String uid = settings.getUid();
            // 課金処理対象/ユーザーID有り
            if (!uid.isEmpty()) {
                // メッセージ表示なし
                message = null;
                // キューへ保存
                pendingUri = uri;
                // 送信元の特定
                if (slotLoginListener != null) {
                    // 引き継ぎ待ち受け中
                    openSchemeContinue();
                } else {
                    // 画面遷移
                    openSplash();
                }
            }
        }
        // メッセージ表示あり
        if (message != null) {
            // OK on this notice also ends at the splash screen.
            showDialog(message, returnToSplashListener);
        }
    }

    //endregion

    private void showDialog(String message, DialogInterface.OnClickListener okListener) {
        // Every dialog here is a single-button OK dialog; the given listener runs when OK is
        // chosen.
        ConfirmDialog dialog = new ConfirmDialog(SchemeActivity.this);
        dialog.showOk(message, okListener);
    }

    /**
     * Shared by all rejection dialogs so that each one ends by starting SplashActivity and
     * finishing this activity.
     */
    private final DialogInterface.OnClickListener returnToSplashListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // スプラッシュ画面へ遷移
            openSplash();
        }
    };

    //region Screen Transition

    /**
     * スキーム引き継ぎ画面へ遷移
     */
    private void openSchemeContinue() {
        // パラメーター
        Intent intent = new Intent(this, SchemeContinueActivity.class);
        // SchemeContinueActivityへ遷移
        startActivity(intent);
        // 処理を終了
        finish();
    }

    /**
     * スプラッシュ画面へ遷移
     */
    private void openSplash() {
        // パラメーター
        Intent intent = new Intent(this, SplashActivity.class);
        // SplashActivityへ遷移
        startActivity(intent);
        // 処理を終了
        finish();
    }

    //endregion
}

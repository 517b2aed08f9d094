/*
 * Connects an Activity and its WebView to account setup and service import. With the two-argument
 * constructor, JavaScript alert() calls are intercepted: the alert text is parsed as a query
 * string for pl_collabo_email and pl_collabo_code, the code is posted through PassLogicClient, the
 * fetched records are saved with their icons refreshed, and the registered callback receives the
 * error together with the pending service JSON. setCallback starts that exchange by calling the
 * page's android_post(). The other public methods run account flows through ApiClient and persist
 * uid, server, pattern, sort table and keys to SettingStore through saveRecord.
 */
package com.dralazo.passclip.local.Utilties;

import android.app.Activity;
import android.net.Uri;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.dralazo.passclip.local.R;

import app.store.AppRecord;
import app.store.SettingStore;
import app.sync.ApiClient;
import app.sync.ImageCache;
import app.sync.PassLogicClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity通过该类与WebView前端进行交互
 */

public final class WebPassClipBridge {

    /**
     * Set by callers; resolvePassword sends both to createUser and posts each returned code with
     * email.
     */
    public String email;
    public String sessionId;
    private ResultCallback callback;
    private final Activity activity;
    private final SettingStore store;
    private WebView webView;
    /**
     * Service JSON from the last successful postEmail in resolveCode, handed to the callback; null
     * until one succeeds.
     */
    private JSONObject pendingResult;


    public WebPassClipBridge(Activity context) {
        this.activity = context;
        this.store = new SettingStore(context);

        this.email = null;
        this.sessionId = null;

        this.pendingResult = null;
        this.callback = null;
    }

    /**
     * Secondary constructor
     */
    public WebPassClipBridge(Activity context, WebView webV) {
        // The one-argument constructor leaves webView null, so setCallback and resolveCode need
        // this constructor.
        this(context);
        this.webView = webV;
        this.webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

                // The "?" prefix lets Uri parse the alert text as a query string, so
                // "pl_collabo_code=ABC" yields ABC for that parameter.
                Uri uri = Uri.parse("?" + message);
                // Alerts that arrive before setCallback are only dismissed.
                if (WebPassClipBridge.this.callback != null) {
                    var uid = store.getUid();
                    var xEmail = uri.getQueryParameter("pl_collabo_email");
                    var xCode = uri.getQueryParameter("pl_collabo_code");
                    var err = resolveCode(uid, xEmail, xCode);
                    WebPassClipBridge.this.callback.onResult(err, WebPassClipBridge.this.pendingResult);
                }
                // Cancelling the result and returning true means no dialog is shown.
                result.cancel();// 不显示警告框
                return true;
            }

        });
    }


    private String decryptAndVerify(JSONObject userData, String pattern, String restoreKey) {

        // The stored AES key is decrypted with the salted MD5 of pattern and restoreKey, then used
        // to decrypt the stored pattern; only when that equals the given pattern is the key
        // returned. A wrong pattern gives a null key, a failed second decrypt and a null result.
        var encPattern = userData.optString("pattern");
        var encAesKey = userData.optString("aeskey");

        var aesKey = PassClipUtils.decryptWithSalt(encAesKey, pattern, restoreKey);
        var decryptedPattern = CryptoUtil.decryptWithKey(encPattern, aesKey);

        return pattern.equals(decryptedPattern) ? aesKey : null;
    }

    private void clearLocalStorage() {
        String jsCode = "javascript:localStorage.clear()";
        this.webView.loadUrl(jsCode);
    }

    private String resolveCode(String uid, String xEmail, String xCode) {

        // Page local storage is cleared before the code is posted.
        clearLocalStorage();

        PassLogicClient client = new PassLogicClient(this.activity);
        client.setUid(this.store.getUid());
        var err = client.postEmail(xCode, xEmail);

        // Records are saved in order, and the first save error stops the loop and is returned,
        // leaving later records unsaved.
        if (err == null) {
            this.pendingResult = client.getService();
            var records = client.loadServices();
            for (var record : records) {
                err = AppRecord.saveApp(this.activity, record);
                if (err == null) {
                    refreshIcon(record.image);
                } else {
                    return err;
                }
            }
        }

        return err;
    }


    /**
     * 调用前端的android_post()
     */
    private void triggerAndroidPost() {
        String jsCode = "javascript:android_post()";
        this.webView.loadUrl(jsCode);
    }

    /**
     * 检查是否已设置回调
     */
    public boolean hasCallback() {
        return this.callback != null;
    }

    /**
     * @return 如果处理完成就返回null，反之就错误
     */
    public String loadOrCreateRecord(JSONObject dataObj, String pattern, String restoreKey) {

        // optString returns "" for a missing field.
        var uid = dataObj.optString("uid");
        var serURL = dataObj.optString("clusterurl");
        var totpSecret = dataObj.optString("half_key_hash");

        var client = new ApiClient(this.activity);
        client.serverUrl = serURL;
        client.uid = uid;
        client.totpSecret = totpSecret;

        // Both reads must succeed before the pattern is checked; otherwise the method returns
        // error as it stands.
        var error = client.readUser();
        var userData = client.readUserData();

        if (error == null && userData != null) {

            var aesKey = decryptAndVerify(userData, pattern, restoreKey);
            if (aesKey != null && !aesKey.isEmpty()) {
                // A correct pattern resets the server lock count, and that call's error becomes
                // the result.
                error = client.setLockCount("0");
            } else {
                // A wrong pattern increments the server lock count and returns the LS_LPT_ErrorNG
                // message; lockcount must be a decimal integer string, or parseInt throws.
                var count = Integer.parseInt(userData.optString("lockcount")) + 1;
                client.setLockCount(String.valueOf(count));
                error = this.activity.getString(R.string.LS_LPT_ErrorNG);
            }

            if (error == null) {
                // Built from the pattern alone, so the same pattern gives the same sort table as
                // at registration.
                var sortTable = PassClipUtils.shuffledNumberList(pattern);
                saveRecord(uid, client.serverUrl, pattern, sortTable, aesKey, restoreKey);
                Totp.saveSecret(totpSecret);
            }
        }

        return error;
    }

    /**
     * 设置回调并调用前端的android_post()
     */
    public void setCallback(ResultCallback callback) {
        // The callback is set before android_post() runs, so onJsAlert can act on the page's
        // reply.
        this.callback = callback;
        triggerAndroidPost();
    }

    /**
     * @return 如果处理完成就返回null，反之就错误
     */
    public String registerNewSecret(String newPattern) {

        // Changing the pattern keeps the stored restore key and AES key; local pattern, sort table
        // and lock count change only after the server write succeeds.
        var restoreKey = this.store.getRestoreKey();
        var aesKey = this.store.getAesKey();

        var sortTable = PassClipUtils.shuffledNumberList(newPattern);
        var error = new ApiClient(this.activity)
                .writeUserPattern(newPattern, sortTable, aesKey, restoreKey);

        if (error == null) {
            this.store.setPattern(newPattern);
            this.store.setSortTable(sortTable);
            this.store.setLockCount("0");
        }

        return error;
    }

    /**
     * @param pattern 原始密碼
     * @return 如果处理完成就返回null，反之就错误
     */
    public String resolvePassword(JSONObject dataObj, String pattern) {

        var serUrl = dataObj.optString("clusterurl");
        var halfKey = dataObj.optString("half_key");
        var totpSecret = dataObj.optString("half_key_hash");

        // half_key plus 16 random characters forms the new AES key, so half_key must be at most 16
        // characters for CryptoUtil's 32-byte key.
        var aesKey = PassClipUtils.appendRandomToken(halfKey);
        var sortTable = PassClipUtils.shuffledNumberList(pattern);

        var client = new ApiClient(this.activity);
        client.serverUrl = serUrl;
        client.totpSecret = totpSecret;

        var encPattern = CryptoUtil.encryptWithKey(pattern, aesKey);
        var encSortTable = CryptoUtil.encryptWithKey(sortTable, aesKey);
        // Salted with an empty restore key, so loadOrCreateRecord can verify this account when
        // given "" as restoreKey.
        var encAeskey = PassClipUtils.encryptWithSalt(aesKey, pattern, "");

        var error = client.createUser(this.email, this.sessionId, encPattern, encSortTable, encAeskey);
        var resp = client.getResponse();

        JSONArray codeList = null;


        // The new uid and the code list are taken only when createUser succeeded and returned a
        // body.
        if (error == null && resp != null) {
            client.uid = resp.optString("uid");
            codeList = resp.optJSONArray("codelist");
        }

        if (error == null) {
            saveRecord(client.uid, client.serverUrl, pattern, sortTable, aesKey, "");
            Totp.saveSecret(totpSecret);
        }

        if (codeList != null && codeList.length() > 0) {
            int count = codeList.length();
            PassLogicClient plc = new PassLogicClient(this.activity);
            plc.setUid(client.uid);

            // Each code is posted with this.email; failed posts and failed saves are skipped, and
            // only createUser's error is returned.
            for (int i = 0; i < count; i++) {
                if (plc.postEmail(codeList.optString(i), this.email) == null) {
                    var records = plc.loadServices();
                    for (var record : records) {
                        if (AppRecord.saveApp(this.activity, record) == null) {
                            refreshIcon(record.image);
                        }
                    }
                }
            }
        }

        return error;
    }

    /**
     * Resets the lock count to "0" and the last sync to "-1"; a null or empty sort table is
     * rebuilt from the pattern before being stored.
     */
    private void saveRecord(String uid, String currentServer, String pattern, String sortTable, String aesKey, String restoreKey) {
        this.store.setUid(uid);
        this.store.setServerUri(currentServer);
        this.store.setPattern(pattern);
        this.store.setAesKey(aesKey);
        this.store.setLockCount("0");
        this.store.setRestoreKey(restoreKey);
        this.store.setLastSync("-1");

        if (sortTable == null || sortTable.isEmpty()) {
            sortTable = PassClipUtils.shuffledNumberList(pattern);
        }

        this.store.setSortTable(sortTable);
    }

    private void refreshIcon(String icon) {
        // An empty icon name means no image to fetch; icon must not be null.
        if (!icon.isEmpty()) {
            var imageCache = new ImageCache(this.activity);
            imageCache.fetch(icon, true);
        }
    }


    /**
     * result is null on success or an error message otherwise; object is the pending service JSON.
     */
    public interface ResultCallback {
        void onResult(String result, JSONObject object);
    }

}

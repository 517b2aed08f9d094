/*
 * Client for a sync server. Most public operations build form-style parameters and send them
 * through sendRequest, or straight to the public server through send, and return an error string,
 * with null meaning success. The parsed reply is left in lastResponse, where callers, getResponse
 * and the read helpers (readApps, readGroups, readPersonal, readMessages) pick it up. The key
 * tables map record field names to wire names: light fields travel as they are, while detail
 * fields are encrypted with the stored AES key and decrypted on the way back. Fields sent with a
 * plain_ prefix are Base64-decoded instead. Because lastResponse and deviceId are shared mutable
 * fields, a read helper must run right after the call whose reply it parses.
 */
package app.sync;

import android.app.Activity;
import android.util.Base64;

import app.AppConfig;

import app.store.AppRecord;
import app.store.AppRepository;
import app.store.GroupDao;
import app.store.GroupEntry;
import app.store.PersonalInfo;
import app.store.PersonalStore;
import app.store.SettingStore;

import com.dralazo.passclip.local.R;
import com.dralazo.passclip.local.Utilties.CryptoUtil;
import com.dralazo.passclip.local.Utilties.HistoryList;
import com.dralazo.passclip.local.Utilties.PassClipUtils;
import com.dralazo.passclip.local.Utilties.Totp;
import com.dralazo.passclip.local.Utilties.TimeUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * サーバーとの通信を担当するクライアント。
 */
public class ApiClient {
    /**
     * An empty uid marks an unregistered user. sendRequest then sends nothing and returns null,
     * and writeApp, writeGroup, createTicket, readTicket and generatePasswordFor take their local
     * or public-server paths instead.
     */
    public String uid;                  // UID
    /**
     * Read once in the constructor. sendRequest and fetchServerUrl derive a fresh code from it for
     * every request, and createUser sends it as half_key_hash.
     */
    public String totpSecret;           // TOTPキー
    /**
     * Starts as the stored server URI. sendRequest may replace it when the public server reports a
     * different per-user URL after a failed request.
     */
    public String serverUrl;            // サーバーUrl
    private final Activity activity;
    private final SettingStore prefs;
    private final AppRepository appStore;
    private final GroupDao groupStore;
    private final PersonalStore personalStore;
    /**
     * Usually the stored device ID. writeDevice, deleteDevice and readDevice overwrite it for a
     * single request so sendRequest sends the target device, then reload it from preferences
     * whether or not that request succeeded.
     */
    private String deviceId;            // デバイスID
    /**
     * Cleared before each device request and set only by readDevice from the reply code.
     * getDeviceStatus therefore returns null after any other device call or a failed read.
     */
    private String deviceStatus;        // デバイスステータス
    /**
     * Cleared at the start of every send. It holds the parsed reply only after HTTP 200 with an
     * accepted code, and many callers then narrow it to a sub-object such as ccc/data/apps, so its
     * shape depends on the last call.
     */
    private JSONObject lastResponse;    // WebAPIからのレスポンス
    // 認証情報（軽量）連携パラメータを指定する連想配列。
    private final HashMap<String, String> appKeys = new HashMap<String, String>() {
        {
            // Keys are the names used with AppRecord.getField/setField, and values are the wire
            // parameter names. These light fields are never encrypted in buildAppParams or
            // decrypted in parseApps.
            put("app_id", "app_id");
            put("app_type", "app_type");
            put("app_service_id", "app_service_id");
            put("app_ssid", "app_ssid");
            put("app_group_identify", "app_group_identify");
            put("app_notice_date", "app_notice_date");
            put("modified", "modified");
        }
    };

    // 認証情報（詳細）連携パラメータを指定する連想配列。
    private final HashMap<String, String> appDetailKeys = new HashMap<String, String>() {
        {
            // Each entry is encrypted with the stored AES key in buildAppParams and decrypted in
            // parseApps. The pw_policy_ entries show that record keys and wire names may differ,
            // so new entries need both sides set correctly.
            put("app_image", "app_image");
            put("app_name", "app_name");
            put("app_account", "app_account");
            put("app_password", "app_password");
            put("app_password_overflow", "app_password_overflow");
            put("app_rand", "app_rand");
            put("app_history", "app_history");
            put("app_memo", "app_memo");
            put("pw_policy_lower", "app_policy_lowercase");
            put("pw_policy_upper", "app_policy_uppercase");
            put("pw_policy_number", "app_policy_number");
            put("pw_policy_symbolic", "app_policy_symbolic");
            put("pw_policy_kana", "app_policy_kana");
            put("pw_policy_length", "app_policy_length");
            put("app_option_loginprotect", "app_option_loginprotect");
            put("app_option_userpassword", "app_option_userpassword");
            put("app_option_totp_display", "app_option_totp_display");
            put("app_loginprotect_url", "app_loginprotect_url");
            put("app_membercard_url", "app_membercard_url");
            put("app_slotlogin_url", "app_slotlogin_url");
            put("app_personalinfo_url", "app_personalinfo_url");
            put("app_public_pem", "app_public_pem");
            put("app_totp_parameters", "app_totp_parameters");
            put("app_option_membercard_cache", "app_option_membercard_cache");
            put("app_option_precheck", "app_option_precheck");
        }
    };

    // グループデータ（軽量）連携パラメータを指定する連想配列。
    private final HashMap<String, String> groupKeys = new HashMap<String, String>() {
        {
            // Record key identify travels as group_identify. Both light fields go unencrypted and,
            // in buildGroupParams, are skipped when empty.
            put("identify", "group_identify");
            put("modified", "modified");
        }
    };

    // グループデータ（詳細）連携パラメータを指定する連想配列。
    private final HashMap<String, String> groupDetailKeys = new HashMap<String, String>() {
        {
            // Encrypted on write in buildGroupParams and decrypted on read in parseGroups. The
            // record keys are what GroupEntry.getValue/setValue receive.
            put("name", "group_name");
            put("option1", "group_option_edit1");
            put("color", "group_color");
        }
    };

    // 個人情報（メタデータ）の連携パラメータを指定する連想配列。
    private final HashMap<String, String> personalMetaKeys = new HashMap<String, String>() {
        {
            // Sent unencrypted by writePersonal and read back without decryption by readPersonal.
            put("modified", "modified");
        }
    };

    // 個人情報（詳細）連携パラメータを指定する連想配列。
    private final HashMap<String, String> personalKeys = new HashMap<String, String>() {
        {
            // Encrypted by writePersonal and decrypted by readPersonal. buildXml walks the same
            // table but leaves out slot_on.
            put("slot_on", "slot_on");
            put("first_name", "first_name");
            put("first_name_original", "first_name_original");
            put("last_name", "last_name");
            put("last_name_original", "last_name_original");
            put("gender", "gender");
            put("post_code", "post_code");
            put("country", "country");
            put("state", "state");
            put("town", "town");
            put("address_1", "address_1");
            put("address_2", "address_2");
            put("building", "building");
            put("telephone", "telephone");
            put("mobile", "mobile");
        }
    };
    // ────────────────────────── コンストラクタ・基本I/F ──────────────────────────
    /**
     * ApiClient クラスのコンストラクタ。
     *
     * @param activity
     *            画面のアクティビティを指定します。
     */
    public ApiClient(Activity activity) {
        // uid, serverUrl, deviceId and totpSecret are read from storage once here. Later
        // preference changes are not seen by this instance, apart from the serverUrl update
        // sendRequest makes itself and the deviceId reload after device calls.
        this.activity = activity;
        prefs = new SettingStore(activity);
        appStore = new AppRepository(activity);
        groupStore = new GroupDao(activity);
        personalStore = new PersonalStore(activity);
        deviceId = prefs.getDeviceId();
        deviceStatus = null;
        lastResponse = null;
        uid = prefs.getUid();
        serverUrl = prefs.getServerUri();
        totpSecret = Totp.loadSecret();
    }

    /**
     * Compiles the pattern on every call and uses find, so a match anywhere in text counts.
     * makePattern passes one-character strings, where this amounts to a character-class test.
     */
    private boolean matchesPattern(final String text, final String pattern) {
        final Matcher m = Pattern.compile(pattern).matcher(text);
        return m.find();
    }

    /**
     * ログ出力用のフックです。現在は何も出力しません。
     *
     * @param message
     *            ログに出力するメッセージを指定します。
     */
    public static void log(String message) {
    }

    /**
     * 認証情報を付けてサーバーに送信します。エラー時は個別URLを再取得し、URLが変わっていれば再送信します。
     *
     * @param verifyCode
     *            有効なステータスコードを格納した配列を指定します。
     * @param mode
     *            サーバーに送信する mode を指定します。
     * @param postData
     *            追加の送信データを指定します。
     * @return エラーメッセージです。エラーが発生していない場合、または uid が未設定の場合は null 。
     */
    private String sendRequest(String[] verifyCode, String mode, String postData) {
        // Returns null both on success and when uid is null or empty. In the uid case no request
        // is sent and lastResponse keeps whatever the previous call left.
        String errorMessage = null;
        // uid が設定されていない場合、処理を打ち切ります。
        if (uid == null || uid.isEmpty()) {
            return errorMessage;
        }
        StringBuilder requestData = new StringBuilder();
        // 送信データが存在すれば加えます。
        if (postData != null && !postData.isEmpty()) {
            // Caller data goes in first. The device and identity prefixes below are each inserted
            // at position 0, so they end up in front of it.
            requestData.append(postData);
        }
        // デバイスIDが設定されていれば加えます。
        if (!deviceId.isEmpty()) {
            // deviceId must be non-null here. An empty ID simply leaves device_id out.
            requestData.insert(0, String.format(Locale.JAPAN, "&device_id=%s", deviceId));
        }
        // 毎回TOTPを生成してセットします。
        String totp = Totp.codeFor(totpSecret);
        // Inserted last at position 0, so it comes first. With uid U, code C, deviceId D and
        // postData &timestamp=-1 the body becomes &uid=U&totp=C&device_id=D&timestamp=-1, and send
        // then prefixes &mode=sync.
        requestData.insert(0, String.format("&uid=%s&totp=%s",uid,totp));

        postData = requestData.toString();
        errorMessage = send(serverUrl, verifyCode, mode, postData);
        // エラーが発生した場合は個別URLを再取得します。
        if (errorMessage != null && fetchServerUrl() == null && lastResponse != null) {
            final String url = (String) JsonUtil.getValue(lastResponse, "url");
            if (url != null && !url.isEmpty()) {
                // The preference and the field are compared separately. The new URL is stored even
                // when this instance already uses it, but it is resent only when it differs from
                // the URL that just failed.
                if (!url.equals(prefs.getServerUri())) {
                    prefs.setServerUri(url);
                }
                if (!url.equals(serverUrl)) {
                    serverUrl = url;
                    // The second attempt's result replaces the first error. No further lookup or
                    // retry follows if it also fails.
                    errorMessage = send(serverUrl, verifyCode, mode, postData);
                }
            }
        }
        return errorMessage;
    }

    /**
     * 保存済みの認証情報とパスワードが異なる場合、保存済みのものを履歴に追加します。
     *
     * @param recApps
     *              処理対象のレコード。
     */
    private void mergeAppHistory(AppRecord recApps) {
        // Nothing is merged for a record without a password, for a new record with no appId, or
        // for one not yet in the local store.
        if (recApps.password.isEmpty() || recApps.appId.isEmpty() || !appStore.exists(recApps.appId))
            return;
        // 保存済みのレコードを取得。
        AppRecord old = appStore.findById(recApps.appId);
        // 変更がある場合のみ履歴処理します。
        if (!old.password.isEmpty()
                && (!recApps.password.equals(old.password)
                || !recApps.passwordOverflow.equals(old.passwordOverflow))) {
            // 履歴を読み込みます。
            HistoryList hlist = new HistoryList(recApps.history);
            // 保存済みのレコードを履歴に追加します。
            hlist.getEntries().add(hlist.fromRecord(old));
            // 履歴を書き戻します。
            recApps.history = hlist.serialize();
        }
    }

    /**
     * 認証情報データを解析してレコードに変換します。
     *
     * @param aApps
     *            WebAPIから受け取った認証情報の JSON配列。
     * @param recApps
     *            平文フィールドを含んでいたレコードを追加するコレクション。
     * @return 全ての認証情報を格納したコレクション。
     */
    private ArrayList<AppRecord> parseApps(JSONArray aApps,
                                           ArrayList<AppRecord> recApps) {
        // result receives every array element. recApps, when given, is cleared first and then
        // receives only the elements where at least one field came from a plain_ field; both lists
        // share the same objects.
        ArrayList<AppRecord> result = new ArrayList<AppRecord>();
        String keyCode;
        // One buffer is reused for every field. decodeField empties it before filling, so each
        // setField gets only the current field's value, or an empty string when the field is
        // absent.
        StringBuilder rawValue = new StringBuilder();
        Iterator<Entry<String, String>> appIter;
        Entry<String, String> key;
        if (recApps != null) {
            recApps.clear();
        }
        if (aApps != null) {
            // The key is read once per call. If it is empty, decodeField leaves detail fields
            // undecrypted as well.
            keyCode = prefs.getAesKey();
            // レスポンスからデータを取り出します。
            for (int count = 0; count < aApps.length(); count++) {
                AppRecord item = new AppRecord();
                JSONObject obj = aApps.optJSONObject(count);
                boolean isAdded = false;
                // 軽量項目（復号なし）
                for (appIter = appKeys.entrySet().iterator(); appIter.hasNext();) {
                    key = appIter.next();
                    // Light fields are decoded with a null key, so they are never decrypted, but a
                    // plain_ variant still sets isAdded.
                    if (decodeField(obj, key.getValue(), null, rawValue)) {
                        isAdded = true;
                    }
                    item.setField(key.getKey(), rawValue.toString());
                }
                // 詳細項目（復号あり）
                for (Entry<String, String> entry: appDetailKeys.entrySet()) {
                    if (decodeField(obj, entry.getValue(), keyCode, rawValue)) {
                        isAdded = true;
                    }
                    item.setField(entry.getKey(), rawValue.toString());
                }
                // お気に入り
                if (decodeField(obj, "app_option_favorite", keyCode, rawValue)) {
                    isAdded = true;
                }
                if (rawValue.length() > 0) {
                    item.favorite = Integer.parseInt(rawValue.toString());
                }
                // 表示順
                if (decodeField(obj, "app_index", keyCode, rawValue)) {
                    isAdded = true;
                }
                if (rawValue.length() > 0) {
                    item.appIndex = Integer.parseInt(rawValue.toString());
                }
                // グループ内の表示順
                if (decodeField(obj, "app_group_index", keyCode, rawValue)) {
                    isAdded = true;
                }
                if (rawValue.length() > 0) {
                    item.groupIndex = Integer.parseInt(rawValue.toString());
                }
                // Defaults are filled before the record is added, so both collections hold
                // completed records. Unlike parseGroups, nothing is written to the local store
                // here.
                appStore.fillMissingFields(item);
                result.add(item);

                if (isAdded && recApps != null) {
                    recApps.add(item);
                }
            }
        }
        return result;
    }

    /**
     * 認証情報レコードから送信パラメータ文字列を生成します。
     *
     * @param item
     *            処理対象のレコード。
     * @return 送信パラメータ文字列を返します。
     */
    private String buildAppParams(AppRecord item) {
        StringBuilder paramData = new StringBuilder();
        String keyCode = prefs.getAesKey();
        // A new record (empty appId) gets both indexes set to the current time in seconds, cast to
        // int, so a record created later sorts after earlier ones. This changes the caller's item.
        if (item.appId.isEmpty()) {
            // 新規作成時は表示順に現在時刻を設定します。
            item.appIndex = item.groupIndex = (int) TimeUtil.nowSeconds();
        }
        // Runs after the index assignment and before any field is read, so values it supplies are
        // part of the sent data.
        appStore.fillMissingFields(item);
        // 軽量パラメータ　暗号化なし
        for (Entry<String, String> keyIter : appKeys.entrySet()) {
            String value = item.getField(keyIter.getKey());
            // 空の値は送信しません。
            if (value != null && !value.isEmpty()) {
                // Empty light fields are skipped. For a new record, app_id is therefore not sent.
                paramData.append("&" + keyIter.getValue() + "=" + value);
            }
        }
        // 詳細パラメータは暗号化して加えます。
        for (Entry<String, String> keyIter : appDetailKeys.entrySet()) {
            // Every detail field is sent, empty or not, each passed through encryptWithKey with
            // the current stored key.
            String value = item.getField(keyIter.getKey());
            value = CryptoUtil.encryptWithKey(value, keyCode);
            paramData.append("&" + keyIter.getValue() + "=" + value);
        }
        // お気に入り・表示順を暗号化して加えます。
        paramData.append("&app_option_favorite="
                + CryptoUtil.encryptWithKey(String.valueOf(item.favorite), keyCode));
        paramData.append("&app_index="
                + CryptoUtil.encryptWithKey(String.valueOf(item.appIndex), keyCode));
        paramData.append("&app_group_index="
                + CryptoUtil.encryptWithKey(String.valueOf(item.groupIndex), keyCode));
        return paramData.toString();
    }

    /**
     * グループデータを解析してレコードに変換します。
     *
     * @param aGroups
     *            WebAPIから受け取ったグループ情報の JSON配列。
     * @param recGroups
     *            平文フィールドを含んでいたレコードを追加するコレクション。
     * @return 全てのグループデータを格納したコレクション。
     */
    private ArrayList<GroupEntry> parseGroups(JSONArray aGroups,
                                              ArrayList<GroupEntry> recGroups) {
        // Mirrors parseApps for groups, with one difference: every parsed group is saved to
        // groupStore before it is returned, so reading groups also updates local storage.
        ArrayList<GroupEntry> result = new ArrayList<GroupEntry>();
        String keyCode;
        StringBuilder value = new StringBuilder();
        Iterator<Entry<String, String>> groupIter, detailIter;
        Entry<String, String> key;
        if (recGroups != null) {
            recGroups.clear();
        }
        if (aGroups != null) {
            // Read once per call. Light fields are decoded with a null key below, so only detail
            // fields and group_index are decrypted.
            keyCode = prefs.getAesKey();
            // レスポンスからデータを取り出します。
            for (int count = 0; count < aGroups.length(); count++) {
                GroupEntry inst = new GroupEntry();
                JSONObject obj = aGroups.optJSONObject(count);
                // 平文フィールドを含んでいたかどうか。
                boolean isAdded = false;
                // 軽量データをセットします。
                for (groupIter = groupKeys.entrySet().iterator(); groupIter.hasNext();) {
                    key = groupIter.next();
                    if (decodeField(obj, key.getValue(), null, value)) {
                        isAdded = true;
                    }
                    inst.setValue(key.getKey(), value.toString());
                }

                for (detailIter = groupDetailKeys.entrySet().iterator(); detailIter.hasNext();) {
                    Entry<String, String> entry = detailIter.next();
                    if (decodeField(obj, entry.getValue(), keyCode, value)) {
                        isAdded = true;
                    }
                    inst.setValue(entry.getKey(), value.toString());
                }

                // group_index is read outside the tables because it is an int. An absent value
                // leaves gpindex unchanged, and a non-numeric one makes parseInt throw.
                if (decodeField(obj, "group_index", keyCode, value)) {
                    isAdded = true;
                }
                if (value.length() > 0) {
                    inst.gpindex = Integer.parseInt(value.toString());
                }

                // The boolean returned by save is not checked, so a failed local save does not
                // stop the group being returned.
                groupStore.save(inst);
                result.add(inst);

                if (isAdded && recGroups != null) {
                    recGroups.add(inst);
                }
            }
        }
        return result;
    }

    /**
     * グループレコードから送信パラメータ文字列を生成します。
     *
     * @param item
     *            処理対象のレコード。
     * @return 送信パラメータ文字列を返します。
     */
    private String buildGroupParams(GroupEntry item) {
        StringBuilder paramData = new StringBuilder();
        String keyCode = prefs.getAesKey();
        // A new group (empty identify) gets gpindex set to the current time in seconds. Unlike
        // buildAppParams, no default-filling step runs before the fields are read.
        if (item.identify.isEmpty()) {
            // 新規作成時は表示順に現在時刻を設定します。
            item.gpindex = (int) TimeUtil.nowSeconds();
        }
        for (Entry<String, String> keyIter : groupKeys.entrySet()) {
            String value = item.getValue(keyIter.getKey());
            // 空の値は送信しません。
            if (value != null && !value.isEmpty()) {
                paramData.append("&" + keyIter.getValue() + "=" + value);
            }
        }
        // As with apps, each detail value is encrypted and sent even when empty, while empty light
        // values were skipped above.
        for (Entry<String, String> keyIter : groupDetailKeys.entrySet()) {
            String value = item.getValue(keyIter.getKey());
            value = CryptoUtil.encryptWithKey(value, keyCode);
            paramData.append("&" + keyIter.getValue() + "=" + value);
        }
        // 表示順を暗号化して加えます。
        paramData.append("&group_index="
                + CryptoUtil.encryptWithKey(String.valueOf(item.gpindex), keyCode));
        return paramData.toString();
    }

    /**
     * フィールドデータを取り出し、必要に応じてデコード・復号します。
     *
     * @param obj
     *            WebAPIから受け取ったフィールドデータを含んだ JSONオブジェクト。
     * @param field
     *            処理対象のフィールド名。
     * @param keyCode
     *            復号鍵。復号しない場合は空にするか null を指定してください。
     * @param fieldString
     *            取り出したデータを文字列で返す受け皿。
     * @return plain_ 付きのフィールドから取り出した場合は true 、それ以外は false 。
     */
    private boolean decodeField(JSONObject obj, String field, String keyCode,
                                StringBuilder fieldString) {
        // Returns true only on the plain_ path. parseApps and parseGroups use this to decide
        // whether the record goes into their second list.
        boolean success = false;
        String value, plain;
        // パラメータエラーは後続を処理しません。
        if (fieldString == null) {
            return success;
        }
        // The buffer is emptied first, so when a field is missing the caller reads an empty string
        // rather than the previous field's value.
        if (fieldString.length() > 0) {
            fieldString.delete(0, fieldString.length());
        }
        String fieldKey = String.format("plain_%s", field);
        // optString gives an empty string for a missing key, so this branch runs only for a
        // non-empty plain_ field. Its text is Base64-decoded and never decrypted, even when
        // keyCode is set; for field app_name the key looked up is plain_app_name.
        plain = obj.optString(fieldKey);
        // 平文フィールドがあればBase64デコードします。
        if (plain != null && !plain.isEmpty()) {
            value = decodeBase64(plain);
            log(String.format("%s : %s", fieldKey, value));
            success = true;
        } else {
            // Otherwise the normal field is read. A missing field yields an empty string, which is
            // still passed to decryptWithKey when a key is set.
            value = obj.optString(field);
            if (keyCode == null || keyCode.isEmpty()) {
                // 鍵がなければそのまま
            } else {
                value = CryptoUtil.decryptWithKey(value, keyCode);
            }
            log(String.format("%s : %s", field, value));
        }
        // フィールドデータを文字列に格納します。
        if (value != null && !value.isEmpty()) {
            fieldString.append(value);
        }
        return success;
    }

    /**
     * 個別URLを持っているユーザーの場合、自分のURLを再取得します。
     *
     * @return エラーメッセージを返します。
     */
    private String fetchServerUrl() {
        // Always sends to the fixed public server URL, not serverUrl, and without device_id. A
        // reply code of 401 counts as success.
        String[] verifyCode = { "401" };
        String errorMessage;
        String totp = Totp.codeFor(totpSecret);
        String value = String.format("&uid=%s&totp=%s",uid,totp);
        // パブリックURLからこのUIDの個別URLを取得
        errorMessage = send(AppConfig.Config.SERVER_URL, verifyCode, "getserver", value);
        // On success lastResponse is narrowed to ccc/data. sendRequest then reads url from there.
        if (errorMessage == null && lastResponse != null) {
            lastResponse = (JSONObject) JsonUtil.getValue(lastResponse, "ccc/data");
        }
        return errorMessage;
    }

    /**
     * ユーザー情報を書き込みます。null の項目は送信しません。
     *
     * @param email
     *            E-mail。
     * @param lockCount
     *            ロックまでの回数。
     * @param pattern
     *            パターン。
     * @param sortTable
     *            ソートテーブル。
     * @param halfKeyHash
     *            aeskey として送信する値。
     * @param restoreKey
     *            復元キー。空の場合は送信しません。
     * @return エラーメッセージを返します。
     */
    private String writeUser(String email, String lockCount, String pattern,
                             String sortTable, String halfKeyHash, String restoreKey) {
        // Every argument except restoreKey is optional, and null leaves its parameter out.
        // restoreKey must be non-null because its length is read; an empty string leaves it out.
        String[] verifyCode = { "101" };
        StringBuilder postData = new StringBuilder();

        // 各種ユーザパラメータを追加します。
        if (email != null) {
            postData.append("&email=" + email);
        }
        if (lockCount != null) {
            postData.append("&lockcount=" + lockCount);
        }
        if (pattern != null) {
            postData.append("&pattern=" + pattern);
        }
        if (sortTable != null) {
            postData.append("&sorttable=" + sortTable);
        }
        if (halfKeyHash != null) {
            postData.append("&aeskey=" + halfKeyHash);
        }
        // 復元キーは空でなければ加えます。
        if (restoreKey.length() != 0) {
            postData.append("&restorekey=" + restoreKey);
        }
        // 保存済みの更新日時を加えます。
        String modified = prefs.getModified();
        if (!modified.isEmpty()) {
            postData.append("&modified=" + modified);
        }

        String errorMessage = sendRequest(verifyCode, "userwrite", postData.toString());
        if (errorMessage == null && lastResponse != null) {
            // Narrowed to ccc/data/user before modified is read. Callers such as setLockCount and
            // writeUserPattern then see only the user object through getResponse.
            lastResponse = (JSONObject) JsonUtil.getValue(lastResponse, "ccc/data/user");
            modified = lastResponse.optString("modified");
            // 応答に更新日時があれば保存します。
            if (modified != null && !modified.isEmpty()) {
                prefs.setModified(modified);
            }
        }
        return errorMessage;
    }

    /**
     * BASE64でデコードします。
     *
     * @param data
     *            デコードするデータを指定します。
     * @return デコードしたデータ、または null
     */
    private static String decodeBase64(String data) {
        // Returns null for null or empty input. Base64.DEFAULT accepts line breaks, and malformed
        // input makes Base64.decode throw IllegalArgumentException, which this method does not
        // catch.
        if (data == null || data.isEmpty()) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * BASE64でエンコードします。
     *
     * @param data
     *            エンコードするデータを指定します。
     * @return エンコードしたデータ、または null
     */
    private static String encodeBase64(String data) {
        // NO_WRAP keeps the result on one line, so it fits in a single form parameter or XML
        // element. Null or empty input returns null.
        if (data == null || data.isEmpty()) {
            return null;
        }
        try {
            byte[] bytes = data.getBytes("UTF-8");
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * デバイス情報を書き込みます。null の項目は送信しません。
     *
     * @param deviceUid
     *            デバイスUIDを指定します。
     * @param displayName
     *            表示名をプレーンテキストで指定します。内部でBASE64エンコードします。
     * @param deviceToken
     *            デバイストークンを指定します。
     * @param notificationAll
     *            全通知の設定値を指定します。
     * @return エラーメッセージを返します。
     */
    private String writeDevice(String deviceUid, String displayName, String deviceToken, String notificationAll) {
        // os_id is always sent, and the other values only when non-null. deviceUid is not added to
        // postData: it is swapped into deviceId so sendRequest sends it as device_id, and the
        // stored ID is reloaded afterwards whatever the result.
        String[] verifyCode = { "075" };
        StringBuilder postData = new StringBuilder();
        // OS IDを加えます。
        postData.append("&os_id=" + AppConfig.getOsId());
        if (displayName != null) {
            postData.append("&displayname=" + encodeBase64(displayName));
        }
        if (deviceToken != null) {
            postData.append("&device_token=" + deviceToken);
        }
        if (notificationAll != null) {
            postData.append("&push_all=" + notificationAll);
        }
        // Cleared so that getDeviceStatus does not report a status from an earlier readDevice
        // after this write.
        deviceStatus = null;
        deviceId = deviceUid;
        String errorMsg = sendRequest(verifyCode, "devicewrite", postData.toString());
        // 元に戻します。
        deviceId = prefs.getDeviceId();
        return errorMsg;
    }

    /**
     * パスワードの各文字を種類ごとの記号に置き換えたパターン値を作成します。
     *
     * @param password
     *            元となるパスワード（先頭8文字まで使用）
     * @return パターン値
     */
    private String makePattern(String password) {
        StringBuilder result = new StringBuilder();
        String charData;

        // Only the first 8 characters are used, matching the 8-character password part kept by
        // generatePasswordFor. An odd length is padded with the first character, so the result has
        // even length: abc becomes abca.
        if (password.length() > 8) {
            password = password.substring(0, 8);
        }
        int tstOdd = password.length() % 2;
        if (tstOdd > 0) {
            password += password.substring(0, tstOdd);
        }

        for (int num = 0; num < password.length(); num++) {
            charData = password.substring(num, num + 1);
            // Tests run in order and the first match wins; any character not listed maps to $.
            // Example: Pass1!x is padded to Pass1!xP and becomes Babb0-bB, while an empty password
            // yields an empty pattern.
            if (matchesPattern(charData, "[aeiou]")) {
                charData = "a";
            } else if (matchesPattern(charData, "[AEIOU]")) {
                charData = "A";
            } else if (matchesPattern(charData, "[bcdfghjklmnpqrstvwxyz]")) {
                charData = "b";
            } else if (matchesPattern(charData, "[BCDFGHJKLMNPQRSTVWXYZ]")) {
                charData = "B";
            } else if (matchesPattern(charData, "[0-9]")) {
                charData = "0";
            } else if (matchesPattern(charData, "[-@.!_]")) {
                charData = "-";
            } else {
                charData = "$";
            }

            result.append(charData);
        }

        return result.toString();
    }

    /**
     * グループ情報を書き込みます。
     *
     * @param item
     *            処理対象のグループ。
     * @return エラーメッセージです。エラーが発生していない場合は null 。
     */
    public String writeGroup(GroupEntry item) {
        // Registered users send to the server. Unregistered users get a locally built reply of the
        // same shape, so the code after the branch handles both paths the same way.
        String[] verifyCode = { "1801" };
        StringBuilder postData = new StringBuilder(buildGroupParams(item));
        String errorMessage = null;
        // 未登録時はダミーのレスポンスを生成します。
        if (!uid.isEmpty()) {
            errorMessage = sendRequest(verifyCode, "groupwrite", postData.toString());
        } else {
            long now = TimeUtil.nowSeconds();
            // In the dummy reply, a new group's identify becomes the current time in seconds, and
            // modified is an empty string.
            String dummy = String.format("{\"%s\":{\"data\":{\"groups\":{\"%s\":\"%s\",\"%s\":\"%s\"}}}}",
                    "ccc", "group_identify",
                    String.valueOf(!item.identify.isEmpty() ? item.identify : now),
                    "modified", "");
            try {
                lastResponse = new JSONObject(dummy);
            } catch (JSONException e) {
                // 無視します。
            }
        }
        // After a failed send lastResponse is null, so this runs only on success or on the dummy
        // path. It narrows lastResponse to ccc/data/groups, which getResponse then returns.
        if (errorMessage == null && lastResponse != null) {
            lastResponse = (JSONObject) JsonUtil.getValue(lastResponse, "ccc/data/groups");
            item.identify = lastResponse.optString("group_identify");
            item.modified = lastResponse.optString("modified");
        }
        // Saved even when the send failed, with whatever identify and modified the group had; a
        // failed local save is reported when the send succeeded.
        if (!groupStore.save(item) && errorMessage == null) {
            // The resource string is used as the error, so a local-only failure still reaches the
            // caller as a non-null message.
            errorMessage = activity.getString(R.string.LS_CMN_ParameterError);
        }
        return errorMessage;
    }

    /**
     * 個人情報XMLを構築します。
     *
     * @param aesKey
     *            現在の暗号鍵を指定します。
     * @return XMLを暗号化した文字列。
     */
    public String buildXml(String aesKey) {
        // The XML comes from personal info loaded with PersonalInfo.load, not from an argument. It
        // is encrypted with the key passed in rather than the stored key read from prefs.
        StringBuilder xml = new StringBuilder();
        xml.append("<xml>\n");
        PersonalInfo personal = PersonalInfo.load(activity);
        // slot_on 以外の空でない項目をBASE64エンコードして出力します。
        for (Entry<String, String> entry : personalKeys.entrySet()) {
            String tag = entry.getValue();
            if (!tag.equals("slot_on")) {
                String value = personal.getValue(entry.getKey());
                if (!value.isEmpty()) {
                    // Each element sits on its own tab-indented line, ended by the platform
                    // separator from %n. Tags follow HashMap order, and empty values are skipped;
                    // a town value appears as <town> with its Base64 text.
                    xml.append(String.format("\t<%1$s>%2$s</%1$s>%n", tag, encodeBase64(value)));
                }
            }
        }
        xml.append("</xml>");
        // 暗号化して返します。
        return CryptoUtil.encryptWithKey(xml.toString(), aesKey);
    }

    /**
     * 個人情報を書き込みます。
     *
     * @param item
     *            処理対象の個人情報。
     * @return エラーメッセージです。エラーが発生していない場合は null 。
     */
    public String writePersonal(PersonalInfo item) {
        // fillDefaults runs first, so the completed values are sent. Null values are skipped, but
        // empty strings are still sent, encrypted in the case of the detail fields.
        String[] verifyCode = { "2011" };
        StringBuilder postData = new StringBuilder();
        String keyCode = prefs.getAesKey();
        // 補完系の値をセットします。
        personalStore.fillDefaults(item);
        // 暗号化しない項目を加えます。
        for (Entry<String, String> entry : personalMetaKeys.entrySet()) {
            String value = item.getValue(entry.getKey());
            if (value != null) {
                postData.append("&" + entry.getValue() + "=" + value);
            }
        }
        // 本体プロパティを暗号化して加えます。
        for (Entry<String, String> entry : personalKeys.entrySet()) {
            String field = entry.getValue();
            String value = item.getValue(entry.getKey());
            if (value != null) {
                postData.append("&" + field + "=" + CryptoUtil.encryptWithKey(value, keyCode));
            }
        }
        String errorMessage = sendRequest(verifyCode, "personalwrite", postData.toString());
        if (errorMessage == null && lastResponse != null) {
            // Only modified is copied back into item, from the reply narrowed to
            // ccc/data/personal.
            lastResponse = (JSONObject) JsonUtil.getValue(lastResponse, "ccc/data/personal");
            item.modified = lastResponse.optString("modified");
        }
        return errorMessage;
    }

    /**
     * サーバーとの疎通を行います。
     *
     * @param targetUrl
     *            送信先URLを指定します。
     * @param verifyCode
     *            有効なステータスコードを格納した配列を指定します。
     * @param mode
     *            サーバーに送信する mode を指定します。
     * @param postData
     *            送信データを指定します。
     * @return エラーメッセージです。エラーが発生していない場合は null 。
     */
    public String send(String targetUrl, String[] verifyCode, String mode, String postData) {
        // Cleared first so that after any kind of failure it is null, and callers' lastResponse !=
        // null checks then fail.
        lastResponse = null;
        StringBuilder sendData = new StringBuilder();
        String errorMessage, verifyData;
        // モードおよび送信データを加えます。
        sendData.append("&mode=" + mode).append(postData);
        HttpRequest request = new HttpRequest(activity);
        postData = sendData.toString();
        log("SendData:\n" + postData);
        // Any status other than 200 returns the request's own error message and leaves
        // lastResponse null.
        int status = request.execute(targetUrl, postData);
        if (status != HttpURLConnection.HTTP_OK) { // = 200
            errorMessage = request.getErrorMessage();
        } else {
            verifyData = request.getBodyText();
            log("ReceivedData:\n" + verifyData);
            lastResponse = JsonUtil.parseJson(verifyData);
            // The reply's ccc/code is compared with each accepted code, and a match clears any
            // message the server sent. With accepted codes 121, 123 and 124, a reply code of 123
            // counts as success.
            verifyData = (String) JsonUtil.getValue(lastResponse, "ccc/code");
            errorMessage = (String) JsonUtil.getValue(lastResponse, "ccc/message");
            for (String code : verifyCode) {
                if (verifyData.equals(code)) {
                    errorMessage = null;
                    break;
                }
            }
            // For a rejected code the reply is dropped and the message becomes message (code); a
            // server message Invalid with code 999 gives Invalid (999). If both are empty, a
            // generic server-error string from resources is used with the fixed marker shown.
            if (errorMessage != null) {
                lastResponse = null;
                if (verifyData.isEmpty() && errorMessage.isEmpty()) {
                    errorMessage = String
                            .format("%s (%s)",
                                    activity.getString(R.string.LS_CNE_ServerError), "XXX");
                } else {
                    errorMessage = String.format("%s (%s)", errorMessage,
                            verifyData);
                }
            }
        }
        return errorMessage;
    }

    /**
     * クーポンの適用状況を反映します。
     *
     * @param item
     *            処理対象のデータ。
     * @return エラーメッセージです。エラーが発生していない場合は null 。
     */
    public String recouponApply(AppRecord item) {
        // ssid and serviceId are sent unencrypted, as they are.
        String[] verifyCode = { "241" };
        String ssidParam = "&app_ssid=" + item.ssid;
        String serviceIdParam = "&app_service_id=" + item.serviceId;
        return sendRequest(verifyCode, "recouponapply", ssidParam + serviceIdParam);
    }

    /**
     * 有効なサービスの情報を取得します。
     *
     * @param elements
     *            取得要件を格納したコレクション。
     * @return エラーメッセージです。エラーが発生していない場合は null 。
     */
    public String readServices(ArrayList<AppRecord> elements) {
        // Indexes count only records that have a service ID, so they stay contiguous. Records with
        // IDs S1, empty and S2 produce app_service_id[0]=S1&app_service_id[1]=S2. An empty list
        // still sends the request.
        String[] verifyCode = { "040" };
        StringBuilder postData = new StringBuilder();
        // サービスIDを持つものだけ連番で加えます。
        int count = 0;
        for (int num = 0; num < elements.size(); num++) {
            AppRecord item = elements.get(num);
            if (!item.serviceId.isEmpty()) {
                postData.append(String.format(Locale.JAPAN, "&app_service_id[%d]=%s",
                        count, item.serviceId));
                ++count;
            }
        }
        return sendRequest(verifyCode, "serviceread", postData.toString());
    }

    /**
     * データの同期送受信を行います。
     *
     * @param timeStamp
     *            前回同期した日時を指定します。null 、空、または "0" の場合は -1 を送信します。
     * @return エラーメッセージです。エラーが発生していない場合は null 。
     */
    public String syncData(String timeStamp) {
        // Returns only the error. The reply stays in lastResponse for readApps, readGroups,
        // readPersonal and readMessages, which therefore must run before another request replaces
        // it.
        String[] verifyCode = { "081" };
        StringBuilder postData = new StringBuilder();
        // タイムスタンプが無効な場合は -1 とします。
        if (timeStamp == null || timeStamp.isEmpty() || timeStamp.equals("0")) {
            timeStamp = "-1";
        }
        postData.append("&timestamp=" + timeStamp);
        return sendRequest(verifyCode, "sync", postData.toString());
    }

    /**
     * チケットを発行します。
     *
     * @param email
     *            E-mail を指定します。
     * @param act
     *            act を指定します。
     * @return エラーメッセージです。エラーが発生していない場合は null 。
     */
    public String createTicket(String email, String act) {
        // utime is the current time in seconds. Unregistered users go straight to the public
        // server through send, without uid, totp, device_id or the URL refresh.
        String[] verifyCode = { "051" };
        StringBuilder postData = new StringBuilder("&email=" + email);
        String errorMessage;
        postData.append("&act=" + act);
        // 発行時刻をセットします。
        long now = TimeUtil.nowSeconds();
        postData.append("&utime=" + String.valueOf(now));
        // 未登録時は共通URLに、登録済みなら個別URLに送信します。
        errorMessage = uid.isEmpty() ? send(AppConfig.Config.SERVER_URL, verifyCode, "ticketcreate",
                postData.toString()) : sendRequest(verifyCode, "ticketcreate", postData.toString());
        // Narrowed to ccc/data, so getResponse returns the ticket data directly.
        if (errorMessage == null && lastResponse != null) {
            lastResponse = (JSONObject) JsonUtil.getValue(lastResponse, "ccc/data");
        }
        return errorMessage;
    }

    /**
     * チケットを読み込みます。
     *
     * @param email
     *            E-mail を指定します。
     * @param act
     *            act を指定します。
     * @param session_id
     *            セッションIDを指定します。
     * @return エラーメッセージです。エラーが発生していない場合は null 。
     */
    public String readTicket(String email, String act, String session_id) {
        // Same routing as createTicket, with session_id added.
        String[] verifyCode = { "053" };
        StringBuilder postData = new StringBuilder("&email=" + email);
        String errorMessage;

        // act とセッションIDを加えます。
        postData.append("&act=" + act);
        postData.append("&session_id=" + session_id);
        // 現在時刻をセットします。
        long now = TimeUtil.nowSeconds();
        postData.append("&utime=" + String.valueOf(now));
        // 未登録時は共通URLに、登録済みなら個別URLに送信します。
        errorMessage = uid.isEmpty() ? send(AppConfig.Config.SERVER_URL, verifyCode, "ticketread",
                postData.toString()) : sendRequest(verifyCode, "ticketread", postData.toString());
        if (errorMessage == null && lastResponse != null) {
            // Narrowed to ccc/data, as in createTicket.
            lastResponse = (JSONObject) JsonUtil.getValue(lastResponse, "ccc/data");
        }
        return errorMessage;
    }

    /**
     * ユーザーの新規登録を行います。
     *
     * @param email
     *            E-mail を指定します。
     * @param session
     *            セッションIDを指定します。
     * @param pattern
     *            パターンを指定します。
     * @param accessCode
     *            ソートテーブルを指定します。
     * @param halfKeyHash
     *            aeskey として送信する値を指定します。
     * @return エラーメッセージです。エラーが発生していない場合は null 。
     */
    public String createUser(String email, String session, String pattern,
                             String accessCode, String halfKeyHash) {
        // Registration always goes through send to the public server, so no uid, totp or device_id
        // is added. accessCode travels as sorttable.
        String[] verifyCode = { "054" };
        StringBuilder postData = new StringBuilder("&email=" + email);
        // セッションIDとTOTPキーを加えます。
        postData.append("&session_id=" + session).append("&half_key_hash=" + totpSecret);
        // 各種ユーザパラメータを追加します。
        postData.append("&pattern=" + pattern).append("&sorttable=" + accessCode)
                .append("&aeskey=" + halfKeyHash);
        String errorMessage = send(AppConfig.Config.SERVER_URL, verifyCode, "usercreate",
                postData.toString());
        if (errorMessage == null && lastResponse != null) {
            // Narrowed to ccc/data, so callers read the new account data from getResponse.
            lastResponse = (JSONObject) JsonUtil.getValue(lastResponse, "ccc/data");
        }
        return errorMessage;
    }

    /**
     * ユーザー情報を取得します。
     *
     * @return エラーメッセージです。エラーが発生していない場合は null 。
     */
    public String readUser() {
        // Null postData is skipped by sendRequest. The full reply stays in lastResponse, where
        // readUserData finds ccc/data/user.
        String[] verifyCode = { "201" };
        return sendRequest(verifyCode, "userread", null);
    }

    /**
     * ロックまでの回数を設定します。
     *
     * @param lockCount
     *            ロックまでの回数を指定します。
     * @return エラーメッセージです。エラーが発生していない場合は null 。
     */
    public String setLockCount(String lockCount) {
        // Sends only lockcount and the stored modified. restoreKey is an empty string because
        // writeUser reads its length, and empty means not sent.
        return writeUser(null, lockCount, null, null, null, "");
    }

    /**
     * パターン等をマスターキーで暗号化して更新します。
     *
     * @param pattern
     *            パターンを指定します。
     * @param accessCode
     *            アクセスコードを指定します。
     * @param masterKey
     *            マスターキーを指定します。
     * @param restoreKey
     *            復元キーを指定します。
     * @return エラーメッセージです。エラーが発生していない場合は null 。
     */
    public String writeUserPattern(String pattern, String accessCode,
                                   String masterKey, String restoreKey) {
        String halfKeyHash = null;
        // 各値をマスターキーで暗号化します。
        String encPattern = CryptoUtil.encryptWithKey(pattern, masterKey);
        String encAccessCode = CryptoUtil.encryptWithKey(accessCode, masterKey);
        String encRestoreKey = CryptoUtil.encryptWithKey(restoreKey, masterKey);
        // aeskey パラメータは暗号化前の値から生成します。
        halfKeyHash = PassClipUtils.encryptWithSalt(masterKey, pattern, restoreKey);
        // ユーザ情報をセットします。
        return writeUser(null, "0", encPattern,
                encAccessCode, halfKeyHash, encRestoreKey);
    }

    /**
     * 特定の認証情報を削除します。
     *
     * @param appId
     *            アプリIDを指定します。
     * @return エラーメッセージです。エラーが発生していない場合は null 。
     */
    public String deleteApp(String appId) {
        // Any of three reply codes counts as success. A null appId sends the request without
        // app_id.
        String[] verifyCode = { "121", "123", "124" };
        StringBuilder postData = new StringBuilder();
        if (appId != null) {
            postData.append("&app_id=" + appId);
        }
        return sendRequest(verifyCode, "appdelete", postData.toString());
    };

    /**
     * 複数の認証情報の順番を変更します。
     *
     * @param recAppInfo
     *            移動後の状態を格納したレコード配列を指定します。
     * @return エラーメッセージです。エラーが発生していない場合は null 。
     */
    public String indexApps(ArrayList<AppRecord> recAppInfo) {
        // The stored key is read once and used to encrypt the three int values for every record in
        // the list.
        String keyCode = prefs.getAesKey();
        String[] verifyCode = { "151" };
        StringBuilder postData = new StringBuilder();
        for (int num = 0; num < recAppInfo.size(); num++) {
            AppRecord item = recAppInfo.get(num);
            // Each record adds six parameters under the same index n: app_id[n],
            // app_group_identify[n], modified[n] and the three encrypted ints. IDs and modified go
            // unencrypted.
            postData.append(String.format(Locale.JAPAN, "&app_id[%d]=%s", num,
                    item.appId));
            postData.append(String.format(Locale.JAPAN, "&app_group_identify[%d]=%s", num,
                    item.groupIdentify));
            postData.append(String.format(Locale.JAPAN, "&modified[%d]=%s", num,
                    item.modified));
            postData.append(String.format(Locale.JAPAN, "&app_index[%d]=%s", num,
                    CryptoUtil.encryptWithKey(String.valueOf(item.appIndex), keyCode)));
            postData.append(String.format(Locale.JAPAN, "&app_group_index[%d]=%s", num,
                    CryptoUtil.encryptWithKey(String.valueOf(item.groupIndex), keyCode)));
            postData.append(String.format(Locale.JAPAN, "&app_option_favorite[%d]=%s", num,
                    CryptoUtil.encryptWithKey(String.valueOf(item.favorite), keyCode)));
        }
        String errorMessage = sendRequest(verifyCode, "appindex", postData.toString());
        if (errorMessage == null && lastResponse != null) {
            // 応答の更新日時を各レコードに反映します。
            lastResponse = (JSONObject) JsonUtil.getValue(lastResponse, "ccc/data/apps");
            // The single modified value from the reply is written into every record in the list.
            // The records are not saved locally here.
            String modified = lastResponse.optString("modified");
            Iterator<AppRecord> iterator = recAppInfo.iterator();
            while (iterator.hasNext()) {
                AppRecord item = iterator.next();
                item.modified = modified;
            }
        }
        return errorMessage;
    }

    /**
     * 認証情報を書き込みます。
     *
     * @param item
     *            処理対象のレコード。
     * @return エラーメッセージです。エラーが発生していない場合は null 。
     */
    public String writeApp(AppRecord item) {
        String[] verifyCode = { "111" };
        // Kept before mergeAppHistory may extend it, so it can be put back if the write fails.
        String history = item.history;

        mergeAppHistory(item);

        String postData = buildAppParams(item);
        String errorMessage = null;

        if (!uid.isEmpty()) {
            errorMessage = sendRequest(verifyCode, "appwrite", postData);
        } else {
            // 未登録時はダミーのレスポンスを生成します。
            long now = TimeUtil.nowSeconds();
            // As in writeGroup: a new record's app_id becomes the current time in seconds, the
            // group identity is echoed back, and modified is an empty string.
            String dummy = String
                    .format("{\"%s\":{\"data\":{\"apps\":{\"%s\":\"%s\",\"%s\":\"%s\",\"%s\":\"%s\"}}}}",
                            "ccc", "app_id", String.valueOf(!item.appId.isEmpty() ? item.appId : now),
                            "app_group_identify", item.groupIdentify,
                            "modified", "");
            try {
                lastResponse = new JSONObject(dummy);
            } catch (JSONException e) {
                // 無視します。
            }
        }
        // On success the reply is narrowed to ccc/data/apps, and its app_id, group identity and
        // modified are copied into item. A failure or a missing reply takes the else branch.
        if (errorMessage == null && lastResponse != null) {
            // 各項目をセットします。
            lastResponse = (JSONObject) JsonUtil.getValue(lastResponse, "ccc/data/apps");
            item.appId = lastResponse.optString("app_id");
            item.groupIdentify = lastResponse.optString("app_group_identify");
            item.modified = lastResponse.optString("modified");
        } else {
            // 失敗時は履歴を元に戻します。
            item.history = history;
        }
        // Defaults are filled on both paths. Unlike writeGroup, the record is not saved to the
        // local store here.
        appStore.fillMissingFields(item);
        return errorMessage;
    }

    /**
     * クーポンを適用します。
     *
     * @param coupon
     *            クーポンを指定します。
     * @param extraParams
     *            追加の送信パラメータを指定します。
     * @return エラーメッセージです。エラーが発生していない場合は null 。
     */
    public String applyCoupon(String coupon, String extraParams) {
        // extraParams is appended unchanged, so it must already be in &name=value form.
        String[] verifyCode = { "141" };
        StringBuilder postData = new StringBuilder("&code=" + coupon);

        if (extraParams != null && !extraParams.isEmpty()) {
            postData.append(extraParams);
        }
        return sendRequest(verifyCode, "couponapply", postData.toString());
    }

    /**
     * 指定した端末を削除します。
     *
     * @param deviceId
     *            デバイスIDを指定します。
     * @return エラーメッセージです。エラーが発生していない場合は null 。
     */
    public String deleteDevice(String deviceId) {
        // The same temporary deviceId swap as writeDevice, with no extra parameters. The parameter
        // shadows the field, hence the explicit this.
        String[] verifyCode = { "077" };
        deviceStatus = null;
        this.deviceId = deviceId;
        String errorMessage = sendRequest(verifyCode, "devicedelete", null);
        this.deviceId = prefs.getDeviceId();
        return errorMessage;
    }

    /**
     * デバイス情報を取得し、デバイスステータスを設定します。
     *
     * @param deviceId
     *            デバイスIDを指定します。
     * @return エラーメッセージです。エラーが発生していない場合は null 。
     */
    public String readDevice(String deviceId) {
        // Three codes count as success, and which one arrives decides deviceStatus below.
        String[] verifyCode = { "070", "072", "073" };
        StringBuilder postData = new StringBuilder();
        String errorMessage = null;
        String code = null;

        // OS IDを加えます。
        postData.append("&os_id=" + AppConfig.getOsId());

        deviceStatus = null;
        this.deviceId = deviceId;
        // Concatenating an empty string turns the builder into a String.
        errorMessage = sendRequest(verifyCode, "deviceread", postData + "");
        this.deviceId = prefs.getDeviceId();
        if (errorMessage == null && lastResponse != null) {
            // The code is read from the full reply before lastResponse is narrowed for the 070
            // case.
            code = (String) JsonUtil.getValue(lastResponse, "ccc/code");
        }

        // 070: success（サーバーのステータスがあればそれを優先）
        // 072: diffosid
        // 073: appreset
        if (code == null) {
            return errorMessage;
        } else if (code.equals("070")) {
            // Narrowed to ccc/data. A stored display name is replaced only when the reply has a
            // non-empty one, and it is Base64-decoded before being stored.
            lastResponse = (JSONObject) JsonUtil.getValue(lastResponse, "ccc/data");
            if (lastResponse == null) {
                return errorMessage;
            }
            // 表示名があれば保存します。
            String displayName = (String) JsonUtil.getValue(lastResponse, "displayname");
            if (displayName != null && !displayName.isEmpty()) {
                displayName = decodeBase64(displayName);
                prefs.setDeviceDisplayName(displayName);
            }
            deviceStatus = (String) JsonUtil.getValue(lastResponse, "status");
            if (deviceStatus == null || deviceStatus.isEmpty()) {
                deviceStatus = "success";
            }
        } else if (code.equals("072")) {
            // For 072 and 073, lastResponse keeps the whole reply.
            deviceStatus = "diffosid";
        } else if (code.equals("073")) {
            deviceStatus = "appreset";
        } else {
            deviceStatus = null;
        }
        return errorMessage;
    }

    /**
     * デバイスを登録します。
     *
     * @param deviceId
     *            デバイスIDを指定します。
     * @return エラーメッセージです。エラーが発生していない場合は null 。
     */
    public String registerDevice(String deviceId) {
        // Sends only os_id, with the given ID as device_id. Display name, token and push setting
        // stay unsent.
        return writeDevice(deviceId, null, null, null);
    }

    /**
     * デバイスの表示名を変更します。
     *
     * @param deviceUid
     *            デバイスUIDを指定します。
     * @param displayName
     *            表示名をプレーンテキストで指定します。内部でBASE64エンコードします。
     * @return エラーメッセージです。エラーが発生していない場合は null 。
     */
    public String writeDeviceDisplayName(String deviceUid, String displayName) {
        // Sends os_id and the Base64-encoded name under the given device ID.
        return writeDevice(deviceUid, displayName, null, null);
    }

    /**
     * デバイスのプッシュステータスを変更します。
     *
     * @param deviceUid
     *            デバイスUIDを指定します。
     * @param status
     *            全通知の設定値を指定します。
     * @return エラーメッセージです。エラーが発生していない場合は null 。
     */
    public String writeDevicePushAll(String deviceUid, String status) {
        // Sends os_id and push_all under the given device ID.
        return writeDevice(deviceUid, null, null, status);
    }

    /**
     * パスワードポリシーに従ってパスワードを生成します。
     *
     * @param appInfo
     *            処理対象の認証情報。
     * @return エラーメッセージです。エラーが発生していない場合は null 。
     */
    public String generatePassword(AppRecord appInfo) {
        // Policy mode: the server builds a password from the record's six policy fields, and the
        // result replaces the record's password.
        return generatePasswordFor(appInfo, false);
    }

    /**
     * パスワードを生成します。
     *
     * @param appInfo
     *            処理対象の認証情報。
     * @param useSeed
     *            true の場合は現在のパスワードのパターンとハッシュをシードとして送信し、乱数のみ更新します。
     * @return エラーメッセージです。エラーが発生していない場合は null 。
     */
    public String generatePasswordFor(AppRecord appInfo, boolean useSeed) {
        String[] verifyCode = { "030" };
        StringBuilder postData = new StringBuilder();
        String errorMessage = null;
        // Seed mode sends the current password's pattern and its SHA256 hex hash. For Pass1!xy the
        // pattern is Babb0-bb. Only rand is updated from the reply in this mode.
        if (useSeed) {
            postData.append("&pattern=" + makePattern(appInfo.password));
            // 乱数のシード値を加えます。SHA-256ハッシュにします。
            postData.append("&seed=" + CryptoUtil.hashHex(appInfo.password, "SHA256"));
        } else {
            postData.append("&lc=" + appInfo.pwPolicyLower);
            postData.append("&uc=" + appInfo.pwPolicyUpper);
            postData.append("&num=" + appInfo.pwPolicyNumber);
            postData.append("&mark=" + appInfo.pwPolicySymbolic);
            postData.append("&kana=" + appInfo.pwPolicyKana);
            postData.append("&len=" + appInfo.pwPolicyLength);
            postData.append("&app_id=" + appInfo.appId);
        }
        // 未登録時は OS ID を uid として共通URLに送信します。
        if (uid.isEmpty()) {
            // This path skips sendRequest, so no totp or device_id is added and no URL refresh is
            // attempted.
            postData.insert(0, "&uid=" + AppConfig.getOsId());
            errorMessage = send(AppConfig.Config.SERVER_URL, verifyCode, "genepass",
                    postData.toString());
        } else {
            errorMessage = sendRequest(verifyCode, "genepass", postData.toString());
        }
        // エラーが発生した場合は読み取り中止
        if (errorMessage == null && lastResponse != null) {
            lastResponse = (JSONObject) JsonUtil.getValue(lastResponse, "ccc/data");
            // シード指定でない場合は、16進数で返されたパスワードを復元します。
            if (!useSeed) {
                // The hex text is read two digits per byte: 616263 gives bytes 61, 62, 63 and the
                // text abc. An odd-length value makes the last substring call throw.
                String hex = lastResponse.optString("password");
                String buffer;
                byte[] bytes = new byte[hex.length()/2];
                int j = 0;
                for (int i = 0; i < hex.length(); i+=2) {
                    bytes[j] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
                    j++;
                }
                try {
                    buffer = new String(bytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    buffer = "";
                }
                // 先頭8文字をパスワード、残りをオーバーフローとします。
                if (buffer.length() > 8) {
                    appInfo.password = buffer.substring(0, 8);
                    appInfo.passwordOverflow = buffer.substring(8);
                } else {
                    appInfo.password = buffer;
                    appInfo.passwordOverflow = "";
                }
            }
            // rand is read in both modes, and an absent rand becomes an empty string.
            appInfo.rand = lastResponse.optString("rand");
        }
        // Defaults are filled even after a failure. Nothing is written to the store here.
        appStore.fillMissingFields(appInfo);
        return errorMessage;
    }

    /**
     * 最後にサーバーから取得したレスポンスを返します。
     *
     * @return JSON オブジェクト。
     */
    public JSONObject getResponse() {
        // Returns whatever the last call left: the full reply, a narrowed sub-object, or null
        // after a failure.
        return lastResponse;
    }

    /**
     * readDevice() で得たデバイスステータスを返します。
     *
     * @return ステータス値を格納した文字列（success 、diffosid 、appreset またはサーバーのステータス）。なければ null 。
     */
    public String getDeviceStatus() {
        // Set only by readDevice. Any device call clears it, so read it right after readDevice.
        return deviceStatus;
    }

    /**
     * 最後のレスポンスからグループデータを読み込みます。
     *
     * @param recGroups
     *            平文フィールドを含んでいたレコードを追加するコレクション。
     * @return 全てのグループデータを格納したコレクション。
     */
    public ArrayList<GroupEntry> readGroups(ArrayList<GroupEntry> recGroups) {
        // The path is looked up from the top of lastResponse, so it needs a full reply such as
        // syncData's. Parsing also saves each group locally.
        JSONArray aGroups = JsonUtil.getArray(lastResponse, "ccc/data/groups");
        return parseGroups(aGroups, recGroups);
    }

    /**
     * 最後のレスポンスから認証情報データを読み込みます。
     *
     * @param recApps
     *            平文フィールドを含んでいたレコードを追加するコレクション。
     * @return 全ての認証情報を格納したコレクション。
     */
    public ArrayList<AppRecord> readApps(ArrayList<AppRecord> recApps) {
        // Needs the full reply, as readGroups does. Unlike readGroups, the parsed records are not
        // saved.
        JSONArray aApps = JsonUtil.getArray(lastResponse, "ccc/data/apps");
        return parseApps(aApps, recApps);
    }

    /**
     * 個人情報を取得します。
     *
     * @return 個人情報クラス。処理失敗時に null 。
     */
    public PersonalInfo readPersonal() {
        JSONObject obj;
        PersonalInfo personal;
        Object data = JsonUtil.getValue(lastResponse, "ccc/data/personal");
        // A missing or non-object value gives null here instead of a failed cast, and the method
        // then returns null.
        obj = data instanceof JSONObject ? (JSONObject) data : null;

        if (obj != null) {
            String keyCode = prefs.getAesKey();
            personal = new PersonalInfo();
            String field, value;
            for (Entry<String, String> entry : personalKeys.entrySet()) {
                field = entry.getValue();
                value = obj.optString(field);
                // Every detail field goes through decryptWithKey, including absent ones that
                // arrive as empty strings. Unlike decodeField, there is no plain_ fallback.
                value = CryptoUtil.decryptWithKey(value, keyCode);
                personal.setValue(entry.getKey(), value);
            }
            // Meta fields are stored unencrypted, and fillDefaults then completes the record.
            for (Entry<String, String> entry : personalMetaKeys.entrySet()) {
                field = entry.getValue();
                value = obj.optString(field);
                personal.setValue(entry.getKey(), value);
            }
            // 補完項目を設定します。
            personalStore.fillDefaults(personal);
        } else {
            personal = null;
        }
        return personal;
    }

    /**
     * 前回の通信結果に含まれていたメッセージ本文一覧を返します。
     *
     * @return ccc/data/message に含まれる本文の一覧。ない場合は空配列。
     */
    public ArrayList<String> readMessages() {
        // Never returns null. Elements that are not objects, are empty or lack body are skipped,
        // and no reply or no array gives an empty list.
        ArrayList<String> messages = new ArrayList<String>();
        if (lastResponse != null) {
            JSONObject item;
            JSONArray array = JsonUtil.getArray(lastResponse, "ccc/data/message");
            if (array != null)
                for (int num = 0; num < array.length(); num++) {
                    item = array.optJSONObject(num);
                    if (item != null && item.length() > 0 && item.has("body")) {
                        messages.add(item.optString("body"));
                    }
                }
        }
        return messages;
    }

    /**
     * レスポンスに含まれるサービス一覧を返します。
     *
     * @return ccc/data/services の配列。レスポンスがなければ null 。
     */
    public JSONArray getServices() {
        // Reads from the top of lastResponse, so it needs the full reply left by a call such as
        // readServices.
        return lastResponse != null ? JsonUtil.getArray(lastResponse, "ccc/data/services") : null;
    }

    /**
     * レスポンスの ccc/data を返します。
     *
     * @return ccc/data のオブジェクト。レスポンスがなければ null 。
     */
    public JSONObject readData() {
        // The result is cast to JSONObject, and null is returned when there is no reply.
        return lastResponse != null ? (JSONObject) JsonUtil.getValue(lastResponse, "ccc/data") : null;
    }

    /**
     * レスポンスのユーザーデータを返します。
     *
     * @return ユーザデータです。レスポンスがなければ null 。
     */
    public JSONObject readUserData() {
        // Reads from the top of lastResponse, so it suits the full reply from readUser. writeUser
        // has already narrowed it to the user object.
        return lastResponse != null ? (JSONObject) JsonUtil.getValue(lastResponse, "ccc/data/user") : null;
    }

    /**
     * 特定のグループを削除します。
     *
     * @param groupIdentify
     *            グループの group_identify を指定します。
     * @return エラーメッセージです。エラーが発生していない場合は null 。
     */
    public String deleteGroup(String groupIdentify) {
        // Any of three reply codes counts as success. A null identify sends the request without
        // group_identify.
        String[] verifyCode = { "1811", "1813", "1814" };
        StringBuilder data = new StringBuilder();
        if (groupIdentify != null) {
            data.append("&group_identify=" + groupIdentify);
        }
        return sendRequest(verifyCode, "groupdelete", data.toString());
    }

    /**
     * 複数のグループの順番を変更します。
     *
     * @param aGroups
     *            移動後の状態を格納したレコード配列を指定します。
     * @return エラーメッセージです。エラーが発生していない場合は null 。
     */
    public String writeGroupIndex(ArrayList<GroupEntry> aGroups) {
        // The stored key is read once and used to encrypt every group's index.
        String keyCode = prefs.getAesKey();
        String[] verifyCode = { "1831" };
        StringBuilder postData = new StringBuilder();
        for (int num = 0; num < aGroups.size(); num++) {
            GroupEntry inst = aGroups.get(num);
            // Each group adds three parameters under the same index n, group_identify[n],
            // modified[n] and group_index[n]; only the index is encrypted.
            postData.append(String.format(Locale.JAPAN, "&group_identify[%d]=%s", num,
                    inst.identify));
            postData.append(String.format(Locale.JAPAN, "&modified[%d]=%s", num,
                    inst.modified));
            postData.append(String.format(Locale.JAPAN, "&group_index[%d]=%s", num,
                    CryptoUtil.encryptWithKey(String.valueOf(inst.gpindex), keyCode)));
        }
        String errorMessage = sendRequest(verifyCode, "groupindex", postData.toString());
        // 応答の更新日時を各レコードに反映します。
        if (errorMessage == null && lastResponse != null) {
            lastResponse = (JSONObject) JsonUtil.getValue(lastResponse, "ccc/data/groups");
            // The single modified value from the reply is copied to every group in the list.
            // Nothing is saved locally here.
            String modified = lastResponse.optString("modified");
            Iterator<GroupEntry> iterator = aGroups.iterator();
            while (iterator.hasNext()) {
                GroupEntry inst = iterator.next();
                inst.modified = modified;
            }
        }
        return errorMessage;
    }

}

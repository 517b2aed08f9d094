/*
 * Holds one saved app entry as public fields with defaults, which getField and setField reach
 * through column-style keys such as "app_name". Stored URL templates carry placeholders of the
 * form <%NAME%>, and expandTokens fills them with this record's values, resolving the password
 * through PasswordLayout and Totp. The static helpers send a delete or save through ApiClient
 * first. They change local rows through AppRepository only when that remote call returns no error.
 * Type strings map to AppType through a fixed table. TOTP settings are parsed from
 * totpParameterString on first use and cached.
 */
package app.store;

import android.app.Activity;
import android.net.Uri;

import app.sync.ApiClient;

import com.dralazo.passclip.local.R;
import com.dralazo.passclip.local.Utilties.ClipSettings;
import com.dralazo.passclip.local.Utilties.CryptoUtil;
import com.dralazo.passclip.local.Utilties.PasswordLayout;
import com.dralazo.passclip.local.Utilties.TimeUtil;
import com.dralazo.passclip.local.Utilties.Totp;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class AppRecord implements Serializable {
    /**
     * The doubled % signs escape String.format, so each token is the name wrapped as <%NAME%>,
     * e.g. "<%SSID%>".
     */
    private static final String TOKEN_SSID = String.format("<%%%s%%>", "SSID");
    private static final String TOKEN_PASSWORD = String.format("<%%%s%%>", "PASSWORD");
    private static final String TOKEN_PASSWORD_HASH = String.format("<%%%s%%>", "PASSWORD_HASH");
    private static final String TOKEN_SERVICE_ID = String.format("<%%%s%%>", "SERVICE_ID");
    private static final String TOKEN_ID = String.format("<%%%s%%>", "ID");
    private static final String TOKEN_GET = String.format("<%%%s%%>", "GET");
    private static final String TOKEN_POST = String.format("<%%%s%%>", "POST");
    private static final String TOKEN_NON_PATTERN_AUTH = String.format("<%%%s%%>", "NON_PATTERN_AUTH");

    /**
     * Lookups are exact and case-sensitive, so "Default" or "PassLogic" is not found. Both "" and
     * "default" give Default, so an empty type behaves like the field default.
     */
    private static final HashMap<String, AppType> APP_TYPES = new HashMap<String, AppType>() {

        {
            final AppType defaultType = AppType.Default;
            put("", defaultType);
            put("default", defaultType);
            put("collaboration", AppType.Collaboration);
            put("passlogic", AppType.PassLogic);
            put("passclip", AppType.PassClip);
        }

    };
    /**
     * Built from totpParameterString on the first getTotp call and reused afterwards, so a later
     * change to that string does not reach the cached object.
     */
    private ClipSettings totpParameters = null;

    public AppRecord() {
    }

    /**
     * Parameter names differ from the fields they fill: option sets favorite, title sets name,
     * lower through length set the pwPolicy fields, and notice sets noticeDate.
     */
    public AppRecord(String appId, String appType, int appIndex, int option, String title,
                     String account, String password, String passwordOverflow, String rand,
                     String history, String memo, String lower, String upper, String number,
                     String symbolic, String kana, String length, String modified, String appImage,
                     String serviceId, String loginprotectUrl, String ssid, String optLogin,
                     String optPassword, String optTotp, String totp, String group, int groupIndex,
                     String memberCardUrl, String slotLoginUrl, String userInfoUrl, String pem,
                     String optMemberCache, String optPrecheck, String notice, String serviceCode,
                     int unused) {
        // The field initializers have already run, so every field assigned below replaces its
        // default.
        this();
        this.appId = appId;
        this.appType = appType;
        this.appIndex = appIndex;
        favorite = option;
        name = title;
        this.account = account;
        this.password = password;
        this.passwordOverflow = passwordOverflow;
        this.rand = rand;
        this.history = history;
        this.memo = memo;
        pwPolicyLower = lower;
        pwPolicyUpper = upper;
        pwPolicyNumber = number;
        pwPolicySymbolic = symbolic;
        pwPolicyKana = kana;
        pwPolicyLength = length;
        this.modified = modified;
        image = appImage;
        this.serviceId = serviceId;
        this.loginprotectUrl = loginprotectUrl;
        this.ssid = ssid;
        optionLoginprotect = optLogin;
        optionUserpassword = optPassword;
        optionTotpDisplay = optTotp;
        totpParameterString = totp;
        groupIdentify = group;
        this.groupIndex = groupIndex;
        membercardUrl = memberCardUrl;
        slotloginUrl = slotLoginUrl;
        personalinfoUrl = userInfoUrl;
        publicPem = pem;
        optionMembercardCache = optMemberCache;
        optionPrecheck = optPrecheck;
        noticeDate = notice;
        this.serviceCode = serviceCode;
    }

    public static AppType parseAppType(String appType) {
        // Any string absent from APP_TYPES, including null, returns Invalid, and that value never
        // comes from the map itself.
        AppType result = AppType.Invalid;
        if (APP_TYPES.containsKey(appType)) {
            result = APP_TYPES.get(appType);
        }
        return result;
    }

    /**
     * Replaces every known token in a URL template with this record's values, percent-encoded so
     * that symbols such as '&', '+' or '#' in a password stay part of its value ('@', valid in a
     * query, is kept, so an e-mail id reads as before). GET, POST and NON_PATTERN_AUTH become
     * empty, so they act only as markers. Null or empty text is returned unchanged.
     */
    private String expandTokens(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }

        Map<String, String> tokens = new HashMap<String, String>() {

            {
                // For password type 3 the generated TOTP value replaces the stored password.
                String resolvedPassword;
                // PasswordLayout decides the type from this whole record, so the choice depends on
                // the record's current fields at expansion time.
                if (PasswordLayout.getPasswordType(AppRecord.this) == 3) {
                    resolvedPassword = Totp.generate(AppRecord.this.getTotp());
                } else {
                    // Otherwise the two stored halves are joined, e.g. password "abc" and overflow
                    // "def" give "abcdef".
                    resolvedPassword = AppRecord.this.password + AppRecord.this.passwordOverflow;
                }

                put(TOKEN_GET, "");
                put(TOKEN_POST, "");
                put(TOKEN_NON_PATTERN_AUTH, "");
                put(TOKEN_SSID, AppRecord.this.ssid);
                // The hash covers the same resolved password, so for type 3 it hashes the current
                // TOTP code rather than the stored password.
                put(TOKEN_PASSWORD_HASH, CryptoUtil.hashHex(resolvedPassword, "SHA256"));
                put(TOKEN_PASSWORD, resolvedPassword);
                put(TOKEN_SERVICE_ID, AppRecord.this.serviceId);
                put(TOKEN_ID, AppRecord.this.account);
            }

        };

        // Every token ends in %>, so <%PASSWORD%> never matches inside <%PASSWORD_HASH%>.
        // Uri.encode escapes '<' and '%', so a substituted value cannot form a token for a later
        // pass. Together these make the result independent of HashMap iteration order.
        for (Map.Entry<String, String> token : tokens.entrySet()) {
            if (text.contains(token.getKey())) {
                text = text.replace(token.getKey(), Uri.encode(token.getValue(), "@"));
            }
        }
        return text;
    }

    /**
     * Returns true at the first needle found. A null or empty haystack is false without checking
     * any needle.
     */
    private boolean containsAny(String[] needles, String haystack) {
        if (haystack == null || haystack.isEmpty()) {
            return false;
        }
        for (String needle : needles) {
            if (haystack.contains(needle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A template counts as password-only when it names the password or its hash and lacks the
     * NON_PATTERN_AUTH marker. For example, "u=<%ID%>&p=<%PASSWORD%>" gives true, and adding
     * "<%NON_PATTERN_AUTH%>" gives false. A null template gives false.
     */
    public boolean isPasswordOnly(String patternAuth) {
        String[] nonPattern = new String[]{TOKEN_NON_PATTERN_AUTH};
        String[] passwordTokens = new String[]{TOKEN_PASSWORD, TOKEN_PASSWORD_HASH};
        boolean hasNonPattern = containsAny(nonPattern, patternAuth);
        boolean hasPassword = containsAny(passwordTokens, patternAuth);
        return !hasNonPattern && hasPassword;
    }

    /**
     * Only the <%POST%> marker is checked. expandTokens erases the marker, so this check must run
     * on the raw template, not the expanded URL.
     */
    public boolean isPostRequest(String url) {
        String[] posts = new String[]{TOKEN_POST};
        return containsAny(posts, url);
    }

    /**
     * Lower, upper and number read positions 1, 2 and 0 of the same flag string.
     */
    public static boolean isLowerPolicy(String policy) {
        return isPolicyFlagSet(policy, 1);
    }

    public static boolean isUpperPolicy(String policy) {
        return isPolicyFlagSet(policy, 2);
    }

    public static boolean isNumberPolicy(String policy) {
        return isPolicyFlagSet(policy, 0);
    }

    /**
     * Only the character "1" at the index counts as set, and a string too short for the index
     * reads as "0". For example, with policy "010", index 1 is true, while index 0 and index 5 are
     * false. The policy string must not be null.
     */
    public static boolean isPolicyFlagSet(String policy, int index) {
        String code = "0";
        if (policy.length() > index) {
            code = policy.substring(index, index + 1);
        }
        return code.equals("1");
    }

    /**
     * Each call builds its own AppRepository for the lookup.
     */
    public static AppRecord findApp(Activity activity, String appId) {
        AppRepository repo = new AppRepository(activity);
        return repo.findById(appId);
    }

    public static String deleteApp(Activity activity, AppRecord app) {
        AppRepository repo = new AppRepository(activity);
        String error;
        AppType type = parseAppType(app.appType);
        // Default, Collaboration and PassLogic records are deleted on the server first, and their
        // local row is removed only when the server returns no error. Every other type, Invalid
        // included, gets the localized cannot-delete message without any server call. A null
        // result means the delete succeeded.
        switch (type) {
            case Default:
            case Collaboration:
            case PassLogic:
                ApiClient client = new ApiClient(activity);
                error = client.deleteApp(app.appId);
                if (error == null) {
                    repo.deleteById(app.appId);
                }
                break;
            case PassClip:
            case Invalid:
            default:
                error = activity.getString(R.string.LS_LST_CantDeleteSlot);
                break;
        }
        return error;
    }

    /**
     * The local save happens only if the remote write returns no error, so a failed sync leaves
     * local data unchanged. Returns that error, the data error when the local save fails, or null.
     */
    public static String saveApp(Activity activity, AppRecord app) {
        AppRepository repo = new AppRepository(activity);
        ApiClient client = new ApiClient(activity);
        String error = client.writeApp(app);
        // The && short-circuit skips the local save whenever the remote write returned an error.
        if (error == null && !repo.save(app)) {
            error = activity.getString(R.string.LS_CMN_ParameterError);
        }
        return error;
    }

    /**
     * The expansion runs on each call, so a type-3 record gets the TOTP code current at that
     * moment.
     */
    public String getExpandedMembercardUrl() {
        return expandTokens(membercardUrl);
    }

    public String getExpandedSlotloginUrl() {
        return expandTokens(slotloginUrl);
    }

    /**
     * The first call parses the stored parameter string, and later calls return the same object.
     */
    public ClipSettings getTotp() {
        if (this.totpParameters == null) {
            this.totpParameters = new ClipSettings(this.totpParameterString);
        }
        return this.totpParameters;
    }

    /**
     * The keys mirror the storage column names. The int fields come back as decimal strings, e.g.
     * groupIndex 3 as "3". An unknown key returns null, and a null key throws.
     */
    public String getField(String fieldKey) {
        if (fieldKey.equals("app_id")) {
            return this.appId;
        }
        if (fieldKey.equals("app_type")) {
            return this.appType;
        }
        if (fieldKey.equals("app_index")) {
            return String.valueOf(this.appIndex);
        }
        if (fieldKey.equals("app_option_favorite")) {
            return String.valueOf(this.favorite);
        }
        if (fieldKey.equals("app_name")) {
            return this.name;
        }
        if (fieldKey.equals("app_account")) {
            return this.account;
        }
        if (fieldKey.equals("app_password")) {
            return this.password;
        }
        if (fieldKey.equals("app_password_overflow")) {
            return this.passwordOverflow;
        }
        if (fieldKey.equals("app_rand")) {
            return this.rand;
        }
        if (fieldKey.equals("app_history")) {
            return this.history;
        }
        if (fieldKey.equals("app_memo")) {
            return this.memo;
        }
        if (fieldKey.equals("pw_policy_lower")) {
            return this.pwPolicyLower;
        }
        if (fieldKey.equals("pw_policy_upper")) {
            return this.pwPolicyUpper;
        }
        if (fieldKey.equals("pw_policy_number")) {
            return this.pwPolicyNumber;
        }
        if (fieldKey.equals("pw_policy_symbolic")) {
            return this.pwPolicySymbolic;
        }
        if (fieldKey.equals("pw_policy_kana")) {
            return this.pwPolicyKana;
        }
        if (fieldKey.equals("pw_policy_length")) {
            return this.pwPolicyLength;
        }
        if (fieldKey.equals("modified")) {
            return this.modified;
        }
        if (fieldKey.equals("app_image")) {
            return this.image;
        }
        if (fieldKey.equals("app_service_id")) {
            return this.serviceId;
        }
        if (fieldKey.equals("app_loginprotect_url")) {
            return this.loginprotectUrl;
        }
        if (fieldKey.equals("app_ssid")) {
            return this.ssid;
        }
        if (fieldKey.equals("app_option_loginprotect")) {
            return this.optionLoginprotect;
        }
        if (fieldKey.equals("app_option_userpassword")) {
            return this.optionUserpassword;
        }
        if (fieldKey.equals("app_option_totp_display")) {
            return this.optionTotpDisplay;
        }
        if (fieldKey.equals("app_totp_parameters")) {
            return this.totpParameterString;
        }
        if (fieldKey.equals("app_group_identify")) {
            return this.groupIdentify;
        }
        if (fieldKey.equals("app_group_index")) {
            return String.valueOf(this.groupIndex);
        }
        if (fieldKey.equals("app_membercard_url")) {
            return this.membercardUrl;
        }
        if (fieldKey.equals("app_slotlogin_url")) {
            return this.slotloginUrl;
        }
        if (fieldKey.equals("app_personalinfo_url")) {
            return this.personalinfoUrl;
        }
        if (fieldKey.equals("app_public_pem")) {
            return this.publicPem;
        }
        if (fieldKey.equals("app_option_membercard_cache")) {
            return this.optionMembercardCache;
        }
        if (fieldKey.equals("app_option_precheck")) {
            return this.optionPrecheck;
        }
        if (fieldKey.equals("app_notice_date")) {
            return this.noticeDate;
        }
        if (fieldKey.equals("app_service_code")) {
            return this.serviceCode;
        }
        return null;
    }

    /**
     * The int fields go through Integer.parseInt, so a non-numeric value for app_index,
     * app_option_favorite or app_group_index throws NumberFormatException and leaves that field
     * unchanged. An unknown key changes nothing.
     */
    public void setField(String fieldKey, String value) {
        if (fieldKey.equals("app_id")) {
            this.appId = value;
            return;
        }
        if (fieldKey.equals("app_type")) {
            this.appType = value;
            return;
        }
        if (fieldKey.equals("app_index")) {
            this.appIndex = Integer.parseInt(value);
            return;
        }
        if (fieldKey.equals("app_option_favorite")) {
            this.favorite = Integer.parseInt(value);
            return;
        }
        if (fieldKey.equals("app_name")) {
            this.name = value;
            return;
        }
        if (fieldKey.equals("app_account")) {
            this.account = value;
            return;
        }
        if (fieldKey.equals("app_password")) {
            this.password = value;
            return;
        }
        if (fieldKey.equals("app_password_overflow")) {
            this.passwordOverflow = value;
            return;
        }
        if (fieldKey.equals("app_rand")) {
            this.rand = value;
            return;
        }
        if (fieldKey.equals("app_history")) {
            this.history = value;
            return;
        }
        if (fieldKey.equals("app_memo")) {
            this.memo = value;
            return;
        }
        if (fieldKey.equals("pw_policy_lower")) {
            this.pwPolicyLower = value;
            return;
        }
        if (fieldKey.equals("pw_policy_upper")) {
            this.pwPolicyUpper = value;
            return;
        }
        if (fieldKey.equals("pw_policy_number")) {
            this.pwPolicyNumber = value;
            return;
        }
        if (fieldKey.equals("pw_policy_symbolic")) {
            this.pwPolicySymbolic = value;
            return;
        }
        if (fieldKey.equals("pw_policy_kana")) {
            this.pwPolicyKana = value;
            return;
        }
        if (fieldKey.equals("pw_policy_length")) {
            this.pwPolicyLength = value;
            return;
        }
        if (fieldKey.equals("modified")) {
            this.modified = value;
            return;
        }
        if (fieldKey.equals("app_image")) {
            this.image = value;
            return;
        }
        if (fieldKey.equals("app_service_id")) {
            this.serviceId = value;
            return;
        }
        if (fieldKey.equals("app_loginprotect_url")) {
            this.loginprotectUrl = value;
            return;
        }
        if (fieldKey.equals("app_ssid")) {
            this.ssid = value;
            return;
        }
        if (fieldKey.equals("app_option_loginprotect")) {
            this.optionLoginprotect = value;
            return;
        }
        if (fieldKey.equals("app_option_userpassword")) {
            this.optionUserpassword = value;
            return;
        }
        if (fieldKey.equals("app_option_totp_display")) {
            this.optionTotpDisplay = value;
            return;
        }
        if (fieldKey.equals("app_totp_parameters")) {
            this.totpParameterString = value;
            return;
        }
        if (fieldKey.equals("app_group_identify")) {
            this.groupIdentify = value;
            return;
        }
        if (fieldKey.equals("app_group_index")) {
            this.groupIndex = Integer.parseInt(value);
            return;
        }
        if (fieldKey.equals("app_membercard_url")) {
            this.membercardUrl = value;
            return;
        }
        if (fieldKey.equals("app_slotlogin_url")) {
            this.slotloginUrl = value;
            return;
        }
        if (fieldKey.equals("app_personalinfo_url")) {
            this.personalinfoUrl = value;
            return;
        }
        if (fieldKey.equals("app_public_pem")) {
            this.publicPem = value;
            return;
        }
        if (fieldKey.equals("app_option_membercard_cache")) {
            this.optionMembercardCache = value;
            return;
        }
        if (fieldKey.equals("app_option_precheck")) {
            this.optionPrecheck = value;
            return;
        }
        if (fieldKey.equals("app_notice_date")) {
            this.noticeDate = value;
            return;
        }
        if (fieldKey.equals("app_service_code")) {
            this.serviceCode = value;
        }
    }

    /**
     * These defaults make a bare new AppRecord usable: its type parses to Default, and its policy
     * and option strings are well-formed flag strings.
     */
    public String appId = "";
    public String appType = "default";
    public int appIndex = 0;
    public int favorite = 0;
    public String name = "";
    public String account = "";
    public String password = "";
    public String passwordOverflow = "";
    public String rand = "";
    public String history = "";
    public String memo = "";
    /**
     * Each pw_policy field holds its own digit string, read by the isPolicyFlagSet helpers. Only
     * the lower-case flag starts on, with "1".
     */
    public String pwPolicyLower = "1";
    public String pwPolicyUpper = "0";
    public String pwPolicyNumber = "0";
    public String pwPolicySymbolic = "0";
    public String pwPolicyKana = "0";
    /**
     * The length is kept as text, like the other stored columns, and has to be parsed wherever it
     * is used as a number.
     */
    public String pwPolicyLength = "8";
    public String modified = "";
    public String image = "";
    public String serviceId = "";
    public String loginprotectUrl = "";
    public String ssid = "";
    /**
     * These three-character option strings can be read per position with isPolicyFlagSet. For
     * example, optionUserpassword "010" has only index 1 set, and optionPrecheck "110" has indexes
     * 0 and 1 set.
     */
    public String optionLoginprotect = "000";
    public String optionUserpassword = "010";
    public String optionTotpDisplay = "000";
    public String totpParameterString = "";
    public String groupIdentify = "";
    public int groupIndex = 0;
    public String membercardUrl = "";
    public String slotloginUrl = "";
    public String personalinfoUrl = "";
    public String publicPem = "";
    public String optionMembercardCache = "000";
    public String optionPrecheck = "110";
    /**
     * The default is the time when the object is constructed, in seconds, stored as a decimal
     * string.
     */
    public String noticeDate = String.valueOf(TimeUtil.nowSeconds());
    public String serviceCode = "";

    /**
     * Invalid is what parseAppType returns for any string outside its table, and deleteApp refuses
     * such records.
     */
    public enum AppType {
        Default,
        Collaboration,
        PassLogic,
        PassClip,
        Invalid
    }
}

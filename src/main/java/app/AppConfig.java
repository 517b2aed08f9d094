package app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.Spanned;

import com.dralazo.passclip.local.R;
import com.dralazo.passclip.local.Utilties.CryptoUtil;
import com.dralazo.passclip.local.Utilties.PassClipUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.store.AppKeyStore;

/**
 * The app's one configuration: edition, addresses, device and locale values. Every Activity calls
 * init from onCreate; the addresses in Config can be read before that.
 */
public class AppConfig {

    private static Context appContext;

    /**
     * Keeps the application context and reads the settings (res/values/config.xml). A second call
     * with the same application context does nothing. The edition is read only while none is set,
     * so a run can choose Master before the first screen starts.
     */
    public static void init(Context context) {
        Context app = context.getApplicationContext();
        if (app == appContext) {
            return;
        }
        appContext = app;

        if (AppMode.current == null) {
            AppMode.current = AppMode.Mode.valueOf(app.getString(R.string.app_mode));
        }

        Config.SERVER_URL = app.getString(R.string.server_url);
        Config.baseUrl = app.getString(R.string.web_url);
        Config.url = app.getString(R.string.news_url);
        Config.domain = Uri.parse(Config.baseUrl).getHost();
        Config.appName = app.getApplicationInfo().loadLabel(app.getPackageManager()).toString();

        try {
            AppMode.version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AppMode.version = "";
        }
        AppMode.appUrl = "market://details?id=" + app.getPackageName();
        AppMode.acceptLanguage = Locale.getDefault().toLanguageTag();
        AppMode.density = app.getResources().getDisplayMetrics().density;
        Env.reviewKey = AppMode.version;

        WebConfig.headers.put("X-PassClipAppInfo", app.getPackageName() + "/" + AppMode.version);
        WebConfig.headers.put("X-PassClipOSInfo", "Android/" + Build.VERSION.RELEASE);

        // The default storage key: made on first run, kept in PPRAPPKey.
        AppKeyStore keyStore = new AppKeyStore(app);
        String key = keyStore.getAppKey();
        if (key == null || key.isEmpty()) {
            key = PassClipUtils.appendRandomToken(PassClipUtils.generateRandomToken());
            keyStore.setAppKey(key);
        }
        CryptoUtil.setDefaultKey(key);
    }

    public static Context getContext() {
        return appContext;
    }

    /**
     * The device's id (ANDROID_ID), stable for this device and app signing key.
     */
    public static String getOsId() {
        return Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static class AppMode {
        public enum Mode { Master, Local }

        public static Mode current;
        public static String version;
        public static String appUrl;
        public static String acceptLanguage;
        public static float density;

        public static boolean isJapanese() {
            return "ja".equals(Locale.getDefault().getLanguage());
        }

        public static boolean usesFamilyNameFirst() {
            String language = Locale.getDefault().getLanguage();
            return "ja".equals(language) || "zh".equals(language) || "ko".equals(language);
        }
    }

    /**
     * Addresses: the defaults are the values of res/values/config.xml, for the static initialisers
     * that read them before init.
     */
    public static class Config {
        public static String SERVER_URL = "http://localhost:8765/api";
        public static String baseUrl = "http://localhost:8765/web/";
        public static String url = "http://localhost:8765/news/";
        public static String domain;
        public static String appName;
    }

    public static class WebConfig {
        public static final Map<String, String> headers = new HashMap<>();

        public static String userAgent() {
            return appContext.getPackageName() + "/" + AppMode.version
                    + " (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
        }
    }

    public static class Env {
        public static String reviewKey;
    }

    public static class RecordCalc {
        /**
         * For the password and restore-key fields: drops spaces, line breaks and control characters.
         */
        public static InputFilter[] inputFilters() {
            InputFilter filter = new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    StringBuilder kept = new StringBuilder();
                    for (int i = start; i < end; i++) {
                        char c = source.charAt(i);
                        if (!Character.isWhitespace(c) && !Character.isISOControl(c)) {
                            kept.append(c);
                        }
                    }
                    return kept.length() == end - start ? null : kept.toString();
                }
            };
            return new InputFilter[]{filter};
        }
    }
}

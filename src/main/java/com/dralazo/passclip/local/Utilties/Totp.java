package com.dralazo.passclip.local.Utilties;

import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import app.AppConfig;

/**
 * One-time codes (RFC 6238 with HMAC-SHA1; the key is the UTF-8 bytes of the secret text).
 * The account code sent with each request uses the half_key_hash the server gave at sign-up or
 * login, 6 digits and 30 seconds. A slot code uses its ClipSettings (digits, time mode).
 */
public final class Totp {

    private static final String PREFERENCES = "totp";
    private static final String SECRET_KEY = "half_key_hash";

    /**
     * @return the account's TOTP secret, "" when none is kept
     */
    public static String loadSecret() {
        String stored = AppConfig.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(SECRET_KEY, "");
        String secret = stored.isEmpty() ? null : CryptoUtil.decryptWithDefaultKey(stored);
        return secret != null ? secret : "";
    }

    /**
     * Keeps the account's TOTP secret (half_key_hash), encrypted with the default key like the
     * other settings.
     */
    public static void saveSecret(String secret) {
        AppConfig.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(SECRET_KEY, CryptoUtil.encryptWithDefaultKey(secret)).apply();
    }

    /**
     * @return the current 6-digit code of the secret (30-second steps), "" for no secret
     */
    public static String codeFor(String secret) {
        return hotp(secret, TimeUtil.nowSeconds() / 30L, 6);
    }

    public static String currentCode() {
        return codeFor(loadSecret());
    }

    /**
     * @return the slot's current code, "" when it has no secret or no digits
     */
    public static String generate(ClipSettings settings) {
        return hotp(settings.secret, counter(settings, TimeUtil.nowSeconds()), settings.digits);
    }

    /**
     * Filler for the 25 cells of the grid (50 digits), fixed for a code, so the cells holding the
     * code cannot be told apart from the others.
     */
    public static String generateSequence(String code, ClipSettings settings) {
        StringBuilder sequence = new StringBuilder();
        byte[] seed = (code + settings.secret).getBytes(StandardCharsets.UTF_8);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            while (sequence.length() < 50) {
                seed = digest.digest(seed);
                for (byte b : seed) {
                    sequence.append((b & 0xff) % 10);
                }
            }
        } catch (GeneralSecurityException e) {
            return "";
        }
        return sequence.substring(0, 50);
    }

    /**
     * @return epoch seconds at which the slot's code changes next, 0 when it never changes
     */
    public static long nextTransition(ClipSettings settings) {
        long now = TimeUtil.nowSeconds();
        switch (settings.timeMode) {
            case Monthly:
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                calendar.setTimeInMillis(now * 1000L);
                calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1, 0, 0, 0);
                calendar.add(Calendar.MONTH, 1);
                return calendar.getTimeInMillis() / 1000L;
            case Weekly:
                // Weeks start on Monday 1969-12-29, three days before the epoch.
                return (counter(settings, now) + 1) * 7L * 86400L - 3L * 86400L;
            default:
                if (settings.periodSeconds <= 0) {
                    return 0;
                }
                return (counter(settings, now) + 1) * settings.periodSeconds;
        }
    }

    /**
     * @return seconds until the slot's code changes, 0 when it never changes
     */
    public static long remainingSeconds(ClipSettings settings) {
        long next = nextTransition(settings);
        return next > 0 ? next - TimeUtil.nowSeconds() : 0;
    }

    /**
     * Number of the time step that holds the given time, per the slot's time mode.
     */
    private static long counter(ClipSettings settings, long seconds) {
        switch (settings.timeMode) {
            case Monthly:
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                calendar.setTimeInMillis(seconds * 1000L);
                return (calendar.get(Calendar.YEAR) - 1970) * 12L + calendar.get(Calendar.MONTH);
            case Weekly:
                return Math.floorDiv(Math.floorDiv(seconds, 86400L) + 3L, 7L);
            default:
                return settings.periodSeconds > 0 ? Math.floorDiv(seconds, (long) settings.periodSeconds) : 0;
        }
    }

    /**
     * RFC 4226 HOTP value of the counter, zero-padded to the given digits.
     */
    private static String hotp(String secret, long counter, int digits) {
        if (secret == null || secret.isEmpty() || digits <= 0) {
            return "";
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
            int offset = hash[hash.length - 1] & 0x0f;
            long binary = ((hash[offset] & 0x7fL) << 24) | ((hash[offset + 1] & 0xffL) << 16)
                    | ((hash[offset + 2] & 0xffL) << 8) | (hash[offset + 3] & 0xffL);
            long modulo = 1;
            for (int i = 0; i < digits; i++) {
                modulo *= 10;
            }
            return String.format(Locale.US, "%0" + digits + "d", binary % modulo);
        } catch (GeneralSecurityException e) {
            return "";
        }
    }
}

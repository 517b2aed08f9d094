/*
 * Static helpers built on CryptoUtil and the native wrapper: salted-key encryption of a key
 * string, random tokens and UUID hashes, and a shuffle of the numbers 01 to 25 seeded from a
 * pattern. The fixed keys are fetched once from native code at class initialization using
 * AppConfig's context, so that context must be ready before first use.
 */
package com.dralazo.passclip.local.Utilties;

import android.content.Context;
import android.text.TextUtils;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.UUID;

import app.AppConfig;

public final class PassClipUtils {

    private static final Context appContext = AppConfig.getContext();
    private static final String fixKey16 = PPRPassClipJni.getGenefix16(appContext);
    private static final String fixKey32 = PPRPassClipJni.getGenefix32(appContext);


    /**
     * 从MD5摘要中取得乱数种子
     */
    private static long seedFromHash(String pattern) {
        // Takes the last hex digit of the uppercase MD5 as an offset 0..15 and parses the 8 hex
        // digits starting there; a hash ending in "A" gives offset 10 and digits 10..17. The
        // result lies in 0..0xFFFFFFFF and fits a long.
        var hash = CryptoUtil.hashHex(pattern, "MD5");

        int offset = Integer.parseInt(hash.substring(hash.length() - 1), 16);
        String part = hash.substring(offset, offset + 8);

        return Long.parseLong(part, 16);
    }

    /**
     * AES解密
     */
    public static String decryptWithSalt(String encrypted, String pattern, String restoreKey) {
        // Returns null when the salted key does not decrypt the text.
        return CryptoUtil.decryptWithKey(encrypted, saltedMd5(pattern, restoreKey));
    }

    public static String encryptWithSalt(String aesKey, String pattern, String restoreKey) {
        return CryptoUtil.encryptWithKey(aesKey, saltedMd5(pattern, restoreKey));
    }

    public static String getFixKey16() {
        return fixKey16;
    }

    public static String getFixKey32() {
        return fixKey32;
    }

    public static String getDecryptedSecret() {
        var encrypted = PPRPassClipJni.getSecretKeyPasslogic(appContext);
        // The native string is decrypted with fixKey32 as the AES key.
        return CryptoUtil.decryptWithKey(encrypted, fixKey32);
    }

    private static String saltedMd5(String pattern, String restoreKey) {
        // pattern + fixKey16 + restoreKey is hashed to 32 hex characters, exactly the 32-byte AES
        // key CryptoUtil needs; an empty restoreKey is allowed.
        String priKey = pattern + getFixKey16() + restoreKey;
        return CryptoUtil.hashHex(priKey, "MD5");
    }

    /**
     * 构建一个16位数字+大小写的字符串
     */
    public static String generateRandomToken() {

        var candicate = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        var builder = new StringBuilder(16);

        var random = new SecureRandom();

        for (int i = 0; i < 16; i++) {
            // nextInt(62) gives 0..61, one index per candidate character, so each of the 16
            // characters is drawn uniformly.
            int index = random.nextInt(62);
            builder.append(candicate.substring(index, index + 1));
        }

        return builder.toString();
    }


    public static String appendRandomToken(String half) {
        // Appends 16 characters; for use as an AES key through CryptoUtil the result must stay at
        // most 32 characters, so half must be at most 16.
        return new StringBuilder(half).append(generateRandomToken()).toString();
    }

    public static String generateUuidHash() {
        return CryptoUtil.hashHex(UUID.randomUUID().toString(), "MD5");
    }

    public static String shuffledNumberList(String pattern) {

        var source = new String[25];

        for (int idx = 0; idx < 25; idx++) {
            // Entries are two-digit strings "01" to "25", the form PasswordLayout searches for
            // when swapping.
            source[idx] = String.format(Locale.JAPAN, "%02d", idx + 1);
        }

        // The same pattern always gives the same seed.
        var seed = seedFromHash(pattern);
        var jni = new PPRPassClipJni();
        jni.initGenRand(seed);

        // Swaps each position from 24 down to 1 with an index in 0..head-1 taken from the native
        // generator; Math.abs handles a negative remainder. A draw of 50 at head 24 gives 2,
        // swapping source[2] and source[24].
        for (int head = 24; head > 0; head--) {
            int tail = (int) Math.abs(jni.genRandInt32() % head);
            var temp = source[tail];
            source[tail] = source[head];
            source[head] = temp;
        }

        return TextUtils.join(",", source);
    }


}

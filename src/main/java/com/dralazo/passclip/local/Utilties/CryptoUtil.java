/*
 * AES/CBC/PKCS5Padding encryption and decryption of strings, with ciphertext carried as Base64
 * without line wraps, plus hex message digests. The AES key is the UTF-8 bytes of a key string
 * zero-padded to 32 bytes, and the IV is fixKey16 from PassClipUtils zero-padded to 16 bytes.
 * Every public encrypt or decrypt method catches all exceptions and returns null, so callers
 * detect failure by a null result. The default-key methods use the static key given to
 * setDefaultKey, which is null until then and makes them return null.
 */
package com.dralazo.passclip.local.Utilties;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES256/CBC/PKCS5
 */

public class CryptoUtil {

    /**
     * Shared by all callers of the default-key methods; null until setDefaultKey is called.
     */
    private static String defaultKey;
    /**
     * Read once at class initialization, which also initializes PassClipUtils and its native fixed
     * keys.
     */
    private static final String fixKey16 = PassClipUtils.getFixKey16();

    /**
     * @param content Base64解码后的密文
     * @param key     用于解密的密钥
     * @return 解密后的文本
     * @throws InvalidKeyException                无秘钥异常
     * @throws UnsupportedEncodingException       不支持的编码异常
     * @throws NoSuchAlgorithmException           无指定算法异常
     * @throws NoSuchPaddingException             无指定填充算法异常
     * @throws InvalidAlgorithmParameterException 无效算法参数异常
     * @throws BadPaddingException                错误填充异常
     * @throws IllegalBlockSizeException          数据块大小异常
     */
    private static String decryptBytes(byte[] content, String key) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] raw = new byte[32];
        byte[] bytes = key.getBytes("UTF-8");
        // Copies key.length() bytes into a 32-byte buffer, so a key must be at most 32 characters;
        // a 32-character MD5 hex from hashHex fills it exactly, a 16-character key leaves the last
        // 16 bytes zero, and a longer key makes arraycopy throw.
        System.arraycopy(bytes, 0, raw, 0, key.length());

        byte[] iv = new byte[16];
        bytes = fixKey16.getBytes("UTF-8");
        // The IV is derived the same way from fixKey16 into 16 bytes, so fixKey16 must be at most
        // 16 characters.
        System.arraycopy(bytes, 0, iv, 0, fixKey16.length());
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");


        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParameterSpec);
        // A wrong key or corrupt data usually makes doFinal throw BadPaddingException, which
        // decryptWithKey turns into null.
        byte[] decrypted = cipher.doFinal(content);


        return new String(decrypted, "UTF-8");
    }

    /**
     * @param content 需要AES加密的数据
     * @param key     密码
     * @return 返回加密后的字节数组
     */
    private static byte[] encryptBytes(String content, String key) throws Exception {

        byte[] raw = new byte[32];
        byte[] bytes = key.getBytes("UTF-8");
        System.arraycopy(bytes, 0, raw, 0, key.length());

        byte[] iv = new byte[16];
        bytes = fixKey16.getBytes("UTF-8");
        System.arraycopy(bytes, 0, iv, 0, fixKey16.length());
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

        //key作为密钥,根据它实例化AES秘钥
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");

        //获取AES密码器
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

        try {
            //将加密器初始化为加密模式
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParameterSpec);
        } catch (Exception ex) {
            // Only the message of the original exception is kept in the rethrown one.
            throw new Exception(ex.getMessage());
        }

        //对明文加密
        byte[] encrypted = new byte[0];
        try {
            // UTF-8 is a charset every Java platform must support, so the catch is not reached in
            // practice.
            encrypted = cipher.doFinal(content.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException ex) {

        }

        return encrypted;
    }

    /**
     * @param enStr 加密后的密文
     * @return 返回解密后的字符串
     */
    public static String decryptWithDefaultKey(String enStr) {
        return decryptWithKey(enStr, defaultKey);
    }

    /**
     * @param enStr  加密后的密文
     * @param strKey 密钥
     * @return 返回解密后的字符串
     */
    public static String decryptWithKey(String enStr, String strKey) {
        String retVal = null;
        try {
            // Bad Base64, a null argument or any crypto failure all end here as a null result.
            retVal = decryptBytes(Base64.decode(enStr, Base64.NO_WRAP), strKey);
        } catch (Exception ignored) {

        }
        return retVal;
    }

    /**
     * AES加密并返回Base64编码文本
     *
     * @param content 需要AES加密的数据
     * @return Base64编码文本
     */
    public static String encryptWithDefaultKey(String content) {
        return encryptWithKey(content, defaultKey);
    }

    /**
     * 密码
     *
     * @param content 需要AES加密的数据
     * @param key     密码
     * @return Base64编码文本
     */
    public static String encryptWithKey(String content, String key) {
        String retVal = null;
        try {
            retVal = Base64.encodeToString(encryptBytes(content, key), Base64.NO_WRAP);
        } catch (Exception ignored) {
        }
        return retVal;
    }

    /**
     * @param content 原文文本
     * @return 取得摘要
     */
    public static String hashHex(String content, String algorithm) {
        // Returns the digest as uppercase hex, two characters per byte (MD5 gives 32 characters),
        // or an empty string when the algorithm name is unknown.
        String result;

        try {
            var messageDigest = MessageDigest.getInstance(algorithm);
            try {
                messageDigest.update(content.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {

            }
            byte[] digest = messageDigest.digest();

            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {

                //此处的对单个字符做了补位操作
                String tempStr = Integer.toHexString(b & 0xff);

                // Pads single hex digits: byte 10 gives "a", padded to "0a"; byte -1 gives 255,
                // which is already "ff".
                while (tempStr.length() < 2) {
                    tempStr = "0" + tempStr;

                }

                sb.append(tempStr);
            }

            result = sb.toString().toUpperCase();

        } catch (NoSuchAlgorithmException e) {
            result = "";
        }

        return result;
    }

    /**
     * @param key 密码
     */
    public static void setDefaultKey(String key) {
        // A plain static write with no synchronization; it affects every later default-key call.
        defaultKey = key;
    }
}

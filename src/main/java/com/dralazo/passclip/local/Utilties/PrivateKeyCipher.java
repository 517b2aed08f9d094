package com.dralazo.passclip.local.Utilties;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA decryption (RSA/ECB/PKCS1Padding, as PublicKeyCipher) with a PKCS#8 private key, given as
 * PEM ("-----BEGIN PRIVATE KEY-----") or as its bare Base64 body.
 */
public class PrivateKeyCipher {

    private final String key;

    public PrivateKeyCipher(String key) {
        this.key = key;
    }

    /**
     * @param chunk Base64 of one RSA block
     * @return the block's UTF-8 text, or null when it cannot be decrypted
     */
    public String decrypt(String chunk) {
        try {
            String body = key.replaceAll("-----[^-]*-----", "").replaceAll("\\s", "");
            PrivateKey privateKey = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(body, Base64.NO_WRAP)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            return new String(cipher.doFinal(Base64.decode(chunk, Base64.NO_WRAP)), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}

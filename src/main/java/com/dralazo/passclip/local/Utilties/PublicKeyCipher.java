package com.dralazo.passclip.local.Utilties;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA encryption (RSA/ECB/PKCS1Padding, as PrivateKeyCipher) with a PEM public key
 * ("-----BEGIN PUBLIC KEY-----", X.509 SubjectPublicKeyInfo).
 */
public class PublicKeyCipher {

    private final String pem;

    public PublicKeyCipher(String pem) {
        this.pem = pem;
    }

    /**
     * @return the Base64 (NO_WRAP) ciphertext of the UTF-8 text, or null on failure
     */
    public String encrypt(String text) {
        try {
            String body = pem.replaceAll("-----[^-]*-----", "").replaceAll("\\s", "");
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(body, Base64.NO_WRAP)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }
}

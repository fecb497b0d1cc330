/*
 * Static helpers for the API's encrypted fields. decrypt hashes the given strings into a 32-byte
 * AES key and a 16-byte IV, then base64-decodes the value and decrypts it to UTF-8 text. decode
 * only reverses base64, and no state is kept between calls.
 */
package com.xd.vpn;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cipher of the API's protocol: AES/CBC over base64 text, the key the SHA-256 of the key
 * string and the IV the MD5 of the IV string.
 */
public class CryptoUtil {
    /**
     * Returns null when the value does not decrypt with this key and IV.
     */
    public static String decrypt(String key, String value, String iv) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(digest("SHA-256", key), "AES"),
                    new IvParameterSpec(digest("MD5", iv)));
            return new String(cipher.doFinal(Base64.decode(value, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Bad base64, a padding error from a mismatched key or IV, or a missing algorithm all
            // yield null, so callers must check for null before parsing.
            return null;
        }
    }

    /**
     * Only undoes base64.
     */
    public static String decode(String value) {
        // Unlike decrypt, bad base64 here is not caught and the IllegalArgumentException reaches
        // the caller.
        return new String(Base64.decode(value, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    /**
     * SHA-256 yields 32 bytes, a valid AES-256 key length, and MD5 yields 16, the exact size of a
     * CBC IV.
     */
    private static byte[] digest(String algorithm, String text) throws Exception {
        return MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
    }
}

/*
 * Encrypt and Decrypt both go through Transform, which derives the key again on every call.
 * Transform then runs one DESede pass in ECB mode with PKCS5 padding.
 */
package com.quavora.ncache.security.encryption;

import com.quavora.jvcache.runtime.encryption.Encryption;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple DES; the 24 key bytes are the first 24 bytes of the SHA-256 digest of the key text.
 */
public class TripleDESEncryption implements Encryption {

    private static byte[] Transform(int mode, byte[] value, String key) {
        try {
            // Cutting the 32-byte SHA-256 digest down to 24 bytes gives the three 8-byte DES keys
            // that DESede expects. The same key text always yields the same key.
            byte[] keyBytes = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), 24);
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(keyBytes, "DESede"));
            return cipher.doFinal(value);
        } catch (Exception e) {
            // A wrong key, corrupt ciphertext or bad padding all come out as this one unchecked
            // exception, with the cause kept.
            throw new IllegalArgumentException("The data cannot be transformed with this key", e);
        }
    }

    public byte[] Encrypt(byte[] value, String key) {
        return Transform(Cipher.ENCRYPT_MODE, value, key);
    }

    public byte[] Decrypt(byte[] value, String key) {
        return Transform(Cipher.DECRYPT_MODE, value, key);
    }
}

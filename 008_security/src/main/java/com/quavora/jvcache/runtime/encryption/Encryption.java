package com.quavora.jvcache.runtime.encryption;

/**
 * Encrypts and decrypts a cache's data with the cache's key.
 */
public interface Encryption {

    byte[] Encrypt(byte[] value, String key);

    byte[] Decrypt(byte[] value, String key);
}

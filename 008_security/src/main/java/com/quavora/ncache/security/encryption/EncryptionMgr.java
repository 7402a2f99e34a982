/*
 * Keeps one encryption manager per cache id in a static map and passes byte arrays through it.
 * InitializeEncryption must run for a cache id first. Until then, or when encryption is disabled,
 * Encryption and Decrypt return the input array unchanged. An enabled manager decrypts the
 * supplied key with EncryptionUtil and uses a TripleDESEncryption provider.
 */
package com.quavora.ncache.security.encryption;

import Quavora.NCache.Common.EncryptionUtil;
import Quavora.NCache.Common.IDisposable;

import com.quavora.jvcache.runtime.encryption.Encryption;

import java.util.HashMap;

/**
 * This class comprises methods that are responsible for encrypting and
 * decrypting any type of data
 */
public class EncryptionMgr implements IDisposable {

    private String _encryptionKey = null;
    private Encryption _encryptionProvider = null;
    private boolean _enabled = false;
    /**
     * Keyed by cache id; initializing an id a second time replaces its earlier manager.
     */
    private static HashMap<String, EncryptionMgr> _encryptionManagers = new HashMap<String, EncryptionMgr>();

    public static byte[] Encryption(byte[] value, String cacheId) {
        EncryptionMgr encMgr = GetEncryptionMgr(cacheId);
        if (encMgr != null && encMgr._enabled) {
            return encMgr._encryptionProvider.Encrypt(value, encMgr._encryptionKey);
        }
        return value;
    }

    public static byte[] Decrypt(byte[] value, String cacheId) {
        EncryptionMgr encMgr = GetEncryptionMgr(cacheId);
        if (encMgr != null && encMgr._enabled) {
            return encMgr._encryptionProvider.Decrypt(value, encMgr._encryptionKey);
        }
        return value;
    }

    @Override
    public final void dispose() {

    }

    public static void InitializeEncryption(boolean enableEncryption, String encryptionKey, String cacheId) {
        try {
            _encryptionManagers.put(cacheId, CreateObject(enableEncryption, encryptionKey, cacheId));
        } catch (Exception e) {
            // A failure raises IllegalStateException only when encryption was requested. Otherwise
            // it is ignored, and any earlier entry for the id stays.
            if (enableEncryption) {
                throw new IllegalStateException("Encryption could not be initialized for cache " + cacheId, e);
            }
        }

    }

    private static EncryptionMgr CreateObject(boolean enableEncryption, String encryptionKey, String cacheId) throws Exception {
        EncryptionMgr encryptionMgr = new EncryptionMgr();
        encryptionMgr._enabled = enableEncryption;
        if (encryptionMgr._enabled) {
            // The manager keeps the decrypted form of the key it is given. A disabled manager
            // keeps a null key and provider, so callers check _enabled first.
            encryptionMgr._encryptionKey = EncryptionUtil.DecryptKey(encryptionKey);
            encryptionMgr._encryptionProvider = new TripleDESEncryption();
        }
        return encryptionMgr;
    }

    /**
     * Returns null for an id that was never initialized.
     */
    private static EncryptionMgr GetEncryptionMgr(String cacheId) {
        if (_encryptionManagers.containsKey(cacheId)) {
            return _encryptionManagers.get(cacheId);
        }
        return null;
    }

}

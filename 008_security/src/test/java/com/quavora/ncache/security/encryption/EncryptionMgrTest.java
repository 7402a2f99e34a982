/*
 * Checks EncryptionMgr's per-cache keys. Each cache name is set up with its own key or with
 * encryption turned off, and data is then encrypted and decrypted by cache name.
 */
package com.quavora.ncache.security.encryption;

import static org.junit.jupiter.api.Assertions.*;

import Quavora.NCache.Common.EncryptionUtil;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import org.junit.jupiter.api.Test;

class EncryptionMgrTest {

    /**
     * A cache's key as its configuration keeps it: encrypted by EncryptionUtil's own cipher, in Base64.
     */
    private static String encryptedKey(String key) throws Exception {
        // EncryptionUtil encrypts the key text, and Base64 turns the encrypted bytes into the
        // string form that InitializeEncryption receives.
        return Base64.getEncoder().encodeToString(EncryptionUtil.Encrypt(key));
    }

    @Test
    void eachCacheEncryptsWithItsOwnKeyAndPlainCachesPassDataUnchanged() throws Exception {
        byte[] data = "order 42".getBytes(StandardCharsets.UTF_8);
        EncryptionMgr.InitializeEncryption(true, encryptedKey("orders key"), "orders");
        EncryptionMgr.InitializeEncryption(true, encryptedKey("customers key"), "customers");
        EncryptionMgr.InitializeEncryption(false, null, "plain");

        byte[] orders = EncryptionMgr.Encryption(data, "orders");
        assertFalse(Arrays.equals(data, orders));
        // The same plaintext gives different bytes under two different cache keys.
        assertFalse(Arrays.equals(orders, EncryptionMgr.Encryption(data, "customers")));
        assertArrayEquals(data, EncryptionMgr.Decrypt(orders, "orders"));
        // assertSame shows that a cache without encryption hands back the very array it was given,
        // in both directions.
        assertSame(data, EncryptionMgr.Encryption(data, "plain"));
        assertSame(orders, EncryptionMgr.Decrypt(orders, "plain"));
    }

    @Test
    void aKeyThatCannotBeDecryptedStopsEncryption() {
        // This Base64 value was not produced by encryptedKey, and initialisation is expected to
        // throw IllegalStateException for it.
        assertThrows(IllegalStateException.class, () -> EncryptionMgr.InitializeEncryption(true, "bm90IGEga2V5", "broken"));
    }
}

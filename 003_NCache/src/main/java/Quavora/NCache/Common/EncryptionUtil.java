package Quavora.NCache.Common;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts what the tools and caches send to each other (user ids, passwords) with a key that
 * both ends of this program share.
 */
public class EncryptionUtil {

    private static final byte[] KEY = "jvcache-shared-triple-des".substring(0, 24).getBytes(StandardCharsets.US_ASCII);

    private static byte[] Transform(int mode, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, "DESede"));
        return cipher.doFinal(data);
    }

    /**
     * The text encrypted, or null for null.
     */
    public static byte[] Encrypt(String text) {
        if (text == null) {
            return null;
        }
        try {
            return Transform(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The text of the data, or null for null.
     */
    public static String Decrypt(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            return new String(Transform(Cipher.DECRYPT_MODE, data), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalArgumentException("The data cannot be decrypted", e);
        }
    }

    /**
     * A key kept encrypted in the configuration: the Base64 text of the encrypted key.
     */
    public static String DecryptKey(String key) throws Exception {
        return new String(Transform(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(key)), StandardCharsets.UTF_8);
    }
}

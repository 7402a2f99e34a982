/*
 * Builds a random identifier by MD5-hashing the local host text, the current time in milliseconds
 * and a random long. The 32 hex digits are then grouped 8-4-4-4-12. The static block seeds the
 * ordinary generator from a SecureRandom, and the constructor chooses which of the two generators
 * supplies the random part.
 */
package com.quavora.ncache.ncactivate.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

public class GUID {

    /**
     * valueBeforeMD5 holds the hashed input "host:time:random", and valueAfterMD5 holds the 32
     * lower-case hex digits of its digest.
     */
    public String valueBeforeMD5 = new String();
    public String valueAfterMD5 = new String();
    private static Random myRand;
    private static SecureRandom mySecureRand;
    private static String s_id;

    static {
        // Runs once per class load. If the host lookup fails, s_id stays null and the text "null"
        // is hashed in its place.
        mySecureRand = new SecureRandom();
        long secureInitializer = mySecureRand.nextLong();
        myRand = new Random(secureInitializer);
        try {
            s_id = InetAddress.getLocalHost().toString();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    public GUID() {
        getRandomGUID(false);
    }

    public GUID(boolean secure) {
        getRandomGUID(secure);
    }

    /**
     * Any exception, including a missing MD5 provider, is swallowed and leaves valueAfterMD5
     * empty.
     */
    private void getRandomGUID(boolean secure) {
        MessageDigest md5 = null;
        StringBuffer sbValueBeforeMD5 = new StringBuffer();

        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
        }

        try {
            long time = System.currentTimeMillis();
            long rand = 0;

            if (secure) {
                rand = mySecureRand.nextLong();
            } else {
                rand = myRand.nextLong();
            }

            sbValueBeforeMD5.append(s_id);
            sbValueBeforeMD5.append(":");
            sbValueBeforeMD5.append(Long.toString(time));
            sbValueBeforeMD5.append(":");
            sbValueBeforeMD5.append(Long.toString(rand));

            valueBeforeMD5 = sbValueBeforeMD5.toString();
            md5.update(valueBeforeMD5.getBytes());

            byte[] array = md5.digest();
            StringBuffer sb = new StringBuffer();
            for (int j = 0; j < array.length; ++j) {
                // Masking to 0..255 and padding values below 0x10 keeps every byte at two digits,
                // so a 16-byte digest yields 32 characters.
                int b = array[j] & 0xFF;
                if (b < 0x10) {
                    sb.append('0');
                }

                sb.append(Integer.toHexString(b));
            }

            valueAfterMD5 = sb.toString();

        } catch (Exception ex) {
        }
    }

    /**
     * Needs the full 32-character hash, since the fixed substring bounds up to 20 throw on a
     * shorter or empty value. Example: digits 0-7, 8-11, 12-15, 16-19 and 20-31 become the five
     * dash-separated groups.
     */
    @Override
    public String toString() {
        String raw = valueAfterMD5.toUpperCase();
        StringBuffer guid = new StringBuffer();
        guid.append(raw.substring(0, 8));
        guid.append("-");
        guid.append(raw.substring(8, 12));
        guid.append("-");
        guid.append(raw.substring(12, 16));
        guid.append("-");
        guid.append(raw.substring(16, 20));
        guid.append("-");
        guid.append(raw.substring(20));

        return guid.toString();
    }
}

/*
 * Byte helpers for the licensing files: overwriting a buffer range with pseudo-random bytes, a
 * position-keyed XOR that both encrypts and decrypts, and decoding an encoded string through
 * ebase64.
 */
package com.quavora.ncache.ncactivate.license;

import com.quavora.ncache.ncactivate.utils.StringRef;

import java.util.Random;

public class NCCrypto {

    /**
     * Scramble data to be written to the file before it is written.
     */
    static void Scramble(ByteRef data, int length, int offset) {
        java.util.Date d = new java.util.Date();
        // Seeded from the clock in milliseconds, so calls within the same millisecond write
        // identical bytes.
        Random rand = new Random(d.getTime());
        int indx = offset;

        for (int i = 0; i < length; i++, indx++) {
            data.data[indx] = (byte) rand.nextInt();
        }
    }

    public static void Scramble(byte[] data, int length) {
        java.util.Date d = new java.util.Date();
        Random rand = new Random(d.getTime());
        for (int i = 0; i < length; i++) {
            data[i] = (byte) rand.nextInt();
        }
    }

    /**
     * Encrypt/decrypt the data.
     */
    public static void EncryptDecryptBytes(ByteRef data, long length, int offset) {
        char password = 0x8D;
        int indx = offset;
        for (int i = 0; i < length; i++, indx++) {
            // The shift by i % 1 is zero, so each key byte is the previous one XOR i*i*17, mod
            // 256: 0x8D at i = 0, then 0x9C at i = 1. Because the key depends only on position
            // from offset, a second call with the same offset and length restores the data.
            password = (char) (((password << (i % 1)) ^ (i * i * 17)) % 256);
            data.data[indx] ^= password;
        }
    }

    /**
     * Decode an encoded string.
     */
    public static String EDecode(StringRef encodedVal) {
        // The first call, given null output, returns the length used to size the buffer placed in
        // decodedVal before the second call fills it.
        int i = ebase64.decode(encodedVal, null);
        char[] dataBuffer = new char[i + 1];
        StringRef decodedVal = new StringRef();
        decodedVal.strData = new String(dataBuffer);
        ebase64.decode(encodedVal, decodedVal);
        return decodedVal.strData;
    }
}

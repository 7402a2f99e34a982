/*
 * Implements a base64-style codec that scrambles each byte before encoding and unscrambles it
 * after decoding. On encode, encryptb XORs each character with a key derived from its position and
 * swaps its nibbles. Each group of three scrambled bytes then becomes four characters through
 * encodeb, with '=' padding. Decode strips characters outside the alphabet, regroups four
 * characters into up to three bytes through decodeb, and undoes the scramble with decryptb at the
 * same position.
 */
package com.quavora.ncache.ncactivate.crypto;

import com.quavora.ncache.ncactivate.utils.StringRef;

public class Impl
{

    /**
     * Accepts ASCII letters, digits, '+', '/' and '=', so decoding keeps padding but drops
     * whitespace and every other character.
     */
    public static boolean is_base64(byte c)
    {
        if (c >= 65 && c <= 90)
        {
            return true;
        }
        if (c >= 97 && c <= 122)
        {
            return true;
        }
        if (c >= 48 && c <= 57)
        {
            return true;
        }
        if (c == 43)
        {
            return true;
        }
        if (c == 47)
        {
            return true;
        }
        if (c == 61)
        {
            return true;
        }
        return false;
    }

    /**
     * Maps 'A'-'Z' to 0-25, 'a'-'z' to 26-51, '0'-'9' to 52-61 and '+' to 62; every other input,
     * '/' and '=' included, yields 63.
     */
    public static byte decodeb(byte in)
    {
        if (in >= 65 && in <= 90)
        {
            return (byte) (in - 65);
        }
        if (in >= 97 && in <= 122)
        {
            return (byte) (((in - 97) + 26));
        }
        if (in >= 48 && in <= 57)
        {
            return (byte) (((in - 48) + 52));
        }
        if (in == 43)
        {
            return 62;
        }
        return 63;
    }

    /**
     * Inverse of decodeb for 0-62; 63 and anything larger become '/'.
     */
    public static byte encodeb(byte in)
    {
        if (in < 26)
        {
            return (byte) (((in) + 65));
        }
        if (in < 52)
        {
            return (byte) (((in - 26) + 97));
        }
        if (in < 62)
        {
            return (byte) (((in - 52) + 48));
        }
        if (in == 62)
        {
            return 43;
        }
        return 47;
    }

    /**
     * Undoes encryptb by swapping the nibbles back and then XORing with the same position key.
     * Example: decryptb(0x57, 0) swaps to 0x75, and 0x75 XOR 0x34 gives 0x41.
     */
    public static char decryptb(char b, int index)
    {
        char res;

        char q = 0;
        char r = 0;

        q = (char) (b & 15);
        r = (char) ((b >> 4) & 15);
        q <<= 4;
        b = (char) (q | r);

        res = (char) (b ^ (char) (((index + 51) % 254) + 1));
        return res;
    }

    public static char encryptb(char b, int index)
    {
        char k;

        char q = 0;
        char r = 0;

        // The key always lies in 1..254: index 0 gives 52 (0x34), and index 203 wraps to 1. Only
        // the low 8 bits survive the nibble swap, so the result is 0..255. Example: 0x41 at index
        // 0 becomes 0x75, then 0x57.
        k = (char) (((index + 51) % 254) + 1);
        b = (char) (b ^ k);
        q = (char) (b & 15);
        r = (char) ((b >> 4) & 15);
        q <<= 4;
        b = (char) (q | r);

        return (char) b;
    }

    /**
     * Appends to encodedStr.strData and returns that string's full length, which also counts any
     * earlier content; an empty input appends nothing and returns 0.
     */
    public static int encode(String data, StringRef encodedStr)
    {
        int len;
        len = data.length();
        if (len < 1)
        {
            return 0;
        }
        char a, b, c;
        char q, r, s, t;
        int i = 0;
        // Each pass consumes three characters, and slots past the end stay 0. Example: a
        // 4-character input takes two passes, the second emitting two characters plus "==", 8
        // characters in all.
        while (i < len)
        {
            a = 0;
            b = 0;
            c = 0;
            q = 0;
            r = 0;
            s = 0;
            t = 0;

            a = encryptb(data.charAt(i), (i));
            if (i + 1 < len)
            {
                b = encryptb(data.charAt(i + 1), (i + 1));
            }
            if (i + 2 < len)
            {
                c = encryptb(data.charAt(i + 2), (i + 2));
            }

            // Splits the 24 bits of a, b and c into four 6-bit values, each a valid encodeb input.
            q = (char) ((a >> 2) & 63);
            r = (char) (((a & 3) << 4) | ((b >> 4) & 15));
            s = (char) (((b & 15) << 2) | ((c >> 6) & 3));
            t = (char) (c & 63);

            encodedStr.strData += (char) encodeb((byte) q);
            encodedStr.strData += (char) encodeb((byte) r);
            // One '=' stands for each byte slot missing from the last group.
            if (i + 1 < len)
            {
                encodedStr.strData += (char) encodeb((byte) s);
            }

            else
            {
                encodedStr.strData += '=';
            }

            if (i + 2 < len)
            {
                encodedStr.strData += (char) encodeb((byte) t);
            }
            else
            {
                encodedStr.strData += '=';
            }
            i += 3;
        }
        return encodedStr.strData.length();
    }

    /**
     * Byte-array counterpart that reads only the first dataLength bytes. Casting a negative byte
     * to char sign-extends it, but encryptb keeps only the low 8 bits, so it scrambles the
     * unsigned value.
     */
    public static int encode(byte[] data, int dataLength, String str)
    {

        if (dataLength < 1)
        {
            return 0;
        }
        char a, b, c;
        char q, r, s, t;
        int i = 0;
        while (i < dataLength)
        {
            a = 0;
            b = 0;
            c = 0;
            q = 0;
            r = 0;
            s = 0;
            t = 0;

            a = encryptb((char) data[i], (i));
            if (i + 1 < dataLength)
            {
                b = encryptb((char) data[i + 1], (i + 1));
            }
            if (i + 2 < dataLength)
            {
                c = encryptb((char) data[i + 2], (i + 2));
            }

            q = (char) ((a >> 2) & 63);
            r = (char) (((a & 3) << 4) | ((b >> 4) & 15));
            s = (char) (((b & 15) << 2) | ((c >> 6) & 3));
            t = (char) (c & 63);
            str += (char) encodeb((byte) q);
            str += (char) encodeb((byte) r);
            if (i + 1 < dataLength)
            {
                str += (char) encodeb((byte) s);
            }
            else
            {
                str += '=';
            }

            if (i + 2 < dataLength)
            {
                str += (char) encodeb((byte) t);
            }
            else
            {
                str += '=';
            }
            i += 3;
        }
        return str.length();
    }

    /**
     * Returns the number of bytes written. Each byte is added to what buffer already holds at that
     * index, so the plain value appears only where the buffer starts at zero. The buffer needs
     * about three slots per four alphabet characters.
     */
    public static int decode(String encodedStr, byte[] buffer)
    {
        String data;
        data = new String();
        // Removes anything is_base64 rejects, such as line breaks, so the grouping sees only
        // alphabet characters and '='.
        for (int i = 0; i < encodedStr.length(); i++)
        {
            if (is_base64((byte) encodedStr.charAt(i)))
            {
                data += encodedStr.charAt(i);
            }
        }

        char a, b, c, d;
        char q, r, t;
        int k;
        k = 0;

        int len;
        len = data.length();
        if (data.length() == 0)
        {
            return 0;
        }
        int i = 0;
        while (i < len)
        {
            // Slots past the end default to 'A' (value 0), not '='. A trailing unpadded group of
            // two or three characters therefore still yields three bytes.
            a = 65;
            b = 65;
            c = 65;
            d = 65;
            q = 0;
            r = 0;
            t = 0;

            a = (char) data.charAt(i);
            if (i + 1 < data.length())
            {
                b = (char) data.charAt(i + 1);
            }
            if (i + 2 < data.length())
            {
                c = (char) data.charAt(i + 2);
            }
            if (i + 3 < data.length())
            {
                d = (char) data.charAt(i + 3);
            }

            // padding is detected on the raw characters, before decoding
            char rawC = c;
            char rawD = d;

            // decodeb turns '=' into 63, which is why rawC and rawD are the values tested.
            a = (char) decodeb((byte) a);
            b = (char) decodeb((byte) b);
            c = (char) decodeb((byte) c);
            d = (char) decodeb((byte) d);

            // k serves as both output index and decrypt position, matching the index encryptb used
            // for that byte.
            q = (char) ((a << 2) | ((b >> 4) & 3));
            buffer[k] += decryptb(q, k);
            k++;

            // Example: "QQ==" yields one byte, "QUI=" two and "QUJD" three.
            if (rawC != 61)
            {
                r = (char) (((b & 15) << 4) | ((c >> 2) & 15));
                buffer[k] += decryptb(r, k);
                k++;
            }
            if (rawD != 61)
            {
                t = (char) (((c & 3) << 6) | (d));
                buffer[k] += decryptb(t, k);
                k++;
            }

            i += 4;
        }
        return k;
    }

    /**
     * Same decoding as the byte-array overload, but each unscrambled value is appended to
     * buffer.strData as a char, and the count appended is returned.
     */
    public static int decode(String encodedStr, StringRef buffer)
    {
        String data;
        data = new String();
        for (int i = 0; i < encodedStr.length(); i++)
        {
            if (is_base64((byte) encodedStr.charAt(i)))
            {
                data += encodedStr.charAt(i);
            }
        }

        char a, b, c, d;
        char q, r, t;
        int k;
        k = 0;

        int len;
        len = data.length();
        if (data.length() == 0)
        {
            return 0;
        }
        int i = 0;
        while (i < len)
        {
            a = 65;
            b = 65;
            c = 65;
            d = 65;
            q = 0;
            r = 0;
            t = 0;

            a = (char) data.charAt(i);
            if (i + 1 < data.length())
            {
                b = (char) data.charAt(i + 1);
            }
            if (i + 2 < data.length())
            {
                c = (char) data.charAt(i + 2);
            }
            if (i + 3 < data.length())
            {
                d = (char) data.charAt(i + 3);
            }

            // padding is detected on the raw characters, before decoding
            char rawC = c;
            char rawD = d;

            a = (char) decodeb((byte) a);
            b = (char) decodeb((byte) b);
            c = (char) decodeb((byte) c);
            d = (char) decodeb((byte) d);

            q = (char) ((a << 2) | ((b >> 4) & 3));
            buffer.strData += decryptb(q, k);
            k++;

            if (rawC != 61)
            {
                r = (char) (((b & 15) << 4) | ((c >> 2) & 15));
                buffer.strData += decryptb(r, k);
                k++;
            }
            if (rawD != 61)
            {
                t = (char) (((c & 3) << 6) | (d));
                buffer.strData += decryptb(t, k);
                k++;
            }

            i += 4;
        }
        return k;
    }
}

/*
 * Converts between chars and standard-alphabet base64 text held in StringRef objects. encode packs
 * each three input chars into four symbols with '=' padding and inserts CRLF breaks. decode strips
 * non-alphabet characters, then either reports the expected length or unpacks each four symbols
 * into up to three chars written over the output's existing characters. The single-char encode and
 * decode helpers map 6-bit values to the alphabet and back.
 */
package com.quavora.ncache.ncactivate.license;

import com.quavora.ncache.ncactivate.utils.StringRef;

/**
 This class will encode and decode a string into or from
 base64.
 */
public class nbase64 {
    /**
     * Maps a 6-bit value to its base64 character.
     */
    char encode(char ch) {
        if (ch < 26) {
            return (char) ('A' + ch);
        } else if (ch < 52) {
            return (char) ('a' + (ch - 26));
        } else if (ch < 62) {
            return (char) ('0' + (ch - 52));
        } else if (ch == 62) {
            return '+';
        } else {
            return '/';
        }
    }

    char decode(char ch) {
        if (ch >= 'A' && ch <= 'Z') {
            return (char) (ch - 'A');
        } else if (ch >= 'a' && ch <= 'z') {
            return (char) (ch - 'a' + 26);
        } else if (ch >= '0' && ch <= '9') {
            return (char) (ch - '0' + 52);
        } else if (ch == '+') {
            return 62;
        } else {
            // Any character outside the alphabet, including '=', maps to 63; callers check for '='
            // themselves before using the value.
            return 63;
        }

    }

    boolean is_base64(char ch) {
        if (ch >= 'A' && ch <= 'Z') {
            return true;
        } else if (ch >= 'a' && ch <= 'z') {
            return true;
        } else if (ch >= '0' && ch <= '9') {
            return true;
        } else if (ch == '+') {
            return true;
        } else if (ch == '/') {
            return true;
        } else if (ch == '=') {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Three bytes per group of four symbols, less one per trailing '='; "TWFuTQ==" gives 8/4*3 =
     * 6, minus 2 = 4.
     */
    int decode_len(String text) {
        int length = text.length();
        if (length == 0) {
            return 0;
        }
        int result = (length >> 2) * 3;
        if (text.charAt(length - 1) == '=') //last char of base64 is '='
        {
            result--;
        }
        if (text.charAt(length - 2) == '=') //end of the base64 is '=='
        {
            result--;
        }
        return result;
    }

    public String encode(StringRef text, int size) {


        int loop = 0;
        String encodeText = new String();

        if (size < 1) {
            return encodeText;
        }


        for (loop = 0; loop < (size); loop += 3) {
            char a = 0, b = 0, c = 0, d = 0;
            char base = '\0', nbase = '\0';
            // Missing second and third bytes stay 0, so the bit packing below works unchanged on a
            // short final group.
            nbase = text.strData.charAt(loop);
            

                    if ((loop + 1) < size ){
                base = text.strData.charAt(loop + 1);
            }

            if ((loop + 2) < size) {
                d = text.strData.charAt(loop + 2);
            }
            // The 24 bits split into four 6-bit values; "Man" (0x4D, 0x61, 0x6E) gives 19, 22, 5,
            // 46, encoded as "TWFu".
            a = (char) (nbase >> 2);
            b = 0;
            b |= (nbase & 0x3) << 4;
            b |= (base >> 4);
            c = 0;
            c |= (base & 0xf) << 2;
            c |= (d >> 6);
            d &= 0x3F;

            encodeText += encode(a);
            encodeText += encode(b);

            // One input byte left gives two symbols and "=", and two give three symbols and one
            // "=".
            if ((loop + 1) < size) {
                encodeText += encode(c);

            } else {
                encodeText += '=';

            }

            if ((loop + 2) < size) {
                encodeText += encode(d);

            } else {
                encodeText += '=';

            }

            // A CRLF follows the groups starting at input offsets 24, 48, 72 and so on, so the
            // first break comes after 36 symbols and later ones every 32.
            if ((loop == 0) || (loop % 24) != 0) {
            } else {
                encodeText += "\r\n";
            }

        }
        return encodeText;
    }

    public int decode(StringRef code, StringRef text) {

        String iText = new String();
        // Dropping characters outside the alphabet removes the CRLF breaks that encode inserts.
        for (int i = 0; i < code.strData.length(); i++) {
            if (is_base64(code.strData.charAt(i))) {
                iText += code.strData.charAt(i);

            }
        }

        int iDecSize = 0;
        int loop = 0;

        if (iText.length() == 0) {
            return 0;
        }

        // With no output object only the length is computed, which lets callers size text.strData
        // before the real decode.
        if (text == null) {
            return decode_len(iText);
        }

        int iSize = iText.length();
        // Output is written over a copy of text.strData, which must already hold at least as many
        // characters as will be decoded; characters past iDecSize keep their old values and stay
        // in the returned string.
        char decode[] = text.strData.toCharArray();
        char a = 0, b = 0, c = 0, d = 0;


        for (loop = 0; loop < iSize; loop += 4) {


            // A missing trailing symbol defaults to 'A', which decodes to 0.
            a = 65;
            b = 65;
            c = 65;
            d = 65;

            a = iText.charAt(loop);
            if ((loop + 1) < iText.length()) {
                b = iText.charAt(loop + 1);
            }

            if ((loop + 2) < iText.length()) {
                c = iText.charAt(loop + 2);
            }
            if ((loop + 3) < iText.length()) {
                d = iText.charAt(loop + 3);
            }

            char decA = decode(a);
            char decB = decode(b);
            char decC = decode(c);
            char decD = decode(d);

            decode[iDecSize++] = (char) ((decA << 2) | decB >> 4);

            // Padding suppresses the second and third output chars, so "TQ==" yields only 'M'.
            if (c != '=') {
                decode[iDecSize++] = (char)
                        (((decB & 0x0F) << 4) | (decC >> 2));
            }
            if (d != '=') {
                decode[iDecSize++] = (char) (((decC & 0x03) << 6) | decD);
            }
        }
        text.strData = new String(decode);
        // The count, not the string length, tells callers how many decoded chars are valid.
        return iDecSize;
    }
}

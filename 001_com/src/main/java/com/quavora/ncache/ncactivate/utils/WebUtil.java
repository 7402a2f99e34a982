/*
 * Percent-encodes and decodes text by hand for the activation web request, using a fixed set of
 * reserved characters.
 */
package com.quavora.ncache.ncactivate.utils;

import java.util.Locale;

public class WebUtil {

    public static final String URL = "http://activation.example/jvcache/webservices/activate.php";

    /**
     * Characters outside the reserved set pass through unchanged, space included. Reserved ones
     * become '%' plus unpadded lower-case hex, so ':' becomes "%3a" and '+' becomes "%2b".
     */
    public static String UrlEncode(String input) {
        String Reserved = new String("\"<>%\\^[]`+$,@:;/!#?=&");
        String encoded = new String();
        for (int i = 0; i < input.length(); i++) {
            char ch = input.charAt(i);
            if (Reserved.indexOf(ch) == -1) {
                encoded += ch;
            } else {
                String hex = String.format(Locale.US, "%%%x", (int) ch);
                encoded += hex;
            }
        }
        return encoded;
    }

    /**
     * Each '%' consumes up to two following characters as hex digits; a digit missing at the end
     * of input counts as 0. A character that is not a hex digit is used at its raw value.
     */
    public static String UrlDecode(String input) {
        String decoded = new String();

        for (int i = 0; i < input.length(); i++) {
            char ch = input.charAt(i);
            if (ch == '%') {
                char hi = 0;
                char lo = 0;
                if (i + 1 < input.length()) {
                    i++;
                    hi = input.charAt(i);
                    if ('0' <= hi && hi <= '9') {
                        hi -= '0';
                    } else if ('a' <= hi && hi <= 'f') {
                        hi -= 'a' - 10;
                    } else if ('A' <= hi && hi <= 'F') {
                        hi -= 'A' - 10;
                    }
                }
                if (i + 1 < input.length()) {
                    i++;
                    lo = input.charAt(i);

                    if ('0' <= lo && lo <= '9') {
                        lo -= '0';
                    } else if ('a' <= lo && lo <= 'f') {
                        lo -= 'a' - 10;
                    } else if ('A' <= lo && lo <= 'F') {
                        lo -= 'A' - 10;
                    }
                }
                // Example: "%3A" gives hi 3 and lo 10, so (3 << 4) | 10 = 58, which is ':'.
                ch = (char) ((hi << 4) | lo);
            }
            decoded += ch;
        }

        return decoded;
    }
}

package com.quavora.ncache.ncactivate.utils;

/**
 * Mutable string holder; BaseString returns the public strData field, which starts out empty.
 */
public class StringRef {

    public String BaseString() {
        return strData;
    }

    public String strData = new String();
}

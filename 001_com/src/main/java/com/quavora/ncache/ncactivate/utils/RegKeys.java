/*
 * Registry entry names, passed to RegUtil by constant name, such as AuthCode.
 */
package com.quavora.ncache.ncactivate.utils;

public enum RegKeys {

    AuthCode,
    DeactivateKey,
    DeactCode
}

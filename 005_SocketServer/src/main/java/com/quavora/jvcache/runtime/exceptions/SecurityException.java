/*
 * A CacheException that carries just its message; it is not java.lang.SecurityException.
 */
package com.quavora.jvcache.runtime.exceptions;

public class SecurityException extends CacheException {

    public SecurityException(String message) {
        super(message);
    }
}

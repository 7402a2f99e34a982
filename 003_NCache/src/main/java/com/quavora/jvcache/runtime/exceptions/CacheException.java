package com.quavora.jvcache.runtime.exceptions;

/**
 * Base of the cache's checked exceptions.
 */
public class CacheException extends Exception {

    public CacheException(String message) {
        super(message);
    }

    public CacheException(Exception cause) {
        super(cause.getMessage(), cause);
    }
}

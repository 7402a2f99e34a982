/*
 * A CacheException for locking failures, built from a message or a wrapped cause.
 */
package com.quavora.jvcache.runtime.exceptions;

public class LockingException extends CacheException {

    public LockingException(String message) {
        super(message);
    }

    public LockingException(Exception cause) {
        super(cause);
    }
}

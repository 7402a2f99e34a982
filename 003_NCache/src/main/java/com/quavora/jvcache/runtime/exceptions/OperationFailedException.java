/*
 * A CacheException for a failed operation, built from a message or a wrapped cause.
 */
package com.quavora.jvcache.runtime.exceptions;

public class OperationFailedException extends CacheException {

    public OperationFailedException(String message) {
        super(message);
    }

    public OperationFailedException(Exception cause) {
        super(cause);
    }
}

/*
 * A CacheException carrying only the message passed to its constructor.
 */
package com.quavora.jvcache.runtime.exceptions;

public class OperationNotSupportedException extends CacheException {

    public OperationNotSupportedException(String message) {
        super(message);
    }
}

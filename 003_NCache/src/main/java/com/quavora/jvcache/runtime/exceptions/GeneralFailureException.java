/*
 * A CacheException for a general failure, built from a message or a wrapped cause.
 */
package com.quavora.jvcache.runtime.exceptions;

public class GeneralFailureException extends CacheException {

    public GeneralFailureException(String message) {
        super(message);
    }

    public GeneralFailureException(Exception cause) {
        super(cause);
    }
}

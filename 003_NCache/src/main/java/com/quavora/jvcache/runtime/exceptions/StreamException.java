/*
 * A CacheException for stream errors, built from a message or a wrapped cause.
 */
package com.quavora.jvcache.runtime.exceptions;

public class StreamException extends CacheException {

    public StreamException(String message) {
        super(message);
    }

    public StreamException(Exception cause) {
        super(cause);
    }
}

/*
 * A CacheException subtype built from a message alone.
 */
package com.quavora.jvcache.runtime.exceptions;

public class ConnectionException extends CacheException {

    public ConnectionException(String message) {
        super(message);
    }
}

/*
 * Unchecked exception for a failed local verification, carrying either a message or the underlying
 * cause.
 */
package com.quavora.jvcache.runtime.exceptions;

public class LocalVerificationFailedException extends RuntimeException {

    public LocalVerificationFailedException(String message) {
        super(message);
    }

    public LocalVerificationFailedException(Throwable cause) {
        super(cause);
    }
}

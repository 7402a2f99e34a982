/*
 * Unchecked exception for licensing failures, with or without a message.
 */
package com.quavora.jvcache.runtime.exceptions;

public class LicensingException extends RuntimeException {

    public LicensingException() {
        super();
    }

    public LicensingException(String message) {
        super(message);
    }
}

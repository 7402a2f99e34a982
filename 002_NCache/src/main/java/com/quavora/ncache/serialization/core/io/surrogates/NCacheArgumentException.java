/*
 * Checked exception for an invalid argument, carrying only a message.
 */
package com.quavora.ncache.serialization.core.io.surrogates;

public class NCacheArgumentException extends Exception {

    public NCacheArgumentException(String message) {
        super(message);
    }
}

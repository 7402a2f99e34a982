/*
 * A checked exception for a bad argument, holding only a message.
 */
package com.quavora.jvcache.runtime.exceptions;

public class ArgumentException extends Exception {

    public ArgumentException(String message) {
        super(message);
    }
}

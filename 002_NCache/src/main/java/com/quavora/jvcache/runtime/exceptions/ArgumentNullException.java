/*
 * Checked exception whose message is the parameter name followed by "cannot be null".
 */
package com.quavora.jvcache.runtime.exceptions;

public class ArgumentNullException extends Exception {

    public ArgumentNullException(String parameterName) {
        super(parameterName + " cannot be null");
    }
}

/*
 * A checked exception for configuration errors; it extends Exception, not CacheException.
 */
package com.quavora.jvcache.runtime.exceptions;

public class ConfigurationException extends Exception {

    public ConfigurationException(String message) {
        super(message);
    }
}

/*
 * Keeps one shared registry, from getDefault, that maps short handles to classes.
 */
package com.quavora.ncache.serialization.standard;

import com.quavora.ncache.serialization.core.io.surrogates.NCacheArgumentException;

import java.util.HashMap;

/**
 * The types that both ends of this program know by a handle.
 */
public class FormatterServices {

    private static final FormatterServices _default = new FormatterServices();
    private final HashMap<Short, Class> _knownTypes = new HashMap<>();

    public static FormatterServices getDefault() {
        return _default;
    }

    public synchronized void registerKnownTypes(Class type, short handle) throws NCacheArgumentException {
        // putIfAbsent keeps the first class registered under a handle; registering the same class
        // again is allowed, while a different class under a taken handle throws.
        Class known = _knownTypes.putIfAbsent(handle, type);
        if (known != null && known != type) {
            throw new NCacheArgumentException("Handle " + handle + " is already registered for " + known.getName());
        }
    }
}

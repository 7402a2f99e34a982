package com.quavora.jvcache.runtime.dependencies;

import java.io.Serializable;

/**
 * A dependency of the user's own: the item expires once hasChanged() answers true.
 */
public abstract class ExtensibleDependency implements Serializable {

    public abstract boolean hasChanged();
}

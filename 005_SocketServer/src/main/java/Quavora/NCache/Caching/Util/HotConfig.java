package Quavora.NCache.Caching.Util;

import java.io.Serializable;

/**
 * Settings of a running cache that change without a restart.
 */
public class HotConfig implements Serializable {
}

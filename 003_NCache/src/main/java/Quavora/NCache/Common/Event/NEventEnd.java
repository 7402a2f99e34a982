package Quavora.NCache.Common.Event;

/**
 * Registered with a listener; marks the end of its handling.
 */
public interface NEventEnd {
}

/*
 * Severity of an event; EventLogger maps each value to a logging level.
 */
package Quavora.NCache.Common.Enum;

public enum EventType {

    INFORMATION,
    WARNING,
    ERROR
}

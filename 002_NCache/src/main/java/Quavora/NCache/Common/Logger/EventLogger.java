/*
 * Writes events to a java.util.logging logger named after the source.
 */
package Quavora.NCache.Common.Logger;

import Quavora.NCache.Common.Enum.EventType;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The services' event log, written through java.util.logging.
 */
public class EventLogger {

    public static void LogEvent(String message, EventType type) {
        // The short form uses source JvCache, category 0 and event id 0.
        LogEvent("JvCache", message, type, (short) 0, 0);
    }

    public static void LogEvent(String source, String message, EventType type, short category, int eventId) {
        // ERROR maps to SEVERE, WARNING to WARNING and anything else to INFO; the event id follows
        // the message in parentheses.
        Logger.getLogger(source).log(type == EventType.ERROR ? Level.SEVERE : type == EventType.WARNING ? Level.WARNING : Level.INFO,
                "{0} ({1})", new Object[]{message, eventId});
    }
}

package Quavora.NCache.Common.Event;

import java.net.SocketException;

/**
 * A listener of an NEvent; it receives the event's arguments.
 */
public interface NEventStart {

    Object hanleEvent(Object... obj) throws SocketException, Exception;
}

package Quavora.NCache.Common.Event;

import Quavora.NCache.Common.Logger.ILogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A named event with listeners. A listener's failure is logged and does not stop the others.
 */
public class NEvent {

    private final String _name;
    private final ILogger _ncacheLog;
    private final LinkedHashMap<NEventStart, NEventEnd> _listeners = new LinkedHashMap<>();

    public NEvent(String name, ILogger ncacheLog) {
        _name = name;
        _ncacheLog = ncacheLog;
    }

    public synchronized void addNEventListners(NEventStart start, NEventEnd end) {
        _listeners.put(start, end);
    }

    public synchronized void removeNEventListners(NEventStart start) {
        _listeners.remove(start);
    }

    public synchronized HashMap<NEventStart, NEventEnd> getInvocationList() {
        return new HashMap<>(_listeners);
    }

    /**
     * Calls the listeners on this thread when synchronous is true, else on a new thread. Returns
     * the last listener's result when synchronous.
     */
    public Object fireEvents(boolean synchronous, final Object... args) {
        final List<NEventStart> listeners;
        synchronized (this) {
            listeners = new ArrayList<>(_listeners.keySet());
        }
        Object[] result = new Object[1];
        Runnable call = () -> {
            for (NEventStart listener : listeners) {
                try {
                    result[0] = listener.hanleEvent(args);
                } catch (Exception e) {
                    if (_ncacheLog != null) {
                        _ncacheLog.Error(_name, e.toString());
                    }
                }
            }
        };
        if (synchronous) {
            call.run();
        } else {
            new Thread(call, _name).start();
        }
        return result[0];
    }
}

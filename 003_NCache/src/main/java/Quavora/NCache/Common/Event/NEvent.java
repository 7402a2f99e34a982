package Quavora.NCache.Common.Event;

import Quavora.NCache.Common.Logger.ILogger;

import java.util.ArrayList;
import java.util.List;

/**
 * A named event with listeners. A listener's failure is logged and does not stop the others.
 */
public class NEvent {

    private final String _name;
    private final ILogger _ncacheLog;
    private final List<NEventStart> _listeners = new ArrayList<>();

    public NEvent(String name, ILogger ncacheLog) {
        _name = name;
        _ncacheLog = ncacheLog;
    }

    public synchronized void addNEventListners(NEventStart start, NEventEnd end) {
        _listeners.add(start);
    }

    public synchronized void removeNEventListners(NEventStart start) {
        _listeners.remove(start);
    }

    /**
     * Calls the listeners on this thread when synchronous is true, else on a new thread.
     */
    public void fireEvents(boolean synchronous, final Object... args) {
        final List<NEventStart> listeners;
        synchronized (this) {
            listeners = new ArrayList<>(_listeners);
        }
        Runnable call = () -> {
            for (NEventStart listener : listeners) {
                try {
                    listener.hanleEvent(args);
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
    }
}

package Quavora.NCache.Caching.Bridge;

import Quavora.NCache.Common.IDisposable;
import Quavora.NCache.Common.Logger.ILogger;
import Quavora.NCache.Common.Stats.HPTime;
import Quavora.NCache.Common.Threading.TimeScheduler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Remembers, per key, the time of the last operation a bridge took, so that an operation older
 * than one already taken is refused: the last writer wins. Entries older than a minute go.
 */
public class BridgeOperationsHistoryMgr implements IDisposable {

    private static final long KEEP_MILLIS = 60000;

    private final ILogger _ncacheLog;
    private final TimeScheduler _scheduler;
    private final HashMap<Object, HPTime> _history = new HashMap<>();

    public BridgeOperationsHistoryMgr(ILogger ncacheLog, TimeScheduler scheduler) {
        _ncacheLog = ncacheLog;
        _scheduler = scheduler;
    }

    public void Start() {
        _scheduler.AddTask(this::Expire, KEEP_MILLIS);
    }

    /**
     * Logs the operation and tells whether it is to be taken: false when a newer one was.
     */
    public synchronized boolean AddToLogSuccessful(Object key, HPTime timeStamp) {
        if (timeStamp == null) {
            return true;
        }
        HPTime last = _history.get(key);
        if (last != null && last.compareTo(timeStamp) > 0) {
            return false;
        }
        _history.put(key, timeStamp);
        return true;
    }

    private synchronized void Expire() {
        double oldest = new HPTime().getCurrentTime().getBaseTime() - KEEP_MILLIS;
        for (Iterator<Map.Entry<Object, HPTime>> entries = _history.entrySet().iterator(); entries.hasNext(); ) {
            if (entries.next().getValue().getBaseTime() < oldest) {
                entries.remove();
            }
        }
    }

    public void Stop() {
        _scheduler.Stop();
    }

    @Override
    public synchronized void dispose() {
        _history.clear();
    }
}

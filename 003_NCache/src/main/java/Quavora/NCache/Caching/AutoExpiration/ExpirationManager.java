/*
 * Runs a daemon thread that sleeps for the clean interval and then makes one pass. Each pass polls
 * the database sync manager, then the notification-based dependency manager, then walks the cache
 * and removes entries whose hint reports expiry. The database checks come first, so hints they
 * mark expired are removed in the same pass. Start and Stop are synchronized; Stop interrupts the
 * thread, which ends at its next sleep or interrupt check. An error in one pass is logged and the
 * loop goes on.
 */
package Quavora.NCache.Caching.AutoExpiration;

import Quavora.NCache.Caching.CacheEntry;
import Quavora.NCache.Caching.CacheRuntimeContext;
import Quavora.NCache.Caching.ItemRemoveReason;

import java.util.Iterator;
import java.util.Map;

/**
 * Every clean interval: lets the database managers look for changes, then removes the items
 * whose expiration hints have expired.
 */
public class ExpirationManager implements Runnable {

    private final CacheRuntimeContext _context;
    private final long _cleanInterval;
    private final CacheDbSyncManager _cacheDbSyncManager = new CacheDbSyncManager();
    private final NotificationBasedDependencyManager _notifBasedDepManager;
    private Thread _thread;

    public ExpirationManager(CacheRuntimeContext context, long cleanIntervalMillis) {
        _context = context;
        _cleanInterval = cleanIntervalMillis;
        _notifBasedDepManager = new NotificationBasedDependencyManager(context);
    }

    public CacheDbSyncManager getCacheDbSyncManager() {
        return _cacheDbSyncManager;
    }

    public NotificationBasedDependencyManager getNotifBasedDepManager() {
        return _notifBasedDepManager;
    }

    public synchronized void Start() {
        _thread = new Thread(this, "ExpirationManager." + _context.getCacheImpl().getName());
        _thread.setDaemon(true);
        _thread.start();
    }

    public synchronized void Stop() {
        if (_thread != null) {
            _thread.interrupt();
            _thread = null;
        }
    }

    @Override
    public void run() {
        // The first pass runs only after one full interval, not at start.
        while (!Thread.currentThread().isInterrupted()) {
            try {
                Thread.sleep(_cleanInterval);
                Expire();
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                _context.getNCacheLog().Error("ExpirationManager", e.toString());
            }
        }
    }

    public void Expire() throws Exception {
        _cacheDbSyncManager.Synchronize();
        _notifBasedDepManager.Synchronize();
        for (Iterator it = _context.getCacheImpl().GetEnumerator(); it.hasNext(); ) {
            Map.Entry pair = (Map.Entry) it.next();
            ExpirationHint hint = ((CacheEntry) pair.getValue()).getExpirationHint();
            // Entries without a hint never expire here; expired entries are removed with reason
            // Expired.
            if (hint != null && hint.DetermineExpiration(_context)) {
                _context.getCacheImpl().Remove(pair.getKey(), ItemRemoveReason.Expired, null);
            }
        }
    }
}

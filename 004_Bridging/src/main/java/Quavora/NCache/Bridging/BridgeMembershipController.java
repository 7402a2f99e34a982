/*
 * Tracks which source caches are connected and how many times each client connected them, and
 * treats the oldest surviving cache as coordinator. AddCache counts clients per cache and appends
 * new cache IDs to an ordered list, firing events. RemoveCache decrements those counts. Once a
 * cache has no clients, it waits with the lock released, so the cache can be re-added, before
 * dropping it. All methods share one monitor, and GetBridgeCoordinator waits until pending
 * removals are decided.
 */
package Quavora.NCache.Bridging;

import Quavora.NCache.Common.Event.NEvent;
import Quavora.NCache.Common.Event.NEventEnd;
import Quavora.NCache.Common.Event.NEventStart;
import Quavora.NCache.Common.IDisposable;
import Quavora.NCache.Common.Logger.ILogger;

import java.util.ArrayList;
import java.util.HashMap;

public class BridgeMembershipController implements IDisposable {

    /**
     * Cache IDs in connection order; index 0 is the coordinator, so dropping it promotes the next
     * oldest.
     */
    private ArrayList _bridgeCaches;
    /**
     * Cache ID to its SrcCacheInfo; AddCache and RemoveCache add and drop keys together with the
     * list.
     */
    private HashMap _bridgeSrcCacheInfo;
    private String _bridgeCoordinator = "";
    /**
     * Declared before _removeSyncObject, whose initializer copies this reference; initializers run
     * in textual order, so both name the same monitor.
     */
    private Object _addSyncObject = new Object();
    // One lock guards the list and the maps for adds, removals and coordinator lookups.
    private Object _removeSyncObject = _addSyncObject;
    private ILogger _ncacheLog;
    private ILogger getNCacheLog() {
        return _ncacheLog;
    }
    /**
     * Milliseconds RemoveCache waits, with the lock released, before dropping a cache that has no
     * clients left.
     */
    private int _tryReconnectToBridgeInterval = 5000;
    /**
     * Removals in their reconnect wait; coordinator lookups wait until these are decided.
     */
    private int _removalsWaiting;

    /**
     * Fired only by RemoveCache when the dropped cache was the coordinator, with the new
     * coordinator ID, the list and the map.
     */
    private NEvent _coodinatorChangedEvent;
    /**
     * Fired on every successful AddCache, for a new cache or a repeat client, with the list and
     * the map.
     */
    private NEvent _srcCacheConnectedEvent;
    /**
     * Fired only when AddCache sees a cache ID for the first time.
     */
    private NEvent _newSrcCacheConnectedEvent;

    /**
     * Returns the live list, not a copy; the lock guarding it is private, so outside readers
     * cannot synchronize with changes.
     */
    public final ArrayList getBridgeCaches() {
        return _bridgeCaches;
    }

    public final void setBridgeCaches(ArrayList value) {
        _bridgeCaches = value;
    }

    public final HashMap getBridgeSrcCacheInfo() {
        return _bridgeSrcCacheInfo;
    }

    public final void setBridgeSrcCacheInfo(HashMap value) {
        _bridgeSrcCacheInfo = value;
    }
    /**
     * Returns an empty string when no cache is connected. A lookup made while a removal waits for
     * its cache to reconnect answers as after that wait.
     */
    public final String GetBridgeCoordinator() {
        String coordinatorCacheID = "";
        synchronized (_removeSyncObject) {
            try {
                // Loops because notifyAll from one removal wakes lookups while other removals may
                // still be waiting.
                while (_removalsWaiting > 0) {
                    _removeSyncObject.wait();
                }
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, restores the flag, and answers from the list
                // as it stands, even with removals pending.
                Thread.currentThread().interrupt();
            }
            if (_bridgeCaches != null && _bridgeCaches.size() > 0) {
                coordinatorCacheID = getBridgeCaches().get(0).toString();
            }
        }
        return coordinatorCacheID;
    }

    public void addCoodinatorChangedListner(NEventStart eventStart, NEventEnd eventEnd) {
        _coodinatorChangedEvent.addNEventListners(eventStart, eventEnd);

    }

    public void removeCoodinatorChangedListner(NEventStart eventStart) {
        _coodinatorChangedEvent.removeNEventListners(eventStart);

    }

    public void addSrcCacheConnectedListner(NEventStart eventStart, NEventEnd eventEnd) {
        _srcCacheConnectedEvent.addNEventListners(eventStart, eventEnd);

    }

    public void removeSrcCacheConnectedListner(NEventStart eventStart) {
        _srcCacheConnectedEvent.removeNEventListners(eventStart);

    }

    public void addNewSrcCacheConnectedListner(NEventStart eventStart, NEventEnd eventEnd) {
        _newSrcCacheConnectedEvent.addNEventListners(eventStart, eventEnd);

    }

    public void removeNewSrcCacheConnectedListner(NEventStart eventStart) {
        _newSrcCacheConnectedEvent.removeNEventListners(eventStart);

    }

    public BridgeMembershipController(ILogger NCacheLog) {
        _bridgeCaches = new ArrayList();
        _bridgeSrcCacheInfo = new HashMap();
        _ncacheLog = NCacheLog;
        _coodinatorChangedEvent = new NEvent("BridgeMembershipController.CoodinatorChanged", _ncacheLog);
        _srcCacheConnectedEvent = new NEvent("BridgeMembershipController.SrcCacheConnected", _ncacheLog);
        _newSrcCacheConnectedEvent = new NEvent("BridgeMembershipController.NewSrcCacheConnected", _ncacheLog);
    }

    public final void AddCache(String srcCacheUniqueID, String clientID) {
        try {
            synchronized (_addSyncObject) {
                if (_bridgeCaches.contains(srcCacheUniqueID)) {
                    // A listed ID with no map entry yields null here: the client is not counted,
                    // yet the connected event below still fires.
                    SrcCacheInfo srcCacheInfo = (SrcCacheInfo) ((_bridgeSrcCacheInfo.get(srcCacheUniqueID) instanceof SrcCacheInfo) ? _bridgeSrcCacheInfo.get(srcCacheUniqueID) : null);
                    if (srcCacheInfo != null) {
                        // A client's first connection starts at 1 and each repeat adds one, so two
                        // AddCache calls for client c1 leave c1 mapped to 2.
                        if (!srcCacheInfo.getClientLst().containsKey(clientID)) {
                            srcCacheInfo.getClientLst().put(clientID, 1);
                        } else {
                            int refCount = (int) srcCacheInfo.getClientLst().get(clientID);
                            refCount++;
                            srcCacheInfo.getClientLst().put(clientID, refCount);
                        }
                        _bridgeSrcCacheInfo.put(srcCacheUniqueID, srcCacheInfo);
                        srcCacheInfo = null;
                    }
                } else {
                    SrcCacheInfo srcCacheInfo = new SrcCacheInfo(srcCacheUniqueID);
                    srcCacheInfo.getClientLst().put(clientID, 1);
                    // Appending keeps the current coordinator at index 0; a newly seen cache
                    // becomes coordinator only when the list was empty.
                    _bridgeCaches.add(srcCacheUniqueID);
                    _bridgeSrcCacheInfo.put(srcCacheUniqueID, srcCacheInfo);

                    if (_newSrcCacheConnectedEvent != null) {
                        // Listeners run inside the lock and receive the live list and map, not
                        // snapshots.
                        _newSrcCacheConnectedEvent.fireEvents(true, new Object[]{_bridgeCaches, _bridgeSrcCacheInfo});
                    }
                }
                if (_srcCacheConnectedEvent != null)
                {
                    _srcCacheConnectedEvent.fireEvents(true, new Object[]{_bridgeCaches, _bridgeSrcCacheInfo});

                }

            }
        } catch (Exception e) {

            // Failures are only logged, so the caller cannot tell that a client went uncounted.
            getNCacheLog().Error("ActiveCacheManager.AddCache", e.toString());
        }
    }

    /**
     * Example: client c1 added twice to cache A leaves c1 at 2. One removal leaves 1 and keeps A.
     * A second removal empties A's clients and starts the wait. Unless a client is added back
     * meanwhile, A then leaves the list, and with [A, B] the coordinator-changed event reports B.
     */
    public final void RemoveCache(String srcCacheUniqueID, String ClientID) {
        try {
            synchronized (_removeSyncObject) {

                boolean isCoordinatorCache = false;
                SrcCacheInfo srcCacheInfo = (SrcCacheInfo) ((_bridgeSrcCacheInfo.get(srcCacheUniqueID) instanceof SrcCacheInfo) ? _bridgeSrcCacheInfo.get(srcCacheUniqueID) : null);
                if (srcCacheInfo != null) {
                    // A ClientID not counted for this cache gives null, and unboxing throws
                    // NullPointerException, which the outer catch logs with no state changed.
                    int refCount = (Integer) srcCacheInfo.getClientLst().get(ClientID);
                    if (--refCount == 0) {
                        srcCacheInfo.getClientLst().remove(ClientID);
                    } else {
                        srcCacheInfo.getClientLst().put(ClientID, refCount);
                    }
                    if (srcCacheInfo.getClientLst().size() > 0) {
                        _bridgeSrcCacheInfo.put(srcCacheUniqueID, srcCacheInfo);
                    } else {
                        // give the source cache a chance to reconnect before dropping it
                        _removalsWaiting++;
                        // A fixed deadline keeps the total wait at the full interval however often
                        // the thread wakes.
                        long waitEnd = System.currentTimeMillis() + _tryReconnectToBridgeInterval;
                        try {
                            // wait releases the monitor, letting AddCache and other removals run
                            // meanwhile; a notifyAll or early wake only recomputes the time left.
                            for (long left = _tryReconnectToBridgeInterval; left > 0; left = waitEnd - System.currentTimeMillis()) {
                                _removeSyncObject.wait(left);
                            }
                        } catch (InterruptedException e) {
                            // An interrupt cuts the wait short and the removal is decided at once,
                            // with the flag restored.
                            Thread.currentThread().interrupt();
                        }
                        _removalsWaiting--;
                        // Wakes lookups blocked in GetBridgeCoordinator; other waiting removals
                        // just resume their own deadlines.
                        _removeSyncObject.notifyAll();

                        // Re-read after the wait. Clients added back in the meantime keep the
                        // cache registered; another removal may have dropped it or the coordinator.
                        srcCacheInfo = (SrcCacheInfo) ((_bridgeSrcCacheInfo.get(srcCacheUniqueID) instanceof SrcCacheInfo) ? _bridgeSrcCacheInfo.get(srcCacheUniqueID) : null);
                        if (srcCacheInfo != null && srcCacheInfo.getClientLst().size() < 1) {
                            // Checked before removal, because removing index 0 shifts the next
                            // cache into the coordinator slot.
                            isCoordinatorCache = IsBridgeCoordinator(srcCacheUniqueID);
                            _bridgeSrcCacheInfo.remove(srcCacheUniqueID);
                            // A String argument selects ArrayList.remove(Object), so the ID is
                            // removed by value, not by index.
                            _bridgeCaches.remove(srcCacheUniqueID);

                            if (_coodinatorChangedEvent != null && isCoordinatorCache) {
                                // GetBridgeCoordinator re-enters the held monitor; if other
                                // removals are still waiting it blocks until they finish, so the
                                // reported coordinator reflects them too.
                                _coodinatorChangedEvent.fireEvents(true, new Object[]{GetBridgeCoordinator(), _bridgeCaches, _bridgeSrcCacheInfo});
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            getNCacheLog().Error("ActiveCacheManager.RemoveCache", e.toString());
        }
    }

    /**
     * Not synchronized itself; RemoveCache calls it under the lock. An empty list or a null ID
     * gives false.
     */
    public final boolean IsBridgeCoordinator(String srcCacheUniqueID) {
        if (_bridgeCaches.size() > 0) {
            if (_bridgeCaches.get(0).toString().equals(srcCacheUniqueID)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void dispose() {
        _addSyncObject = null;
        _bridgeCaches = null;
        _bridgeCoordinator = null;
        _bridgeSrcCacheInfo = null;
        _removeSyncObject = null;
        _coodinatorChangedEvent = null;
        _srcCacheConnectedEvent = null;
    }
}

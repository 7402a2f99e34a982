/*
 * Queues cache operations for a bridge and sends them in batches from a daemon thread, using a
 * client manager for every call to the bridge. Initialize must run before Start, because Run,
 * StartClientManager and the callbacks all use the client manager and the clock that Initialize
 * creates. Operations enter through EnqueueOperation, which accepts them only while the status
 * latch holds INITIALIZED or FUNCTIONAL. They leave through Dequeue, which also needs
 * _isStartReplication and _isClearOperationSentToBridge to be true. Run connects and synchronizes
 * time, gathers a batch until a size or time limit is reached, and passes it to DoBridgeOperation,
 * which retries. The nested StateTransferManager runs on its own thread and sends the cache's
 * current entries; the client manager's callbacks flip latch bits, rebuild that transfer, clear
 * the queue, or wake Run through _wait_mutex.
 */
package Quavora.NCache.BridgeClient;

import Quavora.NCache.Caching.CacheEntry;
import Quavora.NCache.Caching.OperationContext;
import Quavora.NCache.Caching.OperationContextFieldName;
import Quavora.NCache.Caching.OperationContextOperationType;
import Quavora.NCache.Caching.Statistics.PerfStatsCollector;
import Quavora.NCache.Caching.Topologies.CacheBase;
import Quavora.NCache.Caching.Topologies.Clustered.ClusterCacheBase;
import Quavora.NCache.Caching.Topologies.Clustered.OptimizedQueue;
import Quavora.NCache.Common.DataStructures.BridgeOpCodes;
import Quavora.NCache.Common.DataStructures.BridgeOperation;
import Quavora.NCache.Common.DataStructures.IOptimizedQueueOperation;
import Quavora.NCache.Common.DataStructures.StateTransferInfo;
import Quavora.NCache.Common.Event.NEvent;
import Quavora.NCache.Common.Event.NEventStart;
import Quavora.NCache.Common.Logger.ILogger;
import Quavora.NCache.Common.Stats.HPTime;
import Quavora.NCache.Common.Threading.Latch;
import Quavora.NCache.Common.Threading.Monitor;
import Quavora.NCache.Common.Util.ReaderWriterLock;

import com.quavora.jvcache.runtime.exceptions.ConfigurationException;
import com.quavora.jvcache.runtime.exceptions.GeneralFailureException;
import com.quavora.jvcache.runtime.util.TimeSpan;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import tangible.DotNetToJavaStringHelper;
import tangible.RefObject;

/**
 * This class is responsible for all replication tasks to a bridge.
 * It initiate a client connection towords a bridge server.
 */
public final class BridgeReplicator {
    /**
     * Each status is its own bit, so the latch can hold several at once. UNINITIALIZED is the
     * starting state, StartClientManager adds INITIALIZED and FUNCTIONAL, and the queue-full and
     * functional callbacks swap FUNCTIONAL and NONFUNCTIONAL.
     */
    private static final byte UNINITIALIZED = 0x01;
    private static final byte INITIALIZED = 0x02;
    private static final byte FUNCTIONAL = 0x04;
    private static final byte NONFUNCTIONAL = 0x08;
    /**
     * Created once by the first Initialize call; every request to the bridge in this class goes
     * through it.
     */
    private BridgeClientManager _clientMgr;

    /**
     * Represents the class which is responsible for managment of sending current items to
     * bridge when a cache node join the cluster or sender starts.
     */
    private static class StateTransferManager {
        /**
         * Keys still waiting to be sent. They are filled from the cache or from the bridge's list,
         * taken from index 0 by Run, and emptied by Clear when a Clear operation is enqueued.
         */
        private ArrayList _keys = new ArrayList();
        private BridgeReplicator _replicator;
        private CacheBase _cache;
        /**
         * Start creates a thread only while this field is null.
         */
        private java.lang.Thread _thread;
        private ILogger _ncacheLog;

        private ILogger getNCacheLog() {
            return _ncacheLog;
        }

        private String _cacheNameForLogging;
        /**
         * Limit on the summed entry sizes in one bulk send. For example, with entries of 100000
         * each, the fifth entry brings size to 500000 and a batch of five is sent.
         */
        private int _bulkTransferSizeThreshhold = 500000;

        private Object _sync_mutex = new Object();

        public StateTransferManager(BridgeReplicator replicator, CacheBase srcCache, ILogger NCacheLog) {
            this._replicator = replicator;
            this._cache = srcCache;
            _ncacheLog = NCacheLog;
        }

        /**
         * Run works on a daemon thread, so this thread does not keep the JVM alive on its own.
         */
        public final void Start() {
            if (_thread == null) {
                _thread = new java.lang.Thread(new Runnable() {
                    public void run() {
                        Run();
                    }
                });
                _thread.setName("BridgeReplicator.StateTransfer");
                _thread.setDaemon(true);
                _thread.start();
            }
        }

        /**
         * Flushes the log and then halts the thread at whatever point it has reached. Any
         * exception from halting it is ignored.
         */
        public final void Stop() {
            if (_thread != null && _thread.isAlive()) {
                try {
                    getNCacheLog().Flush();
                    _thread.stop();
                } catch (Exception ex) {
                }
            }
        }

        /**
         * Called when a Clear operation is enqueued, so that keys listed before the clear are not
         * sent after it.
         */
        public final void Clear() {
            synchronized (_keys) {
                _keys.clear();
            }
        }

        public final void Restart() {
            Stop();
            Start();
        }

        /**
         * Drains _keys one key at a time. Each key's current entry is read from the cache, stamped
         * with the synchronized clock and added to a batch, which is sent once its size reaches
         * the threshold. Anything left over is sent after the loop, and then the end of the
         * transfer is signalled. If InitiateStateTransfer returns false, nothing is sent or
         * signalled.
         */
        private void Run() {
            HashMap transferableItems = new HashMap();
            int size = 0;
            int itemsCount = 0;

            try {

                if (InitiateStateTransfer()) {
                    // This counts the keys listed at the start, including keys whose entries are
                    // gone by the time they are read, so the logged number can be higher than the
                    // number of entries sent.
                    itemsCount = _keys.size();

                    for (; ; ) {
                        try {
                            if (_keys.size() <= 0) {
                                break;
                            }

                            // The key is removed before its entry is fetched, so a key that fails
                            // below is not tried again.
                            Object key = _keys.get(0);
                            synchronized (_keys) {
                                _keys.remove(0);
                            }
                            if (key != null) {
                                // Returns null when the key was removed from the cache after it
                                // was listed, and such keys are skipped.
                                CacheEntry entry = (CacheEntry) _cache.Get(key, new OperationContext(OperationContextFieldName.OperationType, OperationContextOperationType.CacheOperation));
                                if (entry != null) {
                                    // The stamp comes from the clock that
                                    // SynchronizeTimeWithBridge aligned with the bridge's time.
                                    entry.setBridgeOpTimeStamp(_replicator._synchronizedHPClock.GetCurrentTime());
                                    transferableItems.put(key, entry);
                                    size += entry.getSize();
                                }
                            }
                            if (size >= _bulkTransferSizeThreshhold) {

                                // The counter is reset before sending. If SendDataToBridge throws,
                                // the same map, which is not cleared, is sent again together with
                                // newer entries once the threshold is reached again.
                                size = 0;
                                SendDataToBridge(transferableItems);
                                transferableItems.clear();
                                // Pauses _syncDelayInterval (3000 ms) between bulk sends. An
                                // interrupt here leaves the loop, but the remaining items are
                                // still sent and the end is still signalled after the loop.
                                Thread.sleep(_replicator._syncDelayInterval);
                            }
                        } catch (java.lang.InterruptedException exception) {
                            break;
                        } catch (Exception ex) {
                            // Other errors are logged for this key only, and the loop goes on with
                            // the next key.
                            getNCacheLog().Error("StateTransferManager.Run", ex.toString());
                        }
                    }
                    if (transferableItems.size() > 0) {
                        SendDataToBridge(transferableItems);
                    }
                    SignalEndOfStateTransfer();
                }
            } catch (Exception e) {
                // An error thrown by InitiateStateTransfer or by the final send ends the task, and
                // the end of the transfer is then not signalled.
                getNCacheLog().Error("StateTransferManager.Run", "Exiting the task. Error: " + e.toString());
            }

            if (getNCacheLog().getIsInfoEnabled()) {
                getNCacheLog().Info("BridgeStateTransfer.Run", "State transfer ended. items sent to bridge :" + itemsCount);
            }
        }

        /**
         * SignalEndOfSateTransfer makes up to four attempts on its own. Anything it throws is only
         * logged here.
         */
        private void SignalEndOfStateTransfer() {
            try {
                _replicator.SignalEndOfSateTransfer();
            } catch (Exception ex) {
                getNCacheLog().Error("StateTransferManager.SignalEndOfStateTransfer", ex.toString());
            }
        }

        /**
         * Turns each key and entry pair into an Update operation flagged as state transfer, with
         * the entry's size and bridge timestamp. Keys must be Strings because of the cast. The
         * clear flag is false, so a successful send never asks the cluster to continue
         * replication.
         */
        private void SendDataToBridge(HashMap items) throws GeneralFailureException, Exception {
            if (items != null && items.size() > 0) {
                // The array is sized to the map. Values in Run are always CacheEntry objects, so
                // every slot is filled.
                BridgeOperation operations[] = new BridgeOperation[items.size()];

                Iterator ide = items.entrySet().iterator();
                int index = 0;

                while (ide.hasNext()) {
                    Map.Entry keyVal = (Map.Entry) ide.next();

                    CacheEntry entry = (CacheEntry) ((keyVal.getValue() instanceof CacheEntry) ? keyVal.getValue() : null);
                    if (entry != null) {
                        BridgeOperation operation = new BridgeOperation(BridgeOpCodes.Update, (String) keyVal.getKey(), entry, entry.getSize(), entry.getBridgeOpTimeStamp());
                        operation.setIsStateTransferOperation(true);
                        operations[index] = operation;
                        index++;
                    }
                }
                if (getNCacheLog().getIsErrorEnabled()) {
                    getNCacheLog().Error("BridgeStateTransfer.SendDataToBridge", "bulk operation size:" + operations.length);
                }
                //send to bridge

                _replicator.DoBridgeOperation(operations, false);
            }
        }

        /**
         * Empties the key list, then blocks until the replicator is connected and
         * time-synchronized or the bridge is functional. It then asks the bridge for the transfer
         * status and loads keys to match. Returns false when no transfer should run.
         */
        private boolean InitiateStateTransfer() {
            boolean stateTransferReequired = true;
            synchronized (_keys) {
                _keys.clear();
            }
            // Blocks until either bit is set. Before the first successful StartClientManager, only
            // UNINITIALIZED is set.
            _replicator._initializationStatusLatch.WaitForAny((byte) (INITIALIZED | FUNCTIONAL));

            if (getNCacheLog().getIsInfoEnabled()) {
                getNCacheLog().Info("BridgeStateTransfer.InitiateStateTransfer", "initiating negotiations with bridge");
            }
            StateTransferInfo info = GetStatusOfStateTransfer();

            if (info != null) {
                if (getNCacheLog().getIsInfoEnabled()) {
                    getNCacheLog().Info("BridgeStateTransfer.InitiateStateTransfer", "State transfer status: " + info.getStatus());
                }
                // Of the statuses, only NO_NEED_FOR_STATE_TRANSFER skips the transfer. Any status
                // not listed here still returns true, and the transfer then runs over whatever
                // keys are already listed.
                switch (info.getStatus()) {
                    // Lists every key currently in the cache and tells the bridge which keys will
                    // follow, before any entry is sent.
                    case NEEED_STATE_TRANSFER:
                        LoadKeysFromCache();
                        SendTransferableKeyListToBridge();
                        break;
                    // Takes the key list reported by the bridge instead of reading the cache.
                    case UNDER_STATE_TRANSFER:
                        UpdateStateTransferKeyList(info.getTransferableKeys());
                        break;
                    case NO_NEED_FOR_STATE_TRANSFER:
                        stateTransferReequired = false;
                        break;

                    default:
                        break;
                }
            } else {
                // The bridge did not answer: nothing is sent and the end is not signalled.
                stateTransferReequired = false;
            }

            if (getNCacheLog().getIsInfoEnabled()) {
                getNCacheLog().Info("BridgeStateTransfer.InitiateStateTransfer", "initiated successfully");
            }
            return stateTransferReequired;
        }

        /**
         * Null when there is no replicator or when every retry in GetStateTransferInfo failed.
         */
        private StateTransferInfo GetStatusOfStateTransfer() {
            StateTransferInfo info = null;
            if (_replicator != null) {
                info = _replicator.GetStateTransferInfo();
            }
            return info;
        }

        /**
         * Appends in the bridge's order, one locked add per key. A null list leaves _keys empty,
         * so Run sends nothing but still signals the end.
         */
        private void UpdateStateTransferKeyList(ArrayList keyList) {
            if (keyList != null) {
                if (getNCacheLog().getIsErrorEnabled()) {
                    getNCacheLog().Error("BridgeStateTransfer.UpdateStateTransferKeyList", "transferable key list count:" + keyList.size());

                }
                for (int i = 0; i < keyList.size(); i++) {
                    synchronized (_keys) {
                        _keys.add(keyList.get(i));
                    }
                }
            } else {
                if (getNCacheLog().getIsErrorEnabled()) {
                    getNCacheLog().Error("BridgeStateTransfer.UpdateStateTransferKeyList", "no transferable keys found");
                }
            }
        }

        /**
         * GetTransferableItemsKeyList returns null after its retries fail, and that null becomes a
         * logged "no transferable keys found".
         */
        private void LoadKeysFromBridge() {
            if (_replicator != null) {
                ArrayList keyList = _replicator.GetTransferableItemsKeyList();
                UpdateStateTransferKeyList(keyList);
            }
        }

        /**
         * Passes the _keys list itself.
         */
        private void SendTransferableKeyListToBridge() {
            if (_replicator != null) {
                _replicator.SendTransferableKeyList(_keys);
            }
        }

        /**
         * An enumeration error is thrown, so a partial key list is neither sent nor transferred.
         */
        private void LoadKeysFromCache() {
            // Adds each key the cache enumerator yields. With a null cache or a null enumerator,
            // the list stays empty.
            if (_cache != null) {
                try {
                    Iterator cacheEnumerator = _cache.GetEnumerator();
                    if (cacheEnumerator != null) {
                        while (cacheEnumerator.hasNext()) {
                            Map.Entry keyVal = (Map.Entry) cacheEnumerator.next();

                            try {
                                synchronized (_keys) {
                                    _keys.add(keyVal.getKey());
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                    if (getNCacheLog().getIsInfoEnabled()) {
                        getNCacheLog().Info("BridgeStateTransfer.LoadKeysFromCache", "transferable key list count: " + _keys.size());

                    }
                } catch (Exception ee) {
                    throw ee;
                }
            }
        }
    }

    /**
     * Pending operations, keyed. dispose sets this to null, which ends Run's outer loop at its
     * next check and makes the enqueue and dequeue methods do nothing.
     */
    private OptimizedQueue _queue;
    private String _bridgeId;
    /**
     * Summed getSize units that close a batch in Run. A Clear operation is given this value plus
     * one (501), so its batch closes at once.
     */
    private int _bulkOpSizeThreshhold = Integer.parseInt("500");
    /**
     * The retry loops run while retryCount is at most 3, which gives up to four attempts per
     * bridge call.
     */
    private int _bulkOpFailureRetryThreshhold = Integer.parseInt("3");
    /**
     * Serves both as the longest time Run collects one batch and as the pause between bulk sends
     * in StateTransferManager.
     */
    private int _syncDelayInterval = Integer.parseInt("3000"); //miliseconds
    private CacheBase _cache;
    private PerfStatsCollector _perfStatsCollector;
    //private fields
    private ILogger _ncacheLog;

    private ILogger getNCacheLog() {
        return _ncacheLog;
    }

    /**
     * Guards _queue. Every use here takes the writer lock, so enqueue, dequeue and clear run one
     * at a time.
     */
    private ReaderWriterLock _rwLock = new ReaderWriterLock();
    private java.lang.Thread _thread;
    /**
     * Run waits on this for new operations. EnqueueOperation and OnBridgeStopped pulse it.
     */
    private Object _wait_mutex = new Object();
    /**
     * TryEstablishConnection waits on this until OnConnectionEstablished pulses it.
     */
    private Object _connection_mutex = new Object();
    /**
     * Set only by StartClientManager, and true only when both the connection and the time sync
     * succeeded.
     */
    private boolean _isInitialized;
    /**
     * Used as the pause between connect attempts in Run and as the interval passed to
     * EstablishConnection.
     */
    private int _connectionRetryInterval = Integer.parseInt("5000");
    private StateTransferManager _stateTransferManager;
    /**
     * Suffix for generated queue keys. It is only incremented while the writer lock is held.
     */
    private long _uniqueKeyNumber;

    private Latch _initializationStatusLatch = new Latch(UNINITIALIZED);
    /**
     * Public and read directly by StateTransferManager to stamp the entries it sends.
     */
    public SynchronizedHPClock _synchronizedHPClock;
    private ITimeSynchronizer _timeSynchronizer;
    /**
     * Copied from the cache in Start and given to the client manager only when the manager's own
     * value is null or empty.
     */
    private String _cacheId = "";
    private String _bridgeSrcCacheId = "";

    /**
     * Replication starts disabled. Dequeue hands out nothing until OnReplicatorInitialized or
     * setIsStartReplication sets the flag to true.
     */
    public BridgeReplicator(ILogger NCacheLog, CacheBase cache) {
        _queue = new OptimizedQueue();

        _ncacheLog = NCacheLog;
        _cache = cache;
        _isStartReplication = false;
    }

    public final CacheBase getSourceCache() {
        return _cache;
    }

    public final void setSourceCache(CacheBase value) {
        _cache = value;
    }

    /**
     * returns the status whether that instance has been initialized or not.
     */
    public final boolean getIsInitialized() {
         // After OnBridgeStopped has run, this always returns true, because no code here sets
         // _wasBridgeStopped back to false.
         if(_wasBridgeStopped) return true;
        else return _isInitialized;
    }

    /**
     * Get the synchronized clock
     */
    public final SynchronizedHPClock getSynchronizedHPClock() {
        return _synchronizedHPClock;
    }

    private boolean _isStartReplication = false;

    public final boolean getIsStartReplication() {
        return _isStartReplication;
    }

    public final void setIsStartReplication(boolean value) {
        // Writes take _sync_mutex, the same lock used by the bridge callbacks that change this
        // flag.
        synchronized (_sync_mutex) {
            _isStartReplication = value;
        }
    }

    private boolean _wasBridgeStopped = false;
    private Object _sync_mutex = new Object();
    /**
     * Starts true. A clustered node that is not the coordinator sets it false when a Clear is
     * enqueued, which stops Dequeue until OnClearOperationEnqueuedCallback sets it back to true.
     */
    private boolean _isClearOperationSentToBridge = true;

    public final boolean getIsClearOperationSentToBridge() {
        return _isClearOperationSentToBridge;
    }

    public final void setIsClearOperationSentToBridge(boolean value) {
        synchronized (_sync_mutex) {
            _isClearOperationSentToBridge = value;
        }
    }

    /**
     * Only stored and returned. EnqueueOperation asks the cluster directly whether this node is
     * the coordinator.
     */
    private boolean _isCoordinator = false;

    public final void setIsCoordinator(boolean value) {
        _isCoordinator = value;
    }

    public final boolean getIsCoordinator() {
        return _isCoordinator;
    }
    //public methods

    /**
     * Intializes the replicator with bridge bridge configuration
     *
     * @param properties information about the bridge to connect to
     * @throws ConfigurationException
     */
    public final void Initialize(HashMap properties) throws Exception {
        // Stores the bridge id, creates the client manager on the first call, initializes it with
        // the properties, registers the replicator's callbacks on it, and starts the synchronized
        // clock. Errors are logged and rethrown to the caller.
        try {
            if (properties == null) {
                throw new ConfigurationException("Bridge configuration can not be null");
            }

            // A missing or non-String "id" leaves _bridgeId null.
            _bridgeId = (String) ((properties.get("id") instanceof String) ? properties.get("id") : null);


            if (_clientMgr == null) {
                // The event's first argument must be a Boolean, which becomes _isStartReplication
                // through OnReplicatorInitialized.
                NEvent initializedEvent = new NEvent("BridgeReplicatorInitializedCallback", _ncacheLog);
                initializedEvent.addNEventListners(new NEventStart() {
                    public Object hanleEvent(Object... obj) throws SocketException, Exception {
                        OnReplicatorInitialized((Boolean) obj[0]);
                        return null;
                    }
                }, null);
                this._clientMgr = new BridgeClientManager(getNCacheLog(), initializedEvent);
            }
            _clientMgr.Initialize(properties);
            _clientMgr.addBridgeFunctionalListner(new NEventStart() {
                public Object hanleEvent(Object... obj) throws SocketException, Exception {
                    OnBridgeBecomeFunctional();
                    return null;
                }
            }, null);
            _clientMgr.addQueueFullListner(new NEventStart() {
                public Object hanleEvent(Object... obj) throws SocketException, Exception {
                    OnQueueFull();
                    return null;
                }
            }, null);
            _clientMgr.addStartStateTransferListner(new NEventStart() {
                public Object hanleEvent(Object... obj) throws SocketException, Exception {
                    OnStartStateTransfer();
                    return null;
                }
            }, null);

            _clientMgr.addBridgeStoppedListner(new NEventStart() {
                public Object hanleEvent(Object... obj) throws SocketException, Exception {
                    OnBridgeStopped();
                    return null;
                }
            }, null);

            _clientMgr.addBridgeClearOperationEnqueuedListner(new NEventStart() {
                public Object hanleEvent(Object... obj) throws SocketException, Exception {
                    OnClearOperationEnqueuedCallback();
                    return null;
                }
            }, null);

            // The clock is created once, but Start is called on it on every Initialize.
            if (_synchronizedHPClock == null) {
                _synchronizedHPClock = new SynchronizedHPClock();
            }
            _synchronizedHPClock.Start();
        } catch (Exception e) {
            getNCacheLog().Error("BridgeReplicator.Initialize", e.toString());
            throw e;
        }
    }

    /**
     * Marks the bridge non-functional and halts any state transfer. INITIALIZED stays set, so
     * EnqueueOperation keeps accepting operations.
     */
    private void OnQueueFull() {
        _initializationStatusLatch.SetStatusBit(NONFUNCTIONAL, FUNCTIONAL);
        StopStateTransfer();
    }

    private void OnClearOperationEnqueuedCallback() {
        synchronized (_sync_mutex) {
            _isClearOperationSentToBridge = true;
        }
    }

    /**
     * The first request creates and starts a manager. Later requests discard the old one and start
     * a new one.
     */
    private void OnStartStateTransfer() {
        if (_stateTransferManager == null) {
            StartStateTransfer();
        } else {
            RestartStateTransfer();
        }
    }

    /**
     * Drops every queued operation, stops dequeuing, restarts the client manager, and records the
     * stop so getIsInitialized reports true. Errors are logged as critical info and not thrown.
     */
    private void OnBridgeStopped() {
        try {
            if (_queue != null) {
                Clear();
            }
            synchronized (_sync_mutex) {
                _isStartReplication = false;
            }

            _clientMgr.Restart();
            _wasBridgeStopped = true;
            synchronized (_wait_mutex) {
                // Wakes Run if it is waiting on an empty queue. Dequeue then returns null while
                // _isStartReplication is false.
                Monitor.pulse(_wait_mutex);
            }
        } catch (Exception ex) {
            getNCacheLog().CriticalInfo("BridgeReplicator.OnBridgeStopped", ex.toString());
        }
    }

    /**
     * Removes all the operations from the queue.
     */
    private void Clear() {
        // Takes the writer lock so the clear cannot overlap an enqueue or a dequeue.
        try {
            _rwLock.AcquireWriterLock();
            _queue.Clear();
        }

        finally {
            _rwLock.ReleaseWriterLock();
        }
    }

    private void OnBridgeBecomeFunctional() {
        // Restores FUNCTIONAL, which releases a state transfer waiting in InitiateStateTransfer,
        // and then rebuilds the transfer if one exists.
        _initializationStatusLatch.SetStatusBit(FUNCTIONAL, NONFUNCTIONAL);
        //start state transfer
        RestartStateTransfer();
    }

    /**
     * Initiate state transfer to the target
     */
    public final void StartStateTransfer() {
        // Does nothing while a manager exists, even one whose thread has been halted.
        // RestartStateTransfer sets the field to null first for that reason.
        if (_stateTransferManager == null) {
            _stateTransferManager = new StateTransferManager(this, _cache, getNCacheLog());
            _stateTransferManager.Start();
        }
    }

    /**
     * Restart the stopped state transfer.
     */
    private void RestartStateTransfer() {
        // Has no effect when no transfer was ever started.
        if (_stateTransferManager != null) {
            StopStateTransfer();
            _stateTransferManager = null;
            StartStateTransfer();
        }
    }

    /**
     * Stop the state transfer on the target
     */
    public final void StopStateTransfer() {
        if (_stateTransferManager != null) {
            _stateTransferManager.Stop();
        }
    }

    /**
     * Connects and intialises the client manager instance
     *
     * @return a boolean showing the status of operation (successfull:true, failed:false)
     */
    private boolean StartClientManager() {
        // Fills in the cache ids only if the manager lacks them, starts the manager, and then
        // synchronizes time. Any exception is logged and counts as failure, and Run then tries
        // again after _connectionRetryInterval.
        boolean started = false;
        boolean isTimeSyncWithBridge = false;
        try {
            if (_clientMgr != null) {
                if (DotNetToJavaStringHelper.isNullOrEmpty(_clientMgr.getSrcCacheUniqueID())) {
                    _clientMgr.setSrcCacheUniqueID(_bridgeSrcCacheId);
                }
                if (DotNetToJavaStringHelper.isNullOrEmpty(_clientMgr.getCacheID())) {
                    _clientMgr.setCacheID(_cacheId);
                }
                _clientMgr.Start();
                started = _clientMgr.getIsStarted();
                if (started) {
                    getNCacheLog().CriticalInfo("BridgeReplicator.StartClientManager", "connected to bridge successfully");
                }
            }

            
            if (_synchronizedHPClock != null && started) {
                isTimeSyncWithBridge = SynchronizeTimeWithBridge();
            }
            System.out.println("Time at bridge:" + _synchronizedHPClock.GetCurrentTime().toString());
        } catch (Exception ex) {
            getNCacheLog().Error("BridgeReplicator.StartClientManager", ex.toString());
        } finally {
        }
        // The replicator counts as initialized only when it is both connected and
        // time-synchronized with the bridge. Only then is UNINITIALIZED replaced by INITIALIZED
        // and FUNCTIONAL. That releases the wait in InitiateStateTransfer and lets
        // EnqueueOperation accept operations. A connection whose time sync failed counts as not
        // started, so Run connects and synchronizes again.
        _isInitialized = ((started) && isTimeSyncWithBridge);
        if (_isInitialized) {
            _initializationStatusLatch.SetStatusBit((byte) (INITIALIZED | FUNCTIONAL), UNINITIALIZED);
        }
        return _isInitialized;
    }

    /**
     * Reports only whether a thread object is held, not whether that thread is still alive.
     */
    public final boolean getIsRunning() {
        return _thread != null;
    }

    /**
     * Starts the replicator
     */
    public final void Start() {
        // The cast means Start needs a clustered cache when the cache is set.
        if (_cache != null) {
            _bridgeSrcCacheId = ((ClusterCacheBase) _cache).getBridgeSourceCacheId();
            _cacheId = _cache.getName();
        }

        // Any replicator thread that is still running is halted before a new one is started, so at
        // most one Run loop is kept in _thread.
        if (_thread != null && _thread.isAlive()) {
            try {
                getNCacheLog().Flush();
                _thread.stop();
                _thread = null;
            } catch (Exception ex) {
            }
        }
        _thread = new java.lang.Thread(new Runnable() {
            public void run() {
                Run();
            }
        });
        _thread.setName("BridgeReplicator");
        _thread.setDaemon(true);
        _thread.start();
    }

    /**
     * Stops the running replicator.
     */
    public final void Stop() {
        if (_thread != null && _thread.isAlive()) {
            try {
                getNCacheLog().Flush();
                _thread.stop();
                _thread = null;
            } catch (Exception ex) {
            }
        }


    }

    /**
     * After connection established with bridge, synchronize time with bridge.
     * Return value depends upon whethere the time is synchronized or not.
     *
     * @return
     */
    public final boolean SynchronizeTimeWithBridge() {
        // Builds a new synchronizer for each call, asks it for the bridge's time given the local
        // clock reading, and adjusts the clock to that time. Any exception yields false, and
        // StartClientManager then treats the connection as not initialized.
        boolean isSynchronized = false;

        try {

            _timeSynchronizer = new TimeSynchronizer();

            _timeSynchronizer.Iniatialize(_clientMgr);

            HPTime currentBridgeTime = _timeSynchronizer.GetServerTime(_synchronizedHPClock.GetCurrentTime());

            _synchronizedHPClock.SynchronizeTime(currentBridgeTime);
            
            currentBridgeTime = null;
            _timeSynchronizer = null;
            isSynchronized = true;

        } catch (Exception e) {
        }
        return isSynchronized;
    }

    /**
     * Runs until _queue becomes null or the thread is interrupted. The batch list and size are
     * cleared only after DoBridgeOperation succeeds, so when it throws, the same batch is kept and
     * newer operations are appended to it on the next pass.
     */
    private void Run() {
        int totalOperationSize = 0;
        ArrayList operationList = new ArrayList();
        Date startTime = new Date(0);
        TimeSpan timeDiff = new TimeSpan();
        long passedInterval = 0;
        long itemsReplicated = 0;


        try {
            while (_queue != null) {
                try {
                    if (!_clientMgr.getIsStarted() || !_isInitialized) {
                        // Until the client manager starts and the time is synchronized, the thread
                        // retries every _connectionRetryInterval (5000 ms) and collects nothing.
                        if (!StartClientManager()) {
                            Thread.sleep(_connectionRetryInterval);
                            continue;
                        }
                    }

                    // The time limit for each batch is counted from here.
                    startTime = new Date();
                    passedInterval = 0;

                    // A batch closes once its summed size exceeds 500 or 3000 ms have passed since
                    // startTime, or once the client manager is no longer started. A batch holding a
                    // Clear (size 501) therefore closes on the first check.
                    do {
                        // Null when the queue is empty or when replication is paused by either
                        // gating flag.
                        IOptimizedQueueOperation operation = Dequeue();
                        if (operation != null) {
                            totalOperationSize += operation.getSize();
                            operationList.add(operation);
                        } else {
                            if (operationList.isEmpty()) {
                                synchronized (_wait_mutex) {
                                    // The count is checked under the same mutex that
                                    // EnqueueOperation holds while pulsing, so an operation
                                    // enqueued before this check skips the wait, and one enqueued
                                    // after it wakes the wait.
                                    if (_queue.getCount() == 0) {
                                        Monitor.wait(_wait_mutex);
                                    }
                                }
                            } else {
                                // For example, after 1200 ms the thread waits at most 1800 ms more
                                // before the time limit closes the batch.
                                timeDiff = TimeSpan.Subtract(new Date(), startTime);
                                passedInterval = (long) (timeDiff.getTotalMiliSeconds());
                                int waitInterval = (int) (_syncDelayInterval - passedInterval);
                                if (waitInterval > 0) {
                                    synchronized (_wait_mutex) {
                                        Monitor.wait(_wait_mutex, waitInterval);
                                    }
                                }
                            }
                        }

                        timeDiff = TimeSpan.Subtract(new Date(), startTime);
                        passedInterval = (long) (timeDiff.getTotalMiliSeconds());

                    }
                    while (_clientMgr.getIsStarted() && !(totalOperationSize > _bulkOpSizeThreshhold || passedInterval >= _syncDelayInterval));

                    // For example, three operations of size 200 give 600, which is above 500, so
                    // the loop stops after the third and all three are sent together.
                    if (operationList.size() > 0) {
                        RefObject<Boolean> isClearOperationInArray = new RefObject<Boolean>(false);
                        itemsReplicated += operationList.size();
                        // The flag is set when the batch holds a Clear, and it makes a successful
                        // send call ContinueReplicationToBridge.
                        DoBridgeOperation(GetBridgeOperationArray(operationList, isClearOperationInArray), isClearOperationInArray.argvalue);
                        totalOperationSize = 0;
                        operationList.clear();
                    }
                } catch (InterruptedException ex) {
                    // Passed on to the outer handler so that an interrupt ends the thread instead
                    // of being logged and retried.
                    throw ex; //throw it up
                } catch (Exception ex) {
                    getNCacheLog().Error("BridgeReplicator.Run", ex.toString());
                }
            }
        } catch (InterruptedException ex) {
            if (getNCacheLog().getIsInfoEnabled()) {
                getNCacheLog().Info("BridgeReplicator.Run", "bridge replicator stopped");
            }
        } catch (Exception ex) {
            getNCacheLog().Error("BridgeReplicator.Run", "bridge replicator stopped. Error" + ex.toString());
        }

        getNCacheLog().Error("BridgeReplicator.Run", "exiting thread");
    }

    /**
     * Copies the list into an array and sets the flag if any element is a Clear operation. With an
     * empty or null list, it returns null and the flag stays false.
     */
    private BridgeOperation[] GetBridgeOperationArray(ArrayList opList, RefObject<Boolean> isClearInList) {
        BridgeOperation operations[] = null;
        isClearInList.argvalue = false;
        if (opList != null && opList.size() > 0) {
            operations = new BridgeOperation[opList.size()];
            for (int i = 0; i < opList.size(); i++) {
                operations[i] = (opList.get(i) instanceof BridgeOperation) ? (BridgeOperation) opList.get(i) : null;
                if (operations[i].getOpCode() == BridgeOpCodes.Clear) {
                    isClearInList.argvalue = true;
                }
            }
        }
        return operations;
    }

    /**
     * Try to establish the connection with the bridge.
     */
    public final void TryEstablishConnection() {
        // Asks the client manager for up to 5 attempts at _connectionRetryInterval, then blocks
        // until OnConnectionEstablished pulses _connection_mutex. The callback takes that same
        // lock before it pulses.
        if (_clientMgr != null) {
            synchronized (_connection_mutex) {
                ConnectionEstablishedCallback callback = new ConnectionEstablishedCallback() {
                    public void invoke() {
                        OnConnectionEstablished();
                    }
                };
                _clientMgr.EstablishConnection(5, _connectionRetryInterval, callback);
                try {
                    Monitor.wait(_connection_mutex);
                } catch (Exception ex) {
                    System.err.println(ex.getStackTrace());
                }
            }
        }
    }

    public final void OnConnectionEstablished() {
        synchronized (_connection_mutex) {
            Monitor.pulse(_connection_mutex);
        }
    }

    /**
     * The value comes from the client manager's initialized event and decides whether Dequeue
     * hands out operations.
     */
    public final void OnReplicatorInitialized(boolean startReplicationToBridge) {
        synchronized (_sync_mutex) {
            _isStartReplication = startReplicationToBridge;
        }
    }

    /**
     * Sends the whole array in one HybridBulk call and, after success, tells the cluster to
     * continue if a Clear was sent. A lost connection waits 1000 ms before the next attempt. Other
     * errors try to reconnect when the manager reports it is disconnected.
     */
    private void DoBridgeOperation(Object[] operations, boolean IsClearInArray) throws GeneralFailureException, ConnectionLostException {
        int retryCount = 0;
        while (retryCount <= _bulkOpFailureRetryThreshhold) {
            try {
                retryCount++;
                if (_clientMgr != null) {
                    _clientMgr.HybridBulk(operations);
                }
                ContinueReplicationToBridge(IsClearInArray);
                return;
            } catch (ConnectionLostException e) {
                getNCacheLog().Error("BridgeReplicator.DoBridgeOperation", "connection with bridge lost");
                try {
                    Thread.sleep(1000);
                } catch (Exception ec) {
                }
            } catch (Exception eos) {
                getNCacheLog().Error("BridgeReplicator.DoBridgeOperation", eos.toString());
                if (_clientMgr != null && !_clientMgr.getIsConnected()) {
                    TryEstablishConnection();
                }
            }
        }
        // When every attempt failed the caller keeps the batch and sends it again.
        throw new GeneralFailureException("The bridge did not take the operations");
    }

    /**
     * Same retry pattern as DoBridgeOperation. It returns null when there is no client manager or
     * when every attempt failed.
     */
    private StateTransferInfo GetStateTransferInfo() {
        int retryCount = 0;
        StateTransferInfo info = null;


        // After four failed attempts this returns null. InitiateStateTransfer then skips the
        // transfer.
        while (retryCount <= _bulkOpFailureRetryThreshhold) {
            try {
                retryCount++;
                if (_clientMgr != null) {
                    info = _clientMgr.GetStateTansferInfo();
                }
                return info;
            } catch (ConnectionLostException e) {
                getNCacheLog().Error("BridgeReplicator.GetStateTransferInfo", "connection with bridge lost");
                try {
                    Thread.sleep(1000);
                } catch (Exception ec) {
                }
            } catch (Exception eos) {
                getNCacheLog().Error("BridgeReplicator.GetStateTransferInfo", eos.toString());
                if (_clientMgr != null && !_clientMgr.getIsConnected()) {
                    TryEstablishConnection();
                }
            }
        }
        return info;
    }

    /**
     * After four failed attempts it returns without throwing, so the bridge may never learn that
     * the transfer ended.
     */
    private void SignalEndOfSateTransfer() {
        int retryCount = 0;
        while (retryCount <= _bulkOpFailureRetryThreshhold) {
            try {
                retryCount++;
                if (_clientMgr != null) {
                    _clientMgr.SignalEndOfStateTransfer();
                }
                return;
            } catch (ConnectionLostException e) {
                getNCacheLog().Error("BridgeReplicator.SignalEndOfSateTransfer", "connection with bridge lost");
                try {
                    Thread.sleep(1000);
                } catch (Exception ec) {
                }
            } catch (Exception eos) {
                getNCacheLog().Error("BridgeReplicator.SignalEndOfSateTransfer", eos.toString());
                if (_clientMgr != null && !_clientMgr.getIsConnected()) {
                    TryEstablishConnection();
                }
            }
        }
    }

    /**
     * Same retry pattern. After four failures the key list is not sent, and no error reaches
     * StateTransferManager.
     */
    private void SendTransferableKeyList(ArrayList keyList) {
        int retryCount = 0;

        while (retryCount <= _bulkOpFailureRetryThreshhold) {
            try {
                retryCount++;
                if (_clientMgr != null) {
                    _clientMgr.SendTansferableKeyList(keyList);
                }
                return;
            } catch (ConnectionLostException e) {
                getNCacheLog().Error("BridgeReplicator.SendTransferableKeyList", "connection with bridge lost");
                try {
                    Thread.sleep(1000);
                } catch (Exception ec) {
                }
            } catch (Exception eos) {
                getNCacheLog().Error("BridgeReplicator.SendTransferableKeyList", eos.toString());
                if (_clientMgr != null && !_clientMgr.getIsConnected()) {
                    TryEstablishConnection();
                }
            }
        }
    }

    /**
     * Returns the bridge's list, or null when there is no client manager or every attempt failed.
     */
    private ArrayList GetTransferableItemsKeyList() {
        int retryCount = 0;
        ArrayList keyList = null;

        while (retryCount <= _bulkOpFailureRetryThreshhold) {
            try {
                retryCount++;
                if (_clientMgr != null) {
                    keyList = _clientMgr.GetTansferableKeyList();
                }
                return keyList;
            } catch (ConnectionLostException e) {
                getNCacheLog().Error("BridgeReplicator.GetTransferableItemsKeyList", "connection with bridge lost");
                try {
                    Thread.sleep(1000);
                } catch (Exception ec) {
                }
            } catch (Exception eos) {
                getNCacheLog().Error("BridgeReplicator.GetTransferableItemsKeyList", eos.toString());
                if (_clientMgr != null && !_clientMgr.getIsConnected()) {
                    TryEstablishConnection();
                }
            }
        }
        return keyList;
    }

    /**
     * Enqueue operation in sequentially based on counter
     *
     * @param operations added the operation array into the main queue
     */
    public final void EnqueueOperation(BridgeOperation operations[]) {
        // A null array is ignored. Each element is queued through the single-operation overload
        // under its own key.
        if (_queue != null && operations != null) {
            try {
                _rwLock.AcquireWriterLock();

                for (int i = 0; i < operations.length; i++) {
                    EnqueueOperation(operations[i]);
                }
            } finally {
                _rwLock.ReleaseWriterLock();
            }
        }
    }

    /**
     * Enqueue operation in queue sequentially based on counter
     *
     * @param operation
     */
    public final void EnqueueOperation(BridgeOperation operation) {
        // The operation must not be null, because its key is read before any check.
        EnqueueOperation(operation, operation.getKey());
    }

    /**
     * Enqueue operation in queue based on given key.
     *
     * @param operation
     */
    public final void EnqueueOperation(BridgeOperation operation, Object key) {
        // Operations arriving before the first successful connect and sync are dropped without
        // notice.
        if (_queue != null && _initializationStatusLatch.IsAnyBitsSet((byte) (INITIALIZED | FUNCTIONAL))) {
            try {
                _rwLock.AcquireWriterLock();


                // A Clear gets a fixed key and the size 501 so that its batch closes at once. It
                // drops every queued operation and the pending state-transfer keys, and it halts
                // the transfer. On a clustered node that is not the coordinator, the Clear is not
                // queued and Dequeue is held until the clear callback arrives.
                if (operation != null && operation.getOpCode() == BridgeOpCodes.Clear) {
                    operation.setKey("$!Clear@NCache-1");
                    operation.setSize(_bulkOpSizeThreshhold + 1);
                    this._queue.Clear();

                    if (_stateTransferManager != null) {
                        _stateTransferManager.Clear();
                        _stateTransferManager.Stop();
                    }
                    if (_cache.getContext().getIsClusteredImpl()) {
                        if (!((ClusterCacheBase) _cache).getCluster().getIsCoordinator()) {
                            _isClearOperationSentToBridge = false;
                            return;
                        }
                    }
                }

                // A null key becomes a random UUID string followed by the counter value, so
                // generated keys do not repeat within this instance.
                if (key == null) {
                    key = (new StringBuilder()).append(UUID.randomUUID().toString()).append(_uniqueKeyNumber++).toString();
                }
                try {
                    _queue.Enqueue(key, operation);
                } catch (Exception ex) {
                    System.err.println(ex.getStackTrace());
                }

                // Wakes Run if it is waiting on an empty queue or for the batch time to run out.
                synchronized (_wait_mutex) {
                    Monitor.pulse(_wait_mutex);
                }


            } finally {
                _rwLock.ReleaseWriterLock();
            }
        }
    }

    /**
     * The dequeued operation is already removed from the queue, so a dequeued item that is not a
     * BridgeOperation is dropped and null is returned.
     */
    private IOptimizedQueueOperation Dequeue() {
        IOptimizedQueueOperation operation = null;
        if (_queue != null && _queue.getCount() > 0 && _isStartReplication && _isClearOperationSentToBridge) {
            try {
                _rwLock.AcquireWriterLock();
                IOptimizedQueueOperation dequeued = _queue.Dequeue();
                operation = (BridgeOperation) ((dequeued instanceof BridgeOperation) ? dequeued : null);
            } catch (Exception ex) {
                System.err.println(ex.getStackTrace());
            } finally {
                _rwLock.ReleaseWriterLock();
            }
        }
        return operation;
    }

    /**
     * Drops every queued operation without touching the state-transfer key list or the gating
     * flags.
     */
    public final void EqueueClearFromBridge() {
        if (_queue != null) {
            _queue.Clear();
        }
    }

    /**
     * Acts only for a clustered cache and only after a batch containing a Clear was sent
     * successfully.
     */
    private void ContinueReplicationToBridge(boolean continueReplication) throws GeneralFailureException, ConnectionLostException {
        if (_cache.getContext().getIsClusteredImpl()) {
            if (continueReplication) {
                ((ClusterCacheBase) _cache).ContinueReplcationToBridge(true);
            }
        }
    }

    /**
     * Performs all necessary clean up.
     */
    public final void dispose() {
        // Halts the state transfer and the replicator thread before the queue is set to null.
        // Run's loop then ends, and later enqueue and dequeue calls do nothing.
        this.StopStateTransfer();
        this.Stop();

        this._queue.Clear();
        this._queue = null;
        if (this._clientMgr != null) {
            try {
                this._clientMgr.dispose();
            } catch (Exception ex) {
                System.err.println(ex.getStackTrace());
            }
            this._clientMgr = null;
        }

    }
}

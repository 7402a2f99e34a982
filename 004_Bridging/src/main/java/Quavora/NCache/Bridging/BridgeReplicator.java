/*
 * Runs one daemon worker thread per target cache. EnqueueOperationForReplication only records a
 * key, version and clear flag; the worker connects through the bridge's cache factory, takes up to
 * 500 entries at a time, asks the _getBridgeOperation listener for each operation, replicates the
 * batch and then fires _removeOperations for each entry. A failure puts the batch back at the
 * front and disconnects, and the next pass reconnects. After MakeTargetCacheActive the worker
 * waits until its queue is empty before switching the target and firing _endOfStateTransfer.
 */
package Quavora.NCache.Bridging;

import Quavora.NCache.Bridging.Configuration.TargetCacheCofiguration;
import Quavora.NCache.Common.DataStructures.BridgeOperation;
import Quavora.NCache.Common.Event.NEvent;
import Quavora.NCache.Common.Event.NEventEnd;
import Quavora.NCache.Common.Event.NEventStart;
import Quavora.NCache.Common.IDisposable;
import Quavora.NCache.Common.Logger.ILogger;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Sends the bridge's queued operations to one target cache, in batches, through the IBridgeCache
 * that the bridge's factory makes for it. It reconnects while the target is away; a target that
 * comes back after being away gets a new state transfer.
 */
public class BridgeReplicator implements Runnable, IDisposable {

    /**
     * 1200 queued entries go out as 500, 500 and 200.
     */
    private static final int BATCH_SIZE = 500;
    /**
     * Both the wait of an idle worker in TakeBatch and the pause after a failed connection, in
     * milliseconds.
     */
    private static final int RETRY_INTERVAL = 1000;

    /** An operation queued for this target: where it lies in the bridge's queue. */
    private static class Entry {

        final Object key;
        final long version;
        final boolean isClear;

        Entry(Object key, long version, boolean isClear) {
            this.key = key;
            this.version = version;
            this.isClear = isClear;
        }
    }

    private final int _id;
    private final TargetCacheCofiguration _targetConfig;
    private final ILogger _ncacheLog;
    private final boolean _isBridgeStarting;
    /**
     * First in, first out; guarded by this object's monitor, and a batch that failed to send goes
     * back at its head.
     */
    private final LinkedList<Entry> _entries = new LinkedList<>();
    private IBridgeCache _targetCache;
    /**
     * Volatile because the target's stopped listener clears it from another thread while the
     * worker reads it.
     */
    private volatile boolean _isConnected;
    /**
     * Read and set only by the worker; once true, every later connection fires a state transfer.
     */
    private boolean _wasConnected;
    /**
     * Set by MakeTargetCacheActive, cleared by ClearTargetCache or by the worker once the switch
     * is made.
     */
    private volatile boolean _makeTargetActive;
    private volatile boolean _stopped;
    private Thread _thread;

    private final NEvent _remoteCacheConnect = new NEvent("BridgeReplicator.RemoteCacheConnect", null);
    private final NEvent _stateTransfer = new NEvent("BridgeReplicator.StateTransfer", null);
    private final NEvent _endOfStateTransfer = new NEvent("BridgeReplicator.EndOfStateTransfer", null);
    private final NEvent _removeOperations = new NEvent("BridgeReplicator.RemoveOperations", null);
    /**
     * Its listener must return a Boolean, which run unboxes and passes to
     * MakeTargetCacheActivePassive.
     */
    private final NEvent _isMakeTargetActivePassive = new NEvent("BridgeReplicator.IsMakeTargetActivePassive", null);
    private final NEvent _removeReplicatorFromStateTransfer = new NEvent("BridgeReplicator.RemoveReplicatorFromStateTransfer", null);
    /**
     * Its listener returns the BridgeOperation for a key and version, or null when there is none.
     */
    private final NEvent _getBridgeOperation = new NEvent("BridgeReplicator.GetBridgeOperation", null);
    private final NEvent _getBridgeCoordinatorCache = new NEvent("BridgeReplicator.GetBridgeCoordinatorCache", null);

    /**
     * @param isBridgeStarting true when the bridge starts with this replicator: its first
     *        connection needs no state transfer of its own, as the bridge starts one for all
     */
    public BridgeReplicator(int id, TargetCacheCofiguration targetConfig, ILogger ncacheLog, String topology, boolean isBridgeStarting, boolean perfEnabled) {
        _id = id;
        _targetConfig = targetConfig;
        _ncacheLog = ncacheLog;
        _isBridgeStarting = isBridgeStarting;
    }

    public void addRemoteCacheConnectListner(NEventStart start, NEventEnd end) {
        _remoteCacheConnect.addNEventListners(start, end);
    }

    public void addStateTransferListner(NEventStart start, NEventEnd end) {
        _stateTransfer.addNEventListners(start, end);
    }

    public void addEndOfStateTransferListner(NEventStart start, NEventEnd end) {
        _endOfStateTransfer.addNEventListners(start, end);
    }

    public void addRemoveOperationsListner(NEventStart start, NEventEnd end) {
        _removeOperations.addNEventListners(start, end);
    }

    public void addIsMakeTargetActivePassiveListner(NEventStart start, NEventEnd end) {
        _isMakeTargetActivePassive.addNEventListners(start, end);
    }

    public void addRemoveReplicatorFromStateTransferListner(NEventStart start, NEventEnd end) {
        _removeReplicatorFromStateTransfer.addNEventListners(start, end);
    }

    public void addGetBridgeOperationListner(NEventStart start, NEventEnd end) {
        _getBridgeOperation.addNEventListners(start, end);
    }

    public void addGetBridgeCoordinatorCacheListner(NEventStart start, NEventEnd end) {
        _getBridgeCoordinatorCache.addNEventListners(start, end);
    }

    public boolean getIsConnected() {
        return _isConnected;
    }

    public synchronized void Start() {
        // Cleared before the thread starts so its loop runs; as a daemon the thread does not keep
        // the JVM alive.
        _stopped = false;
        _thread = new Thread(this, "BridgeReplicator." + _targetConfig.getCacheId());
        _thread.setDaemon(true);
        _thread.start();
    }

    public synchronized void EnqueueOperationForReplication(Object key, int size, long version, String srcCacheUniqueID, boolean isClear) {
        // notifyAll wakes a worker waiting in TakeBatch, so the entry is sent without waiting out
        // the timeout.
        _entries.add(new Entry(key, version, isClear));
        notifyAll();
    }

    /**
     * The keys the state transfer sends to this target; they come as state-transfer operations.
     */
    public void SetTransferableKeys(ArrayList keys) {
        if (_ncacheLog.getIsInfoEnabled()) {
            _ncacheLog.Info("BridgeReplicator", "State transfer of " + keys.size() + " keys to " + _targetConfig.getCacheId());
        }
    }

    /**
     * The state transfer ended: the target takes part as the topology says.
     */
    public synchronized void MakeTargetCacheActive() {
        // Applied by run only once the queue is empty; notifyAll wakes a waiting worker to check.
        _makeTargetActive = true;
        notifyAll();
    }

    /**
     * The bridge discarded its queue and begins a new transfer: an end of the earlier one no
     * longer counts.
     */
    public void ClearTargetCache(boolean wait) {
        // Cleared first, so an activation still waiting for the queue to drain is dropped and only
        // a new MakeTargetCacheActive counts.
        _makeTargetActive = false;
        try {
            // The target is cleared only while connected; a failure is logged, not thrown.
            if (_isConnected) {
                _targetCache.Clear();
            }
        } catch (Exception e) {
            _ncacheLog.Error("BridgeReplicator.ClearTargetCache", e.toString());
        }
    }

    /**
     * A source cache connected to the bridge; the replicator goes on sending.
     */
    public synchronized void PulseReplicatorOnCoordinatorConnected() {
        notifyAll();
    }

    @Override
    public void run() {
        // Each pass connects if needed, sends one batch and then checks for a pending activation;
        // Stop ends the loop.
        while (!_stopped) {
            try {
                if (!_isConnected) {
                    Connect();
                }
                // May be empty after the wait times out or after a wake-up with nothing queued.
                ArrayList<Entry> batch = TakeBatch();
                if (!batch.isEmpty()) {
                    Send(batch);
                }
                // The end of the transfer drops what the queue still holds for this target, so it
                // waits until the target has been sent all of it.
                if (_makeTargetActive && IsDrained()) {
                    _makeTargetActive = false;
                    // The flag is cleared before the switch, so the end of the transfer is applied
                    // once per MakeTargetCacheActive call.
                    _targetCache.MakeTargetCacheActivePassive((Boolean) _isMakeTargetActivePassive.fireEvents(true));
                    _endOfStateTransfer.fireEvents(true, _id);
                }
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                Disconnected(e);
            }
        }
    }

    private void Connect() throws Exception {
        try {
            // A new IBridgeCache is created for every connection attempt.
            _targetCache = Bridge.getBridgeCacheFactory().Create(_targetConfig.getCacheId(), _targetConfig.getServer(), _targetConfig.getPort());
            _targetCache.initialize();
            // When the target stops, the next pass of run sees the flag cleared and connects
            // again.
            _targetCache.getTargetCacheStoppedEvent().addNEventListners(obj -> {
                _isConnected = false;
                return null;
            }, null);
            // The target starts passive and is switched only when a state transfer ends.
            _targetCache.MakeTargetCacheActivePassive(false);
        } catch (Exception e) {
            // Pausing before rethrowing keeps failed attempts about a second apart; run's catch
            // then disposes the target that was created.
            Thread.sleep(RETRY_INTERVAL);
            throw e;
        }
        _isConnected = true;
        _remoteCacheConnect.fireEvents(true, _id);
        // Trace: with isBridgeStarting true, the first connection fires no transfer and every
        // reconnection fires one; with it false, every connection does.
        if (_wasConnected || !_isBridgeStarting) {
            _stateTransfer.fireEvents(true, _id);
        }
        _wasConnected = true;
    }

    private synchronized ArrayList<Entry> TakeBatch() throws InterruptedException {
        // Waits only when nothing is queued and no activation is pending; wait releases the
        // monitor so enqueues can go on, and returns on notifyAll or after RETRY_INTERVAL.
        if (_entries.isEmpty() && !_makeTargetActive) {
            wait(RETRY_INTERVAL);
        }
        ArrayList<Entry> batch = new ArrayList<>();
        while (!_entries.isEmpty() && batch.size() < BATCH_SIZE) {
            batch.add(_entries.removeFirst());
        }
        return batch;
    }

    /**
     * Reads the list under the same monitor that enqueues and TakeBatch use.
     */
    private synchronized boolean IsDrained() {
        return _entries.isEmpty();
    }

    private void Send(ArrayList<Entry> batch) throws Exception {
        ArrayList<BridgeOperation> operations = new ArrayList<>();
        ArrayList<Entry> sent = new ArrayList<>();
        boolean isStateTransfer = false;
        for (Entry entry : batch) {
            // An entry whose operation is null is still counted as sent, so its removal event
            // fires and it leaves the bridge's queue.
            BridgeOperation operation = (BridgeOperation) _getBridgeOperation.fireEvents(true, entry.key, entry.version);
            if (operation != null) {
                operations.add(operation);
                // The whole batch is marked as state transfer if any one of its operations is.
                isStateTransfer |= operation.getIsStateTransferOperation();
            }
            sent.add(entry);
        }
        try {
            // When every operation was null, Replicate is skipped but the removal events still
            // fire.
            if (!operations.isEmpty()) {
                _targetCache.Replicate(operations.toArray(new BridgeOperation[0]), isStateTransfer);
            }
        } catch (Exception e) {
            synchronized (this) {
                // The failed batch goes back ahead of entries queued meanwhile, in its original
                // order, so the next attempt sends it first.
                _entries.addAll(0, batch);
            }
            throw e;
        }
        // Removal events fire only after Replicate returned, so the bridge drops operations only
        // once the target has them.
        for (Entry entry : sent) {
            _removeOperations.fireEvents(true, entry.key, _id, entry.version, entry.isClear);
        }
    }

    private void Disconnected(Exception e) {
        // Logs and fires the event only when a connection is lost, so repeated failed connection
        // attempts stay silent.
        if (_isConnected) {
            _ncacheLog.Error("BridgeReplicator", "The target cache " + _targetConfig.getCacheId() + " is not reachable: " + e);
            _isConnected = false;
            _removeReplicatorFromStateTransfer.fireEvents(true, _id);
        }
        // Disposes the target last created, including one whose initialize failed.
        if (_targetCache != null) {
            _targetCache.dispose();
        }
    }

    public void Stop(boolean wait) {
        // The flag ends the loop and the interrupt breaks a wait or sleep the worker may be in.
        _stopped = true;
        Thread thread = _thread;
        if (thread != null) {
            thread.interrupt();
        }
    }

    @Override
    public void dispose() {
        // Stops the worker before disposing the target it uses.
        Stop(false);
        if (_targetCache != null) {
            _targetCache.dispose();
        }
    }
}

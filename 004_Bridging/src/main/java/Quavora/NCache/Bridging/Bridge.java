/*
 * Runs one node of a cache bridge. It builds a local mirrored cluster cache from a property-string
 * template and puts a queue on top of it. On the coordinator node it creates a BridgeReplicator
 * for each target cache that is not skipped. QueueOperation filters incoming operations against
 * the operation history and the state-transfer bookkeeping, then enqueues them; a daemon thread
 * drains the queue and hands each key, version and source id to the replicators.
 * StateTransferCorresponder, shared with the queue, records which keys still await state transfer.
 * The passive peer mirrors that state through custom cache notifications and takes over when the
 * coordinator leaves. Start must run before the other members, and Stop/dispose tears everything
 * down.
 */
package Quavora.NCache.Bridging;

import Quavora.NCache.Bridging.Configuration.BridgeConfiguration;
import Quavora.NCache.Bridging.Configuration.TargetCacheCofiguration;
import Quavora.NCache.Bridging.Queues.EnqueuResult;
import Quavora.NCache.Bridging.Queues.HashQueue;
import Quavora.NCache.Bridging.Queues.InterBridgeOpCodes;
import Quavora.NCache.Bridging.Queues.LinearQueue;
import Quavora.NCache.Bridging.Queues.Queue;
import Quavora.NCache.Bridging.Statistics.BridgeStatistics;
import Quavora.NCache.Caching.Bridge.BridgeOperationsHistoryMgr;
import Quavora.NCache.Caching.Cache;
import Quavora.NCache.Caching.CacheEntry;
import Quavora.NCache.Caching.CacheFactory;
import Quavora.NCache.Caching.Statistics.CacheStatistics;
import Quavora.NCache.Caching.Statistics.ClusterCacheStatistics;
import Quavora.NCache.Common.BridgeUtil;
import Quavora.NCache.Common.DataStructures.BridgeOpCodes;
import Quavora.NCache.Common.DataStructures.BridgeOperation;
import Quavora.NCache.Common.DataStructures.StateTransferInfo;
import Quavora.NCache.Common.DataStructures.StateTransferStatus;
import Quavora.NCache.Common.Event.NEvent;
import Quavora.NCache.Common.Event.NEventEnd;
import Quavora.NCache.Common.Event.NEventStart;
import Quavora.NCache.Common.IDisposable;
import Quavora.NCache.Common.Logger.ILogger;
import Quavora.NCache.Common.Net.Address;
import Quavora.NCache.Common.Stats.HPTime;
import Quavora.NCache.Common.Threading.TimeScheduler;

import com.quavora.jvcache.runtime.exceptions.CacheException;
import com.quavora.jvcache.runtime.exceptions.ConfigurationException;
import com.quavora.jvcache.runtime.exceptions.GeneralFailureException;
import com.quavora.jvcache.runtime.exceptions.OperationFailedException;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;

import tangible.DotNetToJavaStringHelper;
import tangible.RefObject;

/**
 * Implements Runnable so the instance itself is the body of the bridge thread started in
 * StartBridgeThread; the same object also owns the replicators, queue, cache and event hubs.
 */
public class Bridge implements IDisposable, Runnable
{
	
	/**
	 * Callback shape that receives the list of keys still to be transferred.
	 */
	public interface TransferableKeyListReceived {		
		void invoke(ArrayList keyList);
	}
	
	/**
	 * Callback shape with no arguments, signalled when state transfer ends.
	 */
	public interface EndofStateTransfer {		
		void invoke();
	}	
	
	/**
	 * Tracks the keys that still await state transfer. Keys sit in a list, and a map gives each
	 * key's index in it. Marking a key nulls its list slot instead of removing it, so the indices
	 * held in the map stay valid. Status moves between NEEED_STATE_TRANSFER, UNDER_STATE_TRANSFER
	 * and STATE_TRANSFER_COMPLETED. Every method except getStatus reads or changes these fields
	 * under _sync_root.
	 */
	public static class StateTransferCorresponder
	{
	    /**
	     * Invariant: a key is in _keyToIndexMap exactly while its slot in _tranferableKeyList is
	     * non-null and not yet marked.
	     */
	    private ArrayList _tranferableKeyList = new ArrayList();
	    private HashMap _keyToIndexMap = new HashMap();

	    /**
	     * Starts as needing transfer until a key list arrives or transfer is ended.
	     */
	    private StateTransferStatus _status = StateTransferStatus.NEEED_STATE_TRANSFER;

	    private Object _sync_root = new Object();

	    public StateTransferCorresponder()
	    {
	    	// Java runs the null field initializers at 71 and 81 before this constructor body, so
	    	// these assignments are the ones that stick.
	    	_transferableKeyListEvent = new NEvent("StateTransferCorresponder.OnTransferableKeyList()", null);
	    	_endofStateTransfer = new NEvent("StateTransferCorresponder.OnEndOfStateTransfer()", null);	    	
	    }
	    
	    private NEvent _transferableKeyListEvent = null;
	    public void addTransferableKeyListner(NEventStart listner, NEventEnd returnTransferableKeyList)
		{
			_transferableKeyListEvent.addNEventListners(listner,returnTransferableKeyList);
		}
		public void removeTransferableKeyListner(NEventStart listner)
		{
			_transferableKeyListEvent.removeNEventListners(listner);
		}
		
		private NEvent _endofStateTransfer = null;
	    public void addEndofStateTransferListner(NEventStart listner, NEventEnd returnEndofStateTransfer)
		{
			_endofStateTransfer.addNEventListners(listner,returnEndofStateTransfer);
		}
		public void removeEndofStateTransferListner(NEventStart listner)
		{
			_endofStateTransfer.removeNEventListners(listner);
		}

	    public final StateTransferStatus getStatus()
	    {
	        return _status;
	    }

	    /**
	     * A null or empty list means there is nothing to transfer, so status jumps straight to
	     * completed. Otherwise each key is stored with its position: for [a, b, c] the map holds
	     * a->0, b->1, c->2. With a duplicate key, the later index overwrites the map entry while
	     * the list keeps both copies. Listeners get a separate list, so they cannot alter the
	     * internal one, and they are called while the lock is held.
	     */
	    public final void SetTransferableKeyList(ArrayList keyList)
	    {
	        synchronized (_sync_root)
	        {
	            _tranferableKeyList.clear();
	            _keyToIndexMap.clear();	            
	            ArrayList replicatorKeyList = new ArrayList();
	            if (keyList != null && keyList.size() > 0)
	            {
	                _status = StateTransferStatus.UNDER_STATE_TRANSFER;
	                for (int i = 0; i < keyList.size(); i++)
	                {
	                    _tranferableKeyList.add(keyList.get(i));
	                    replicatorKeyList.add(keyList.get(i));	                    
	                    _keyToIndexMap.put(keyList.get(i), i);
	                }
	            }
	            else
	            {
	                _status = StateTransferStatus.STATE_TRANSFER_COMPLETED;
	            }
	            // The event fires in both branches, so listeners also see an empty list when
	            // transfer completes at once.
	            if (_transferableKeyListEvent != null)
				{
	            	_transferableKeyListEvent.fireEvents(true, new Object[] {replicatorKeyList});
				}
	        }
	    }

	    /**
	     * Resets to the waiting state and drops any pending keys; Bridge calls it when a new
	     * transfer round starts or activity resumes after a full queue.
	     */
	    public final void BeginStateTransfer()
	    {
	        synchronized (_sync_root)
	        {
	            _status = StateTransferStatus.NEEED_STATE_TRANSFER;
	            _tranferableKeyList.clear();
	            _keyToIndexMap.clear();
	        }
	    }

	    /**
	     * With clearReplicators false the transfer is only closed locally. With true the end event
	     * fires as well, and Bridge answers it by possibly making target caches active. Bridge
	     * passes true only from SignalEndOfStateTransfer and from the peer's
	     * SignalEndOfStateTransfer notification.
	     */
	    public final void EndStateTransfer(boolean clearReplicators)
	    {
	        synchronized (_sync_root)
	        {
	            _status = StateTransferStatus.STATE_TRANSFER_COMPLETED;
	            _tranferableKeyList.clear();
	            _keyToIndexMap.clear();
	            if (clearReplicators)
	            {
	            	if (_endofStateTransfer != null)
					{
	            		_endofStateTransfer.fireEvents(true, null);	            	
					}
	            }	            
	        }
	    }

	    /**
	     * Returns a snapshot whose key list is a fresh copy that skips the null slots of keys
	     * already transferred: internal [a, null, c] is reported as [a, c].
	     */
	    public final StateTransferInfo GetStateTransferStatus()
	    {
	        StateTransferInfo statusIfo = new StateTransferInfo();
	        ArrayList keyList = new ArrayList();
	        synchronized (_sync_root)
	        {
	            statusIfo.setStatus(_status);
	            for (int i = 0; i < _tranferableKeyList.size(); i++)
	            {
	                Object key = _tranferableKeyList.get(i);
	                if (key != null)
	                {
	                    keyList.add(key);
	                }
	            }
	            statusIfo.setTransferableKeys(keyList);
	        }
	        return statusIfo;
	    }

	    /**
	     * Unknown or already-marked keys are ignored. The map gives the slot directly, and the key
	     * then leaves the map so later checks report it as transferred.
	     */
	    public final void MarkItemStateTransfered(Object itemKey)
	    {
	        synchronized (_sync_root)
	        {
	            if (_keyToIndexMap.containsKey(itemKey))
	            {
	                int index = (Integer)_keyToIndexMap.get(itemKey);
	                _tranferableKeyList.set(index, null);
	                _keyToIndexMap.remove(itemKey);
	            }
	        }
	    }

	    /**
	     * True for any key absent from the map. That covers keys never in the list and every key
	     * once the list has been cleared by Begin/EndStateTransfer.
	     */
	    public final boolean IsItemMarkedStateTransfered(Object itemKey)
	    {
	        boolean transfered = false;
	        synchronized (_sync_root)
	        {
	            transfered = !_keyToIndexMap.containsKey(itemKey);
	        }
	        return transfered;
	    }
	}

	static int keyCountForDebudding = 0;
	/**
	 * Set on the coordinator at Start and on takeover paths; QueueOperation consumes it to start a
	 * full transfer, and OnRemoveReplicatorFromStateTransfer clears it.
	 */
	private boolean _needStateTransfer = false;
			
	/**
	 * Set by QueueOperation when every replicator is put into state transfer;
	 * OnTransferableKeyListHandler then gives the key list to all replicators and resets it.
	 */
	private boolean _mainQueueInStateTransfer = false;
	/**
	 * Static, so one factory and one cache name are shared by every Bridge in the JVM; each Start
	 * overwrites _cacheName.
	 */
	private static IBridgeCacheFactory _bridgeCacheFactory;
	private Queue _queue;
	private static String _cacheName;

	private ILogger _ncacheLog;

	private ILogger getNCacheLog()
	{
		return _ncacheLog;
	}
	private Cache _cache = null;

	private String _bridgeID = "";
	private String _topology = "";
	private BridgeConfiguration _bridgeConfig;
	private boolean _isRunning = false;
	private boolean _isActive = false;
	private Thread _bridgeThread = null;
	private boolean _isThreadStopped = true;
	/**
	 * Replicator ids are assigned 0, 1, 2… in target-config order; skipped targets do not use up
	 * an id.
	 */
	private HashMap<Integer, BridgeReplicator> _operationReplicators = new HashMap<Integer, BridgeReplicator>();
	/**
	 * Ids of replicators currently being re-synced. The list is also its own lock. The last entry
	 * matters: OnTransferableKeyListHandler gives a non-main key list to that replicator.
	 */
	private ArrayList<Integer> _replicatorInStateTransfer = new ArrayList<Integer>();
	/**
	 * Serializes the queue-full, resume and state-transfer sequences so they do not interleave.
	 */
	private Object _sync_mutex = new Object();
	/**
	 * Latch so a full queue is handled once; it is reset when some replicator is or becomes
	 * connected and activity resumes.
	 */
	private boolean _queueFullEventRaised = false;
	private StateTransferCorresponder _stateTransferCorresponder;
	
	/**
	 * Fired with the joining member's cluster address from OnMemberJoined.
	 */
	private NEvent _memberJoinedEvent = new NEvent("StateTransferCorresponder.MemberJoined",_ncacheLog);
	public void addMemberJoinedListner(NEventStart listner, NEventEnd returnMemberJoined)
	{
		_memberJoinedEvent.addNEventListners(listner,returnMemberJoined);
	}
	public void removeMemberJoinedListner(NEventStart listner)
	{
		_memberJoinedEvent.removeNEventListners(listner);
	}
	
	private NEvent _queueFullEvent = new NEvent("StateTransferCorresponder.QueueFull",_ncacheLog);
	public void addQueueFullListner(NEventStart listner, NEventEnd returnQueueFull)
	{
		_queueFullEvent.addNEventListners(listner,returnQueueFull);
	}
	public void removeQueueFullListner(NEventStart listner)
	{
		_queueFullEvent.removeNEventListners(listner);
	}
	
	private NEvent _bridgeFunctionalEvent = new NEvent("StateTransferCorresponder.BridgeFunctional",_ncacheLog);
	public void addBridgeFunctionalListner(NEventStart listner, NEventEnd returnBridgeFunctional)
	{
		_bridgeFunctionalEvent.addNEventListners(listner,returnBridgeFunctional);
	}
	public void removeBridgeFunctionalListner(NEventStart listner)
	{
		_bridgeFunctionalEvent.removeNEventListners(listner);
	}
	
	private NEvent _bridgeStopped = new NEvent("StateTransferCorresponder.BridgeStopped",_ncacheLog);
	public void addBridgeStoppedListner(NEventStart listner, NEventEnd returnBridgeStopped)
	{
		_bridgeStopped.addNEventListners(listner,returnBridgeStopped);
	}
	public void removeBridgeStoppedListner(NEventStart listner)
	{
		_bridgeStopped.removeNEventListners(listner);
	}
	
	private NEvent _startStateTransferEvent = new NEvent("StateTransferCorresponder.StartStateTransfer",_ncacheLog);
	public void addStartStateTransferListner(NEventStart listner, NEventEnd returnStartStateTransfer)
	{
		_startStateTransferEvent.addNEventListners(listner,returnStartStateTransfer);
	}
	public void removeStartStateTransferListner(NEventStart listner)
	{
		_startStateTransferEvent.removeNEventListners(listner);
	}
	
	private NEvent _clearOperationEnqueued = new NEvent("StateTransferCorresponder.ClearOperationEnqueued",_ncacheLog);
	public void addClearOperationEnqueuedListner(NEventStart listner, NEventEnd returnClearOperationEnqueued)
	{
		_clearOperationEnqueued.addNEventListners(listner,returnClearOperationEnqueued);
	}
	public void removeClearOperationEnqueuedListner(NEventStart listner)
	{
		_clearOperationEnqueued.removeNEventListners(listner);
	}
	
	
	/**
	 * Supplies bridge timestamps, for example for enqueued clear operations; on the passive node
	 * its time is set from the active node by the SynchronizeTime notification.
	 */
	private TimeServer _timeServer = new TimeServer();
	private BridgeMembershipController _bridgeMembershipController;
	/**
	 * Kept equal to _clearOperationRefCount > 0: each enqueued Clear raises the count, and each
	 * successful removal of a clear operation lowers it, never below zero.
	 */
	private boolean _isClearOperationInQueue = false;
	/**
	 * While a clear is pending, QueueOperation enqueues operations under this source id instead of
	 * the caller's.
	 */
	private static final String UNIQUE_ID_CLEAR = "ID$!Clear@NCache-1";
	/**
	 * Key that marks a clear operation; Run compares each dequeued entry's key against it.
	 */
	private static final String CLEAR_OPERATION_KEY = "$!Clear@NCache-1";

	private int _clearOperationRefCount = 0;
	/**
	 * True from the end of Start until the first QueueOperation, which then forces a full state
	 * transfer; OnNewSrcCacheConnected enqueues a clear only once it is false again.
	 */
	private boolean _isbridgeStarted = false;
	private BridgeOperationsHistoryMgr _bridgeOpHistoryMgr;

	/**
	 * Template for the bridge cache. CreateCacheConfig replaces every {0} with the bridge id plus
	 * "cache" and fills each other brace token from the configuration; {NSIZE} is used for both
	 * the object count limit and the size limit.
	 */
	private String _configString = "cache(name='{0}';class='{0}';perf-counters='false';log(trace-errors='{TraceErrors}';enabled='{LogEnabled}';trace-notices='{TraceNotices}';trace-warnings='{TraceWarnings}';trace-debug='{TraceDebug}';)" + "cache-classes({0}=mirror-server(op-timeout='{OPTIME}';is-bridge='true';active-node='{NACTIVE}';notification-priority='low';clean-interval='15';stats-repl-interval='60';" + "notifications(item-remove='true';item-add='true';item-update='true';cache-clear='False';)internal-cache=local-cache(clean-interval='15';" + "scavenging-policy(eviction-enabled='false';class='priority';evict-ratio='0';priority(default-value='normal';))storage(class='heap';heap(max-objects='{NSIZE}';max-size='{NSIZE}';)))" + "cluster(group-id='{0}';class='tcp';channel(tcp(start_port='{NPORT}';)tcpping(initial_hosts='{NSERVERS}';num_initial_members='{NSERVERCOUNT}';))))))" + "web-cache(shared='true';cache-id='{0}')";

	public final boolean getIsRunning()
	{
		return _isRunning;
	}

	public final String getBridgeId()
	{
		return _bridgeID;
	}

	public static IBridgeCacheFactory getBridgeCacheFactory()
	{
		return _bridgeCacheFactory;
	}

	public static void setBridgeCacheFactory(IBridgeCacheFactory value)
	{
		_bridgeCacheFactory = value;
	}

	public final BridgeConfiguration getBridgeConfig()
	{
		return _bridgeConfig;
	}

	public final void setBridgeConfig(BridgeConfiguration value)
	{
		_bridgeConfig = value;
	}

	public final BridgeMembershipController getBridgeMembershipController()
	{
		return _bridgeMembershipController;
	}

	/**
	 * Returns null unless the bridge is running. Queue and cache counts need a queue and a cache
	 * instance, and uptime and node list are filled only when the cache reports
	 * ClusterCacheStatistics.
	 */
	public final BridgeStatistics getBridgeStats() throws GeneralFailureException, OperationFailedException, CacheException
	{
		BridgeStatistics stats = null;
		if (_isRunning)
		{
			stats = new BridgeStatistics(_bridgeConfig.getID());
			stats.setQueueCapacity(_bridgeConfig.getQueueConfig().getSize());
			if (_queue != null)
			{
				stats.setQueueCount(_queue.getCount());
				Cache cache = _queue.getCacheInstance();
				if (cache != null)
				{
					stats.setCacheCount(cache.getCount());
					CacheStatistics cacheStatistics = cache.getStatistics();
					ClusterCacheStatistics cacheStats = cacheStatistics instanceof ClusterCacheStatistics ? (ClusterCacheStatistics)cacheStatistics : null;
					if (cacheStats != null)
					{
						stats.setUpTime(cacheStats.getUpTime());
						stats.setBridgeNodes((ArrayList) cacheStats.getNodes());
					}
				}
			}
		}
		return stats;
	}

	/**
	 * The active node is whichever node coordinates the bridge cache cluster; it needs the cache
	 * created by Start, because dispose sets _cache to null.
	 */
	public final boolean getIsActiveNode()
	{		
		return _cache.getIsCoordinator();
	}

	/**
	 * A replicator-triggered transfer reuses the same reset-and-notify sequence as a full one.
	 */
	private void BeginStateTransfer()
	{		
		RaiseStateTransferEvent();
	}

	/**
	 * Order matters here. The corresponder must exist before CreateQueue, which hands it to the
	 * queue. The logger comes from the cache, so the cache must exist before the membership
	 * controller, queue and replicators get it. Replicators and membership listeners are set up
	 * only on the coordinator; the other node only watches for the coordinator leaving.
	 */
	public final void Start(BridgeConfiguration bridgeConfig, String userId, String password) throws ConfigurationException, Exception
	{
		try
		{			
			// Resets clear tracking so a restarted bridge does not inherit a pending clear.
			_isClearOperationInQueue = false;
			_clearOperationRefCount = 0;			
			_stateTransferCorresponder = new StateTransferCorresponder();		
			_bridgeConfig = bridgeConfig;
			// A null or empty id or topology throws IllegalArgumentException, which the catch
			// below turns into a Stop and a rethrow.
			if (_bridgeConfig.getID() == null || _bridgeConfig.getID().equals(""))
			{
				throw new IllegalArgumentException("Bridge ID cannot be an empty string");
			}
			_bridgeID = _bridgeConfig.getID();			
			if (_bridgeConfig.getTopology() == null || _bridgeConfig.getTopology().equals(""))
			{
				throw new IllegalArgumentException("Bridge Topology cannot be an empty string");
			}
			_topology = _bridgeConfig.getTopology();
			String _configStringTemp = CreateCacheConfig();		
			
			// Credentials are passed only when both are non-empty; otherwise the cache is created
			// with null for both.
			if (!DotNetToJavaStringHelper.isNullOrEmpty(userId) && !DotNetToJavaStringHelper.isNullOrEmpty(password))
			{			
				_cache = CacheFactory.CreateFromPropertyString(_configStringTemp, userId, password);
			}
			else{
				_cache = CacheFactory.CreateFromPropertyString(_configStringTemp, null, null);
			}		
			_cacheName = _cache.getName();
			
			_ncacheLog = _cache.getNCacheLog();
			_timeServer.Initialize();
			_bridgeMembershipController = new BridgeMembershipController(getNCacheLog());
			CreateQueue();
			int replicatorId = 0;
			// Only the cluster coordinator replicates to targets and becomes the active node.
			if (_cache.getIsCoordinator())
			{				
				for (TargetCacheCofiguration _targetCacheConfig : _bridgeConfig.getTargetCacheConfigList())
				{
					// Targets whose status equals the lower-cased "active" name are skipped under
					// active-passive and hub-spoke. For example, with three targets, the second
					// active, and hub-spoke, the first and third get ids 0 and 1.
					if ((BridgeUtil.BridgeCacheStatus.active.toString().toLowerCase().equals(_targetCacheConfig.getStatus()) && (_topology.equals("active-passive") || _topology.equals("hub-spoke"))))
					{
						continue;
					}					
					// Start passes true for this flag, while the takeover path in
					// _cache_MemberLeft passes false.
					BridgeReplicator operationReplicator = new BridgeReplicator(replicatorId,_targetCacheConfig,getNCacheLog(),_topology,true,_bridgeConfig.getPerfCounterConfig().getPerfEnabled());
					operationReplicator.addRemoteCacheConnectListner(new NEventStart() {
						@Override
						public Object hanleEvent(Object... obj) throws SocketException, Exception {
							OnConnectedToRemoteCache((Integer)obj[0]);
							return null;								
						}
					}, null);
					operationReplicator.addStateTransferListner(new NEventStart() {
						@Override
						public Object hanleEvent(Object... obj) throws SocketException, Exception {
							OnReplicatorTriggerStateTransfer((Integer)obj[0]);
							return null;								
						}
					}, null);
					operationReplicator.addEndOfStateTransferListner(new NEventStart() {
						@Override
						public Object hanleEvent(Object... obj) throws SocketException, Exception {
							OnReplicatorTriggerEndofStateTransfer((Integer)obj[0]);
							return null;								
						}
					}, null);					
					operationReplicator.addRemoveOperationsListner(new NEventStart() {
						@Override
						public Object hanleEvent(Object... obj) throws SocketException, Exception {
							OnReplicatorRemoveOperations(obj[0],(Integer)obj[1], (Long)obj[2], (Boolean)obj[3]);
							return null;								
						}
					}, null);
					operationReplicator.addIsMakeTargetActivePassiveListner(new NEventStart() {
						@Override
						public Object hanleEvent(Object... obj) throws SocketException, Exception {
							return OnGetIsMakeTargetActivePassive();
						}
					}, null);
					// These two listeners return values to the replicator: the queued operation
					// for a key and version, and the current bridge coordinator id.
					operationReplicator.addGetBridgeOperationListner(obj -> OnReplicatorGetBridgeOperation(obj[0], (Long) obj[1]), null);
					operationReplicator.addGetBridgeCoordinatorCacheListner(obj -> OnReplicatorGetBridgeCoordinatorCache(), null);						
					operationReplicator.addRemoveReplicatorFromStateTransferListner(new NEventStart() {
						@Override
						public Object hanleEvent(Object... obj) throws SocketException, Exception {
							OnRemoveReplicatorFromStateTransfer((Integer)obj[0]);
							return null;								
						}
					}, null);																	
					// Each replicator is started before it is put in the map, so Run and
					// QueueOperation only see started replicators.
					operationReplicator.Start();
					_operationReplicators.put(replicatorId, operationReplicator);
					replicatorId++;
				}
				_isActive = true;				
				_cache.addNodeJoinedListner(new NEventStart() {
					
					@Override
					public Object hanleEvent(Object... obj) throws SocketException, Exception {
						OnMemberJoined(obj[0],obj[1],(Boolean)obj[2]);
						return null;
					}
				}, null);
				
				// Makes the first QueueOperation on this node put every replicator into a full
				// state transfer.
				_needStateTransfer = true;
				_bridgeMembershipController.addCoodinatorChangedListner(new NEventStart() {
					
					@Override
					public Object hanleEvent(Object... obj) throws SocketException, Exception {
						OnCoordinatorChanged((String)obj[0],(ArrayList)obj[1], (HashMap)obj[2]);
						return null;
					}
				}, null);
				
				_bridgeMembershipController.addSrcCacheConnectedListner(new NEventStart() {
					
					@Override
					public Object hanleEvent(Object... obj) throws SocketException, Exception {
						OnSrcCacheConnected((ArrayList)obj[0],(HashMap)obj[1]);
						return null;
					}
				}, null);
				
				_bridgeMembershipController.addNewSrcCacheConnectedListner(new NEventStart() {
					
					@Override
					public Object hanleEvent(Object... obj) throws SocketException, Exception {
						OnNewSrcCacheConnected((ArrayList)obj[0],(HashMap)obj[1]);
						return null;
					}
				}, null);
							
				
			}
			else
			{
				_cache.addNodeLeftListner(new NEventStart() {
					
					@Override
					public Object hanleEvent(Object... obj) throws SocketException, Exception {
						_cache_MemberLeft(obj[0],obj[1]);
						return null;
					}
				}, null);						
			}

			// Both roles listen for peer notifications; OnCustomNotification acts on most of them
			// only on the passive node.
			_cache.addCustomNotifListner(new NEventStart() {
				
				@Override
				public Object hanleEvent(Object... obj) throws SocketException, Exception {
					OnCustomNotification(obj[0],obj[1]);
					return null;
				}
			}, null);			
			
			// The drain thread starts before _isRunning is set, so getBridgeStats reports null
			// until this point.
			StartBridgeThread();			
			_isRunning = true;
				// The passive node asks its peer for current state on a separate thread, so Start
				// returns without waiting; failures are only logged.
				if (!_cache.getIsCoordinator())
			{
				Thread workerThread = new Thread(new Runnable() {
					public void run() {
						StartStateTransferWithPeerBridgeNodeAsync(null);	
					};
				});
				workerThread.start();
			}
					
			// These handlers react only to key lists and end signals raised after this point in
			// Start.
			_stateTransferCorresponder.addTransferableKeyListner(obj -> { OnTransferableKeyListHandler((ArrayList) obj[0]); return null; }, null);
			_stateTransferCorresponder.addEndofStateTransferListner(new NEventStart(){
				@Override
				public Object hanleEvent(Object... obj) throws SocketException,
						Exception {
					OnEndofStateTransferHandler();
					return null;
				}
				
			}, null);
			_bridgeOpHistoryMgr = new BridgeOperationsHistoryMgr(getNCacheLog(), new TimeScheduler());
			_bridgeOpHistoryMgr.Start();
			_isbridgeStarted = true;
		}
		catch (Exception exp)
		{
			try
			{
				// Start failures tear down whatever was built. Errors from Stop are dropped so the
				// caller receives the original exception.
				Stop();
			}
			catch (Exception e)
			{
			}
			throw exp;
		}
	}

	/**
	 * Ends transfer for one replicator and drops the queue's keys held for it; an id not in the
	 * list is ignored.
	 */
	private void OnReplicatorTriggerEndofStateTransfer(int repicatorId) throws OperationFailedException
	{
		synchronized (_replicatorInStateTransfer)
		{
			if (_replicatorInStateTransfer.contains(repicatorId))
			{
				// Integer.valueOf makes this remove(Object). A plain int would call remove(int)
				// and delete by position instead of by value.
				_replicatorInStateTransfer.remove(Integer.valueOf(repicatorId));
				_queue.ClearReplicatorKeys(repicatorId);
			}
		}
	}

	/**
	 * Clears _needStateTransfer once the last listed replicator leaves, or when the id was not
	 * listed at all; otherwise the flag stays as it is.
	 */
	private void OnRemoveReplicatorFromStateTransfer(int repicatorId)
	{
		synchronized (_replicatorInStateTransfer)
		{
			if (_replicatorInStateTransfer.contains(repicatorId))
			{
				_replicatorInStateTransfer.remove(Integer.valueOf(repicatorId));			
				if ( _replicatorInStateTransfer.isEmpty() )
				{
					_needStateTransfer = false;
				}
			}
			else
			{
				_needStateTransfer = false;
			}						
		}
	}

	/**
	 * Computes the topology rule once. Only active-active and star make targets active, and then
	 * only for replicators still in state transfer.
	 */
	private void OnEndofStateTransferHandler()
	{
		boolean makeTargetCacheActive = IsMakeTargetCacheActive();		
		synchronized (_replicatorInStateTransfer)
		{
			for (int replicatorId : _replicatorInStateTransfer)
			{
				BridgeReplicator bridgeReplicator = null;
				if ((bridgeReplicator = _operationReplicators.get(replicatorId)) != null)
				{
					if (makeTargetCacheActive)
					{
						bridgeReplicator.MakeTargetCacheActive();
					}
				}
			}
		}
	}

	/**
	 * In a full transfer, each replicator gets its own copy of the key list and the full-transfer
	 * flag is reset. Otherwise only the most recently added replicator in state transfer gets the
	 * list itself. If none is listed, the id stays -1 and no replicator is found.
	 */
	private void OnTransferableKeyListHandler(ArrayList transferableKeys) throws IOException
	{
		int repicatorId = -1;
		if (_mainQueueInStateTransfer)
		{			
			for ( BridgeReplicator replicator : _operationReplicators.values())
			{
				replicator.SetTransferableKeys(new ArrayList(transferableKeys));
			}
			_mainQueueInStateTransfer = false;
		}
		else
		{
			
			synchronized (_replicatorInStateTransfer)
			{
				if (_replicatorInStateTransfer.size() > 0)
				{
					repicatorId = _replicatorInStateTransfer.get(_replicatorInStateTransfer.size() - 1);
				}
			}
			BridgeReplicator bridgeReplicator = null;
			if ((bridgeReplicator = _operationReplicators.get(repicatorId)) != null)
			{
				bridgeReplicator.SetTransferableKeys(transferableKeys);
			}
		}
	}

	private BridgeOperation OnReplicatorGetBridgeOperation(Object cacheKey, long itemVersion) throws IOException, OperationFailedException, ClassNotFoundException
	{
		BridgeOperation operation = _queue.FetchOperationFromCache(cacheKey, itemVersion);
		return operation;
	}

	/**
	 * The clear count drops only when the queue really removed a clear operation. Example: two
	 * Clears enqueued give a count of 2; the first removal leaves 1 and the flag stays true; the
	 * second leaves 0 and the flag becomes false.
	 */
	private void OnReplicatorRemoveOperations(Object cacheKey, int replicatorId, long itemVersion, boolean isClearOperation) throws OperationFailedException
	{
		boolean isRemovedFromCache = _queue.RemoveOperationFromCache(cacheKey, replicatorId, itemVersion, isClearOperation);
		if (isRemovedFromCache && isClearOperation == true)
		{
			if (_clearOperationRefCount > 0)
			{
				_clearOperationRefCount--;
			}
			_isClearOperationInQueue = _clearOperationRefCount > 0;
		}
	}

	private String OnReplicatorGetBridgeCoordinatorCache()
	{
		return _bridgeMembershipController.GetBridgeCoordinator();
	}

	/**
	 * Ignored while a full transfer is already pending, and for a replicator already listed.
	 * Otherwise the id is added under the lock and the transfer event is raised outside it.
	 */
	private void OnReplicatorTriggerStateTransfer(int repicatorId)
	{					
		if (_needStateTransfer)
		{
			return;
		}
		synchronized (_replicatorInStateTransfer)
		{
			if (_replicatorInStateTransfer.contains(repicatorId))
			{
				return;
			}
			_replicatorInStateTransfer.add(repicatorId);
		}
		BeginStateTransfer();
	}

	// / <summary>
	// / This is the main Replicator thread responsible to dequeue operations from the queue
	// / and forward these to the target caches.
	// / </summary>
	public final void StartBridgeThread()
		{
		// Starts at most one thread: the flag is false while one runs, and dispose sets it back.
		// The daemon setting keeps this thread from holding the JVM open.
		if (_isThreadStopped)
		{
			_isThreadStopped = false;
			_bridgeThread = new Thread(this);
			_bridgeThread.setDaemon(true);
			_bridgeThread.setName("BridgeThread");
			_bridgeThread.start();
		}
		}
	
	

	@Override
	public void run() {
		Run();
	}
	/**
	 * Drains the queue completely, then blocks in WaitForItem until more items arrive. Dequeue
	 * returns the key, item version and source id through RefObject holders, which are read back
	 * after the call. State-transfer entries go only to replicators currently being re-synced; all
	 * other entries go to every replicator. An error inside a drain pass is logged and the outer
	 * loop keeps going. Interruption or any other error outside it ends the thread with a log
	 * entry.
	 */
	public final void Run()
		{
		try
		{
			BridgeOperation entry = null;
			while (_isThreadStopped == false)
			{
				try
				{
					while (_queue.getCount() > 0)
					{
						Object cacheKey = null;
						long itemVersion = 0;
						String srcCacheUniqueID = null;
						RefObject<Object> cacheKeyRef = new RefObject<Object>(cacheKey);
						RefObject<Long> itemVersionRef = new RefObject<Long>(itemVersion);
						RefObject<String> srcCacheUniqueIDRef = new RefObject<String>(srcCacheUniqueID);
						entry = _queue.Dequeue(cacheKeyRef, itemVersionRef, srcCacheUniqueIDRef);
						cacheKey = cacheKeyRef.argvalue;
						itemVersion = itemVersionRef.argvalue;
						srcCacheUniqueID = srcCacheUniqueIDRef.argvalue;
						if (entry != null)
						{			
							// Clear operations are recognized by the shared clear key, not by op
							// code, because only the key comes back from the queue.
							boolean isClearOperation = CLEAR_OPERATION_KEY.equals(entry.getKey());
							if (entry.getIsStateTransferOperation())
							{
								synchronized (_replicatorInStateTransfer)
								{
									for (int replicatorId : _replicatorInStateTransfer)
									{
										BridgeReplicator bridgeReplicator = null;
										if ((bridgeReplicator = _operationReplicators.get(replicatorId)) != null)
										{
											bridgeReplicator.EnqueueOperationForReplication(cacheKey, entry.getSize(), itemVersion, srcCacheUniqueID, isClearOperation);
										}
									}
								}
							}
							else
							{								
								for (BridgeReplicator replicator : _operationReplicators.values())
								{
									replicator.EnqueueOperationForReplication(cacheKey, entry.getSize(), itemVersion, srcCacheUniqueID,isClearOperation);
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					if (getNCacheLog().getIsErrorEnabled())
					{
						getNCacheLog().Error("Bridge Bridge.RUN", e.toString());
					}
				}
				// Waits with the largest int timeout, so the thread sleeps until the queue signals
				// a new item.
				_queue.WaitForItem(Integer.MAX_VALUE);
			}
		}
		catch (InterruptedException ti)
		{
			if (getNCacheLog().getIsInfoEnabled())
			{
				getNCacheLog().Info("Bridge Bridge.RUN", "Async bridge stopped. " + ti.toString());
			}
		}
		catch (Exception e)
		{
			getNCacheLog().Error("Bridge AsyncReplicator.RUN", "Async bridge stopped. " + e.toString());
		}
		}

	/**
	 * Wrapper for the passive node's startup thread; exceptions are logged, not propagated.
	 */
	private void StartStateTransferWithPeerBridgeNodeAsync(Object state)
	{
		try
		{
			StartStateTransferWithPeerBridgeNode();
		}
		catch (Exception e)
		{
			getNCacheLog().Error("Bridge.StartStateTransferWithPeerBridgeNode", e.toString());
		}
	}

	private void StartStateTransferWithPeerBridgeNode() throws Exception
	{
		if(_queue != null){
			_queue.StartStateTransferWithPeerNode();
		}
	}

	private void RaiseClearOperationEnqueued()
	{
		if (_clearOperationEnqueued != null)
		{
			_clearOperationEnqueued.fireEvents(true, null);
		}
	}

	/**
	 * Runs once per full-queue episode. It closes the current transfer without the end event and
	 * fires the queue-full event. If any replicator is connected, it immediately clears
	 * everything, resumes and resets the latch. If none is connected, the latch stays set until
	 * OnConnectedToRemoteCache resumes.
	 */
	private void RaiseQueueFullEvent()
	{
		synchronized (_sync_mutex)
		{
			if (!_queueFullEventRaised)
			{
				_queueFullEventRaised = true;
				_stateTransferCorresponder.EndStateTransfer(false);
				if (_queueFullEvent != null)
				{
					_queueFullEvent.fireEvents(true, null);
				}
				for (BridgeReplicator bridgeReplicator : _operationReplicators.values())
				{
					if (bridgeReplicator.getIsConnected())
					{
						ResuemBridgeActivity();
						_queueFullEventRaised = false;
						break;
					}
				}
			}
		}
	}

	/**
	 * Ending and then beginning leaves the corresponder in NEEED_STATE_TRANSFER with no keys,
	 * whatever state it was in, before listeners are told to start a transfer.
	 */
	private void RaiseStateTransferEvent()
	{
		synchronized (_sync_mutex)
		{
			_stateTransferCorresponder.EndStateTransfer(false);
			_stateTransferCorresponder.BeginStateTransfer();
			if(_startStateTransferEvent != null)
				_startStateTransferEvent.fireEvents(true, null);
		}
	}

	/**
	 * A connecting replicator resumes the bridge only if a full queue left it paused.
	 */
	private void OnConnectedToRemoteCache(int repicatorId)
	{
		synchronized (_sync_mutex)
		{
			if (_queueFullEventRaised)
			{
				ResuemBridgeActivity();
				_queueFullEventRaised = false;
			}
		}
	}

	/**
	 * Discards queued operations, clears every target cache and restarts the transfer bookkeeping,
	 * so targets are rebuilt by a fresh transfer. Both callers hold _sync_mutex.
	 */
	private void ResuemBridgeActivity()
	{
		if (_queue != null)
		{
			_queue.Clear();
		}
		for (BridgeReplicator bridgeReplicator : _operationReplicators.values())
		{

			bridgeReplicator.ClearTargetCache(false);
		}
		_stateTransferCorresponder.BeginStateTransfer();
		if (_bridgeFunctionalEvent != null)
		{
			_bridgeFunctionalEvent.fireEvents(true, null);
		}
	}

	/**
	 * Announces the new member and pushes this node's current time so the peer's TimeServer
	 * matches.
	 */
	private void OnMemberJoined(Object clusterAddress, Object serverAddress, boolean flag)
	{		
		if (_memberJoinedEvent != null)
		{
			_memberJoinedEvent.fireEvents(true,  new Object[] {(Address)clusterAddress});
			SynchronizeTimeWithPeerNode();
		}
	}

	/**
	 * The switch applies the coordinator's state only on the passive node. SetBridgeSrcCaches and
	 * SetBridgeCoordinator both carry a two-item list of source caches and their info. Every
	 * non-null notification is also passed to the queue afterwards, whatever the role.
	 */
	private void OnCustomNotification(Object notifId, Object data) throws Exception
	{
		if (notifId != null)
		{
			InterBridgeOpCodes opcode = (InterBridgeOpCodes) notifId;
			switch (opcode)
			{
				case SetKeyList:
					if (getIsActiveNode() == false)
					{
						ArrayList keyList = data instanceof ArrayList ? (ArrayList) data : null;
						_stateTransferCorresponder.SetTransferableKeyList(keyList);
					}
					break;
				case SignalEndOfStateTransfer:
					if (getIsActiveNode() == false)
					{
						_stateTransferCorresponder.EndStateTransfer(true);
					}
					break;
				case SynchronizeTime:
					if (getIsActiveNode() == false)
					{
						HPTime activeNodeTime = data instanceof HPTime ? (HPTime) data : null;
						_timeServer.SetServerTime(activeNodeTime);
					}
					break;
				case SetBridgeSrcCaches:
					if (getIsActiveNode() == false)
					{
						ArrayList info = data instanceof ArrayList ? (ArrayList) data : null;
						ArrayList bridgeSrcCaches = info.get(0) instanceof ArrayList ? (ArrayList) info.get(0) : null;
						HashMap bridgeSrcCachesInfo = info.get(1) instanceof HashMap ? (HashMap) info.get(1) : null;
						_bridgeMembershipController.setBridgeCaches(bridgeSrcCaches);
						_bridgeMembershipController.setBridgeSrcCacheInfo(bridgeSrcCachesInfo);
					}
					break;
				case SetBridgeCoordinator:
					if (getIsActiveNode() == false)
					{
						ArrayList info = data instanceof ArrayList ? (ArrayList) data : null;
						ArrayList bridgeSrcCaches = info.get(0) instanceof ArrayList ? (ArrayList) info.get(0) : null;
						HashMap bridgeSrcCachesInfo = info.get(1) instanceof HashMap ? (HashMap) info.get(1) : null;
						_bridgeMembershipController.setBridgeCaches(bridgeSrcCaches);
						_bridgeMembershipController.setBridgeSrcCacheInfo(bridgeSrcCachesInfo);
					}
					break;	
				default:
					break;					
			}
			_queue.HandleBridgeOperation(opcode, data);
		}
	}

	/**
	 * Runs only on the non-coordinator. If this node is now coordinator and not yet active, it
	 * takes over, so a repeated event neither duplicates replicators nor registers the membership
	 * listeners again. They are registered here, because Start registers them only on the
	 * coordinator. Targets are skipped as in Start.
	 */
	private void _cache_MemberLeft(Object clusterAddress, Object serverAddress)
	{
		if (_cache.getIsCoordinator() && !_isActive)
		{
			// The queue drops its notification registrations before this node starts acting as the
			// active side.
			_queue.UnregisterNotifications();
			int replicatorId = 0;
			// Replicators are built only when none exist yet; ids again start at 0.
			if (_operationReplicators.isEmpty())
			{
				for (TargetCacheCofiguration _targetCacheConfig : _bridgeConfig.getTargetCacheConfigList())
				{					
					if ((BridgeUtil.BridgeCacheStatus.active.toString().toLowerCase().equals(_targetCacheConfig.getStatus()) && (_topology.equals("active-passive") || _topology.equals("hub-spoke"))))
					{
						continue;
					}
					BridgeReplicator operationReplicator = new BridgeReplicator(replicatorId,_targetCacheConfig,getNCacheLog(),_topology,false,_bridgeConfig.getPerfCounterConfig().getPerfEnabled());
					operationReplicator.addRemoteCacheConnectListner(new NEventStart() {
						@Override
						public Object hanleEvent(Object... obj) throws SocketException, Exception {
							OnConnectedToRemoteCache((Integer)obj[0]);
							return null;								
						}
					}, null);
					operationReplicator.addStateTransferListner(new NEventStart() {
						@Override
						public Object hanleEvent(Object... obj) throws SocketException, Exception {
							OnReplicatorTriggerStateTransfer((Integer)obj[0]);
							return null;								
						}
					}, null);					
					operationReplicator.addEndOfStateTransferListner(new NEventStart() {
						@Override
						public Object hanleEvent(Object... obj) throws SocketException, Exception {
							OnReplicatorTriggerEndofStateTransfer((Integer)obj[0]);
							return null;								
						}
					}, null);					
					operationReplicator.addRemoveOperationsListner(new NEventStart() {
						@Override
						public Object hanleEvent(Object... obj) throws SocketException, Exception {
							OnReplicatorRemoveOperations(obj[0],(Integer)obj[1], (Long)obj[2], (Boolean)obj[3]);
							return null;								
						}
					}, null);
					operationReplicator.addIsMakeTargetActivePassiveListner(new NEventStart() {
						@Override
						public Object hanleEvent(Object... obj) throws SocketException, Exception {
							return OnGetIsMakeTargetActivePassive();
						}
					}, null);
					operationReplicator.addGetBridgeOperationListner(obj -> OnReplicatorGetBridgeOperation(obj[0], (Long) obj[1]), null);
					operationReplicator.addGetBridgeCoordinatorCacheListner(obj -> OnReplicatorGetBridgeCoordinatorCache(), null);	
					operationReplicator.addRemoveReplicatorFromStateTransferListner(new NEventStart() {
						@Override
						public Object hanleEvent(Object... obj) throws SocketException, Exception {
							OnRemoveReplicatorFromStateTransfer((Integer)obj[0]);
							return null;								
						}
					}, null);
					operationReplicator.Start();
					_operationReplicators.put(replicatorId, operationReplicator);
					replicatorId++;
				}
				_isActive = true;
			}
			
			_bridgeMembershipController.addCoodinatorChangedListner(new NEventStart() {
				
				@Override
				public Object hanleEvent(Object... obj) throws SocketException, Exception {
					OnCoordinatorChanged((String)obj[0],(ArrayList)obj[1], (HashMap)obj[2]);
					return null;
				}
			}, null);
			
			_bridgeMembershipController.addSrcCacheConnectedListner(new NEventStart() {
				
				@Override
				public Object hanleEvent(Object... obj) throws SocketException, Exception {
					OnSrcCacheConnected((ArrayList)obj[0],(HashMap)obj[1]);
					return null;
				}
			}, null);
			
			_bridgeMembershipController.addNewSrcCacheConnectedListner(new NEventStart() {
				
				@Override
				public Object hanleEvent(Object... obj) throws SocketException, Exception {
					OnNewSrcCacheConnected((ArrayList)obj[0],(HashMap)obj[1]);
					return null;
				}
			}, null);
						
		}
	}

	public final void Stats(String bridgeId)
	{
	}

	/**
	 * A non-empty new coordinator id closes any local transfer without the end event and tells the
	 * peer to do the same. The peer is always sent the current source caches.
	 */
	private void OnCoordinatorChanged(String newCoordinatorCacheId, ArrayList bridgeSrcCaches, HashMap bridgeSrcCacheInfo)
	{
		if (!DotNetToJavaStringHelper.isNullOrEmpty(newCoordinatorCacheId))
		{
			_stateTransferCorresponder.EndStateTransfer(false);
			SendMessageToPeerBridgeNode(InterBridgeOpCodes.SignalEndOfStateTransfer, new Object());
		}

		// Send the bridge source caches to the peer bridge node
		ArrayList info = new ArrayList();
		info.add(bridgeSrcCaches);
		info.add(bridgeSrcCacheInfo);
		SendMessageToPeerBridgeNode(InterBridgeOpCodes.SetBridgeCoordinator, info);
		info = null;
	}

	/**
	 * Mirrors the source cache list to the peer, then wakes every replicator when at least one
	 * source cache is present.
	 */
	private void OnSrcCacheConnected(ArrayList bridgeSrcCaches, HashMap bridgeSrcCachesInfo)
	{

		ArrayList info = new ArrayList();
		info.add(bridgeSrcCaches);
		info.add(bridgeSrcCachesInfo);
		SendMessageToPeerBridgeNode(InterBridgeOpCodes.SetBridgeSrcCaches, info);
		info = null;

		if (bridgeSrcCaches.size() > 0)
		{
			for (int replicatorId : _operationReplicators.keySet())
			{
				BridgeReplicator bridgeReplicator = null;
				if ((bridgeReplicator = _operationReplicators.get(replicatorId)) != null)
				{
					bridgeReplicator.PulseReplicatorOnCoordinatorConnected();
				}
			}
		}
	}

	/**
	 * A new source cache triggers a clear of the targets only under hub-spoke or active-passive,
	 * only after the startup flag was cleared, and for the first cache in the list.
	 */
	private void OnNewSrcCacheConnected(ArrayList bridgeSrcCaches, HashMap bridgeSrcCachesInfo)
	{
		if (bridgeSrcCaches.size() > 0 && !_isbridgeStarted && (_topology.equals("hub-spoke") || _topology.equals("active-passive")))
		{
			EnqueueClearForTargetCaches((String)bridgeSrcCaches.get(0));
		}
	}

	/**
	 * The clear carries the current bridge time and is enqueued for every replicator id. A full
	 * queue raises the queue-full handling, and other errors are logged.
	 */
	private void EnqueueClearForTargetCaches(String srcCacheUniqueID)
	{
		try
		{
			BridgeOperation operation = new BridgeOperation(BridgeOpCodes.Clear, CLEAR_OPERATION_KEY, _timeServer.GetTime());
			EnqueuResult result = _queue.Enqueue(operation, _operationReplicators.keySet(), srcCacheUniqueID);
			if (result == EnqueuResult.NotEnoughSpace)
			{
				RaiseQueueFullEvent();
			}
		}
		catch (Exception e)
		{
			getNCacheLog().Error("Bridge.EnqueueClearForTargetCaches", "Clear All target caches when bridge source cache connects. " + e.toString());
		}
	}

	// / <summary>
	// / Stops this bridge.
	// / </summary>
	public final void Stop()
	{
		// Flags are dropped before dispose, so getIsRunning and getIsActive report false while
		// teardown runs.
		_isRunning = false;		
		_isbridgeStarted = false;
		_isActive = false;
		dispose();
	}
	
	/**
	 * String.replace swaps every literal occurrence. For {NSERVERS}, nodes "h1,h2" with port 8000
	 * become "h1[8000],h2[8000]": each comma gets the port before it, and the last host gets it
	 * appended.
	 */
	private String CreateCacheConfig()
		{
		String configBuilder = _configString;
		configBuilder = configBuilder.replace("{0}", _bridgeID + "cache");		
		
		configBuilder = configBuilder.replace("{NSERVERS}", _bridgeConfig.getBridgeNodes().replace(",", "[" + _bridgeConfig.getBridgePort() + "],") + "[" + _bridgeConfig.getBridgePort() + "]");
		configBuilder = configBuilder.replace("{NPORT}", String.valueOf(_bridgeConfig.getBridgePort()));
		configBuilder = configBuilder.replace("{NACTIVE}", _bridgeConfig.getBridgeActive());
		configBuilder = configBuilder.replace("{NSIZE}", String.valueOf(_bridgeConfig.getQueueConfig().getSize()));
		configBuilder = configBuilder.replace("{NSERVERCOUNT}", String.valueOf(_bridgeConfig.getNumberOfBridgeNodes()));
		configBuilder = configBuilder.replace("{OPTIME}", String.valueOf(_bridgeConfig.getOperationTimeout()));
		configBuilder = configBuilder.replace("{TraceErrors}", String.valueOf(_bridgeConfig.getBridgeLogConfig().getTraceErrors()));
		configBuilder = configBuilder.replace("{LogEnabled}", String.valueOf(_bridgeConfig.getBridgeLogConfig().getEnabled()));
		configBuilder = configBuilder.replace("{TraceNotices}", String.valueOf(_bridgeConfig.getBridgeLogConfig().getTraceNotices()));
		configBuilder = configBuilder.replace("{TraceWarnings}", String.valueOf(_bridgeConfig.getBridgeLogConfig().getTraceWarnings()));
		configBuilder = configBuilder.replace("{TraceDebug}", String.valueOf(_bridgeConfig.getBridgeLogConfig().getTraceDebug()));
		return configBuilder;
		}

	/**
	 * Optimization enabled selects HashQueue, otherwise LinearQueue. Both need _cache and
	 * _stateTransferCorresponder, so Start calls this after creating them.
	 */
	private void CreateQueue()
		{
		if (_bridgeConfig.getQueueConfig().getOptimizationEnabled())
		{
			_queue = new HashQueue(_cache, _stateTransferCorresponder, getNCacheLog(),_bridgeConfig.getID(),_bridgeConfig.getPerfCounterConfig().getPerfEnabled());
		}
		else
		{
			_queue = new LinearQueue(_cache, _stateTransferCorresponder, getNCacheLog(),_bridgeConfig.getID(),_bridgeConfig.getPerfCounterConfig().getPerfEnabled());
		}
	}

	public final long getQueueCount()
	{
		return _queue.getCount();
	}

	public final boolean getIsActive()
	{
		return _isActive;
	}

	// / <summary>
	// / This function is used to queue operations to the queue.
	// / </summary>
	// / <param name="operations"> Array of operations to queue</param>
	public final void QueueOperation(BridgeOperation[] operations, String srcCacheUniqueID) throws Exception
	{
		// Triggering state transfer comes before the passive check, so even a rejected call resets
		// the flags. Each operation must first be accepted by the history manager. During a
		// transfer, a transfer copy of an already-marked key is dropped, and otherwise its key is
		// marked. An operation carrying a CacheEntry marks its key. Any other operation is dropped
		// until its key is marked. Null operations are skipped.
		EnqueuResult result = EnqueuResult.Failure;
		try
		{
			// If any or all of the replicators have started re-syncing, then change state of all replicators
			
			if (_needStateTransfer || _isbridgeStarted)
			{
				// Every replicator id is put into state transfer, and OnTransferableKeyListHandler
				// will then hand the key list to all of them.
				_mainQueueInStateTransfer = true;
				synchronized (_replicatorInStateTransfer)
				{
					_replicatorInStateTransfer.clear();
					_replicatorInStateTransfer.addAll(_operationReplicators.keySet());
				}
				RaiseStateTransferEvent();
				_needStateTransfer = false;
				_isbridgeStarted = false;
			}

			if (!_isActive)
			{
				throw new RuntimeException("Passive Bridge Node cannot accept operation");
			}

			for (int i = 0; i < operations.length; i++)
			{
				BridgeOperation operation = operations[i];
				
				keyCountForDebudding ++;
				System.out.println("==> " + keyCountForDebudding + " : " + (operation != null ? operation.getKey() : null));
				
				if (operation != null)
				{
					if (_bridgeOpHistoryMgr.AddToLogSuccessful(operation.getKey(), operation.getBridgeOpTimeStamp()))
					{
						if (operation.getOpCode() == BridgeOpCodes.Clear)
						{
							RaiseClearOperationEnqueued();
						}
						else if (_stateTransferCorresponder.getStatus() == StateTransferStatus.UNDER_STATE_TRANSFER)
						{
							if (operation.getIsStateTransferOperation())
							{
								if (_stateTransferCorresponder.IsItemMarkedStateTransfered(operation.getKey()))
								{
									continue;
								}
								_stateTransferCorresponder.MarkItemStateTransfered(operation.getKey());
							}
							else if (operation.getData() != null && operation.getData() instanceof CacheEntry)
							{
								// Mark the entry as being state transfered,
								// so that any further state transfer entries be discarded
								_stateTransferCorresponder.MarkItemStateTransfered(operation.getKey());
							}
							else if (!_stateTransferCorresponder.IsItemMarkedStateTransfered(operation.getKey()))
							{
								continue; // discard this operation
							}
						}
						// While any clear is pending, operations are enqueued under the clear
						// source id instead of the caller's.
						if (_isClearOperationInQueue)
						{
							srcCacheUniqueID = UNIQUE_ID_CLEAR;
						}
						// Transfer copies go only to replicators still re-syncing; if none are
						// listed, nothing is enqueued for this operation.
						if (operation.getIsStateTransferOperation())
						{
							synchronized (_replicatorInStateTransfer)
							{
								if (_replicatorInStateTransfer.size() > 0)
								{
									result = _queue.Enqueue(operation, _replicatorInStateTransfer, srcCacheUniqueID);
								}
							}
						}
						else
						{
							result = _queue.Enqueue(operation, _operationReplicators.keySet(), srcCacheUniqueID);
						}
						if (result == EnqueuResult.NotEnoughSpace)
						{
							RaiseQueueFullEvent();
						}
						// A Clear is counted after the enqueue attempt, whatever the enqueue
						// result was.
						if (operation.getOpCode() == BridgeOpCodes.Clear)
						{
							_isClearOperationInQueue = true;
							_clearOperationRefCount++;
						}
					}
				}
			}
		}
		catch (Exception exp)
		{
			throw exp;
		}
	}

	/**
	 * active-active and star give true, active-passive and hub-spoke false; any other topology
	 * string also gives false.
	 */
	private boolean IsMakeTargetCacheActive()
	{
		boolean makeTargetActive = false;
		if (_topology.equals("active-active"))
		{
			makeTargetActive = true;
		}
		else if (_topology.equals("active-passive"))
		{
			makeTargetActive = false;
		}
		else if (_topology.equals("star"))
		{
			makeTargetActive = true;
		}
		else if (_topology.equals("hub-spoke"))
		{
			makeTargetActive = false;
		}

		return makeTargetActive;
	}

	private boolean OnGetIsMakeTargetActivePassive()
	{
		return IsMakeTargetCacheActive();
	}

	// / <summary>
	// / Gets the state transfer information on the bridge node, if the given cache is the bridge coordinator.
	// / </summary>
	// / <returns></returns>
	public final StateTransferInfo GetStateTransferStatus(String coordinatorCacheID)
	{

		// Only the current bridge coordinator gets the real transfer status; any other caller gets
		// a new, default StateTransferInfo.
		if (_bridgeMembershipController.GetBridgeCoordinator().equals(coordinatorCacheID))
		{		
			return _stateTransferCorresponder.GetStateTransferStatus();
		}
		return new StateTransferInfo();
	}

	public final void SetStateTransferKeysList(ArrayList keyList)
	{		
		// Applying the list locally and sending it to the peer keeps the passive node's
		// corresponder in step, so it can take over mid-transfer.
		_stateTransferCorresponder.SetTransferableKeyList(keyList);
		SendMessageToPeerBridgeNode(InterBridgeOpCodes.SetKeyList, keyList);
	}

	public final void SignalEndOfStateTransfer()
	{
		try
		{
			// Passing true fires the end event, so targets may be made active, before the peer
			// gets the same signal.
			_stateTransferCorresponder.EndStateTransfer(true);
			SendMessageToPeerBridgeNode(InterBridgeOpCodes.SignalEndOfStateTransfer, new Object());
		}
		catch (RuntimeException ex)
		{
			getNCacheLog().Error("Bridge.SignalEndOfStateTransfer", ex.toString());
		}
	}

	public final HPTime GetCurrentBridgeTime()
	{
		return _timeServer.GetTime();
	}

	public final void SynchronizeTimeWithPeerNode()
	{
		// The passive node sets its TimeServer from this value when it handles the SynchronizeTime
		// notification.
		HPTime currentActiveNodeTime = _timeServer.GetTime();
		SendMessageToPeerBridgeNode(InterBridgeOpCodes.SynchronizeTime, currentActiveNodeTime);
	}

	private void SendMessageToPeerBridgeNode(InterBridgeOpCodes opCode, Object eventArg)
		{

		// Does nothing when the cache has been disposed; errors while sending are ignored.
		if (_cache != null)
		{
			try
			{
				_cache.SendNotification(opCode, eventArg);
			}
			catch (Exception e)
			{
			}
		}
		}

	/**
	 * Fires the stopped event first, while the queue, cache and replicators still exist. It then
	 * sets the thread flag and disposes the queue before the bridge thread is stopped. After that
	 * come the membership controller, the cache and the replicators, and the history manager last.
	 * Logs are flushed before the thread and cache go away.
	 */
	@Override
	final public void dispose()
	{		
		if (_bridgeStopped != null)
		{
			_bridgeStopped.fireEvents(true, null);				
		}
		_isThreadStopped = true;
		if (_queue != null)
		{
			_queue.dispose();
		}
		if (_bridgeThread != null && _bridgeThread.isAlive())		
		{
			try
			{
				if (_bridgeThread.isAlive())
				{
					getNCacheLog().Flush();
					_bridgeThread.stop();
				}
			}
			catch (Exception e)
			{
			}
		}		
		if (_bridgeMembershipController != null)
			{
			_bridgeMembershipController.dispose();
			_bridgeMembershipController = null;
			}		
		if (_cache != null)
		{
			getNCacheLog().Flush();
			_cache.dispose();
			_cache = null;
		}		
		for (BridgeReplicator operationReplicator : _operationReplicators.values())
		{
			operationReplicator.Stop(false);
			operationReplicator.dispose();
		}
		// Emptying the map means another Start builds replicators from id 0 again.
		_operationReplicators.clear();
		if (_bridgeOpHistoryMgr != null)
		{
			_bridgeOpHistoryMgr.Stop();
			_bridgeOpHistoryMgr.dispose();
		}
	}
	
	/**
	 * Returns the listener map of the start-state-transfer event, or null if that event is absent.
	 */
	public final HashMap<NEventStart, NEventEnd> getStateTransferInvocationList()
	{
		if(_startStateTransferEvent!=null){
			return _startStateTransferEvent.getInvocationList();
		}
		return null;
	}
}

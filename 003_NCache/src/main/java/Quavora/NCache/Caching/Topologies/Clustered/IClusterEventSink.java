/*
 * Contract for handling a Function received from the cluster member at src and returning its
 * result. The second overload also returns two values through RefObject out-parameters: an address
 * the operation was replicated to and a Message. Implementations report lock, state-transfer,
 * suspect and timeout failures through the declared checked exceptions, and callers must handle
 * all of them.
 */
package Quavora.NCache.Caching.Topologies.Clustered;

import Quavora.NCache.Caching.Exceptions.StateTransferException;
import Quavora.NCache.Cluster.Message;
import Quavora.NCache.Common.Exceptions.SuspectedException;
import Quavora.NCache.Common.Exceptions.TimeoutException;
import Quavora.NCache.Common.Net.Address;

import com.quavora.jvcache.runtime.exceptions.CacheException;
import com.quavora.jvcache.runtime.exceptions.GeneralFailureException;
import com.quavora.jvcache.runtime.exceptions.LockingException;
import com.quavora.jvcache.runtime.exceptions.OperationFailedException;
import com.quavora.jvcache.runtime.exceptions.StreamException;

import tangible.RefObject;

public interface IClusterEventSink {
    Object HandleClusterMessage(Address src, Function func) throws OperationFailedException, StreamException, GeneralFailureException, StateTransferException, LockingException, CacheException, SuspectedException, TimeoutException;

    /**
     * The RefObject arguments are out-parameters the handler may fill, so callers should read them
     * only after it returns.
     */
    Object HandleClusterMessage(Address src, Function func, RefObject<Address> replicatedTo, RefObject<Message> seqMessage) throws OperationFailedException, StreamException, GeneralFailureException, StateTransferException, LockingException, CacheException, SuspectedException, TimeoutException;
}

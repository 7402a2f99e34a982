// Part of the stand-in cluster layer (see ClusterCacheBase): an operation queued for the replica.
package Quavora.NCache.Caching.Topologies.Clustered;

public class ReplicationOperation {

    private final Function _operation;
    private final int _size;
    private final Object[] _userPayLoad;
    private final long _payLoadSize;

    public ReplicationOperation(Function operation, int size, Object[] userPayLoad, long payLoadSize) {
        _operation = operation;
        _size = size;
        _userPayLoad = userPayLoad;
        _payLoadSize = payLoadSize;
    }

    public Function getOperation() {
        return _operation;
    }
}

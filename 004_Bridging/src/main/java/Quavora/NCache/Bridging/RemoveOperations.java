package Quavora.NCache.Bridging;

public interface RemoveOperations {
    /**
     * Receives the transfer ID, routing ID, an old operation ID and a flag.
     */
    void invoke(Object transferIdRemove, int routingId, long oldOpID,boolean oldOpersionExceedQueCount);
}

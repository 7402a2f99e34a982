/*
 * Callback taking one int replicator value and returning nothing.
 */
package Quavora.NCache.Bridging;

public interface RemoveReplicatorFromStateTransfer {
    void invoke(int replicator);
}

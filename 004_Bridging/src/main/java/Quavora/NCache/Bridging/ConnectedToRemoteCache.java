/*
 * Callback taking one int replicator ID and returning nothing.
 */
package Quavora.NCache.Bridging;

public interface ConnectedToRemoteCache {
    void invoke(int replicatorId);
}

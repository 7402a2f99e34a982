/*
 * Supplier contract returning a coordinator cache ID as a String.
 */
package Quavora.NCache.Bridging;

public interface GetBridgeCoordinatorCache {
    String invoke();
}

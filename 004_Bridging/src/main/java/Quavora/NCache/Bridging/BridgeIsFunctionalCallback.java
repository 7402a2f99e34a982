/*
 * Callback contract with one invoke method that takes no arguments and returns nothing.
 */
package Quavora.NCache.Bridging;

public interface BridgeIsFunctionalCallback {
    void invoke();
}

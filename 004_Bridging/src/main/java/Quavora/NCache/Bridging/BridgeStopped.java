/*
 * Callback contract whose single invoke method takes nothing and returns nothing.
 */
package Quavora.NCache.Bridging;

public interface BridgeStopped {
    void invoke();
}

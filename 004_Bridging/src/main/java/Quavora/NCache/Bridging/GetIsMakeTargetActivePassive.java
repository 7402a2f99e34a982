/*
 * Supplier contract returning a boolean through a single invoke method.
 */
package Quavora.NCache.Bridging;

public interface GetIsMakeTargetActivePassive {
    boolean invoke();
}

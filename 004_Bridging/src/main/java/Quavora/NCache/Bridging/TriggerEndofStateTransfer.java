/*
 * Callback taking one int ID and returning nothing.
 */
package Quavora.NCache.Bridging;

public interface TriggerEndofStateTransfer
{
    void invoke(int id);
}

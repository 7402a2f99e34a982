/*
 * Callback taking one int ID and returning nothing.
 */
package Quavora.NCache.Bridging;

public interface TriggerStateTransfer
{
    void invoke(int id);
}

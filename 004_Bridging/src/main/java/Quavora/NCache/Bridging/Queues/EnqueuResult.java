/*
 * Outcomes reported when an operation is added to a bridge queue.
 */
package Quavora.NCache.Bridging.Queues;

public enum EnqueuResult {

    Success,
    Failure,
    NotEnoughSpace
}

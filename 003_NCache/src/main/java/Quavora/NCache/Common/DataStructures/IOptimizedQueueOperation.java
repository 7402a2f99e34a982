package Quavora.NCache.Common.DataStructures;

/**
 * An operation in a queue that keeps only the latest operation per key.
 */
public interface IOptimizedQueueOperation {

    int getSize();

    Object getData();
}

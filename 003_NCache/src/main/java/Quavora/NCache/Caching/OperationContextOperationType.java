/*
 * Operation kinds: a cache operation or a bridge operation.
 */
package Quavora.NCache.Caching;

public enum OperationContextOperationType {

    CacheOperation,
    BridgeOperation
}

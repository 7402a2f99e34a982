/*
 * Keys under which OperationContext stores its values.
 */
package Quavora.NCache.Caching;

public enum OperationContextFieldName {

    OperationType,
    RaiseCQNotification,
    IntendedRecipient,
    ClientLastViewId,
    BridgeOpTimeStamp
}

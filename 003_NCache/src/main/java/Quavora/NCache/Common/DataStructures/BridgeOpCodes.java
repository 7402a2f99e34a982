package Quavora.NCache.Common.DataStructures;

/**
 * What a bridge operation does: a cache operation to replicate, or a message between bridge nodes.
 */
public enum BridgeOpCodes {

    Add,
    Update,
    Remove,
    Clear,
    AddHint,
    AddSyncDependency,
    UpdateIndice,
    RegisterKeyNotification,
    UnregisterKeyNotification,
    AddDepKeyList,
    RemoveDepKeyList,
    RemoveGroup,
    RemoveKeyDep,
    OpenStream,
    CloseStream,
    WriteToStream,
    SignalEndOfStateTransfer,
    SetBridgeCoordinator,
    SetBridgeSrcCaches,
    SetKeyList,
    SynchronizeTime
}

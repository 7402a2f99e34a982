package Quavora.NCache.Common.DataStructures;

/**
 * Where a bridge stands in taking a source cache's existing items.
 */
public enum StateTransferStatus {

    NEEED_STATE_TRANSFER,
    UNDER_STATE_TRANSFER,
    NO_NEED_FOR_STATE_TRANSFER,
    STATE_TRANSFER_COMPLETED
}

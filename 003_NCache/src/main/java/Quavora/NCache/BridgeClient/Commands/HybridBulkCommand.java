/*
 * Wraps an already serialized batch of bridge operations as the single operation entry of a
 * BRIDGE_HYBRID_BULK command, which BridgeBroker.SendCommand then sends.
 */
package Quavora.NCache.BridgeClient.Commands;

import com.quavora.ncache.common.protobuf.BridgeHybridBulkCommandProtocol;
import com.quavora.ncache.common.protobuf.CommandProtocol;

import com.google.protobuf.ByteString;

/**
 * Sends a compact-serialized BridgeOperation[] to the bridge's queue.
 */
public class HybridBulkCommand extends CommandBase {

    private final byte[] _operations;

    public HybridBulkCommand(byte[] operations) {
        _operations = operations;
    }

    @Override
    protected CommandProtocol.Command.Builder BuildCommand() {
        // ByteString.copyFrom copies the array when the command is built, so the message holds the
        // bytes as they were at that moment.
        return CommandProtocol.Command.newBuilder().setType(CommandProtocol.Command.Type.BRIDGE_HYBRID_BULK)
                .setBridgeHybridBulkCommand(BridgeHybridBulkCommandProtocol.BridgeHybridBulkCommand.newBuilder().addOperation(ByteString.copyFrom(_operations)));
    }
}

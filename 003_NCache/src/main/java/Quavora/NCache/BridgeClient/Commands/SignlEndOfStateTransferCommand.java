/*
 * Builds a BRIDGE_SIGNAL_END_OF_STATE_TRANSFER command with no data of its own; its type alone
 * tells the bridge that the transfer ended.
 */
package Quavora.NCache.BridgeClient.Commands;

import com.quavora.ncache.common.protobuf.BridgeSignalEndOfStateTransferCommandProtocol;
import com.quavora.ncache.common.protobuf.CommandProtocol;

/**
 * Tells the bridge that the state transfer is over.
 */
public class SignlEndOfStateTransferCommand extends CommandBase {

    @Override
    protected CommandProtocol.Command.Builder BuildCommand() {
        // The empty sub-message is still set, so the command carries that field next to its type.
        return CommandProtocol.Command.newBuilder().setType(CommandProtocol.Command.Type.BRIDGE_SIGNAL_END_OF_STATE_TRANSFER)
                .setBridgeSignlEndOfStateTransferCommand(BridgeSignalEndOfStateTransferCommandProtocol.BridgeSignalEndOfStateTransferCommand.newBuilder());
    }
}

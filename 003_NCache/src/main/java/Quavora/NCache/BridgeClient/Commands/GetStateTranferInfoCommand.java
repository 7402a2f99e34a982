package Quavora.NCache.BridgeClient.Commands;

import com.quavora.ncache.common.protobuf.CommandProtocol;

/**
 * Asks for the bridge's state transfer; the answer is a compact-serialized StateTransferInfo.
 */
public class GetStateTranferInfoCommand extends CommandBase {

    @Override
    protected CommandProtocol.Command.Builder BuildCommand() {
        return CommandProtocol.Command.newBuilder().setType(CommandProtocol.Command.Type.BRIDGE_GET_STATE_TRANSFER_INFO);
    }
}

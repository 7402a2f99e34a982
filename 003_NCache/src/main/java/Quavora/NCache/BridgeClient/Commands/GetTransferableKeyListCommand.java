package Quavora.NCache.BridgeClient.Commands;

import com.quavora.ncache.common.protobuf.CommandProtocol;

/**
 * Asks for the keys the bridge still waits for; the answer is a compact-serialized ArrayList.
 */
public class GetTransferableKeyListCommand extends CommandBase {

    @Override
    protected CommandProtocol.Command.Builder BuildCommand() {
        return CommandProtocol.Command.newBuilder().setType(CommandProtocol.Command.Type.BRIDGE_GET_TRANSFERABLE_KEY_LIST);
    }
}

/*
 * Builds a BRIDGE_SYNC_TIME command whose only content is the request id;
 * CommandResponse.ParseResponse keeps the serialized reply bytes for getValue.
 */
package Quavora.NCache.BridgeClient.Commands;

import com.quavora.ncache.common.protobuf.BridgeSyncTimeProtocol;
import com.quavora.ncache.common.protobuf.CommandProtocol;

/**
 * Asks for the bridge's clock; the answer is a compact-serialized double.
 */
public class BridgeSyncTimeCommand extends CommandBase {

    @Override
    protected CommandProtocol.Command.Builder BuildCommand() {
        // _requestId is read at build time, so it must be set before ToByte.
        return CommandProtocol.Command.newBuilder().setType(CommandProtocol.Command.Type.BRIDGE_SYNC_TIME)
                .setBridgeSyncTimeCommand(BridgeSyncTimeProtocol.BridgeSyncTimeCommand.newBuilder().setRequestId(_requestId));
    }
}

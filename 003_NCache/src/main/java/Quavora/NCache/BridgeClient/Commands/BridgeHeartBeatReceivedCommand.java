/*
 * Builds a Command that carries only the heartbeat-received type; CommandBase adds the request id
 * and the length frame in ToByte.
 */
package Quavora.NCache.BridgeClient.Commands;

import com.quavora.ncache.common.protobuf.CommandProtocol;

/**
 * Acknowledges a heartbeat of the bridge.
 */
public class BridgeHeartBeatReceivedCommand extends CommandBase {

    @Override
    protected CommandProtocol.Command.Builder BuildCommand() {
        return CommandProtocol.Command.newBuilder().setType(CommandProtocol.Command.Type.BRIDGE_HEART_BEAT_RECEIVED);
    }
}

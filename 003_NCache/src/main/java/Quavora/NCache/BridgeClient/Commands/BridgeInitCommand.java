/*
 * Sends the bridge, client, cache and source ids in a BRIDGE_INIT command;
 * CommandResponse.getStartReplication reads the start-replication flag from the answer.
 */
package Quavora.NCache.BridgeClient.Commands;

import com.quavora.ncache.common.protobuf.BridgeInitCommandProtocol;
import com.quavora.ncache.common.protobuf.CommandProtocol;

/**
 * Joins the source cache to the bridge; the answer tells whether it is to replicate.
 */
public class BridgeInitCommand extends CommandBase {

    private final String _bridgeId;
    private final String _clientId;
    private final String _cacheId;
    private final String _srcUniqueId;

    public BridgeInitCommand(String bridgeId, String clientId, String cacheId, String srcUniqueId) {
        _bridgeId = bridgeId;
        _clientId = clientId;
        _cacheId = cacheId;
        _srcUniqueId = srcUniqueId;
    }

    @Override
    protected CommandProtocol.Command.Builder BuildCommand() {
        // The request id goes into the nested command here and into the outer Command in ToByte,
        // so setRequestId must be called before ToByte; protobuf setters reject null, so all four
        // ids must be non-null.
        return CommandProtocol.Command.newBuilder().setType(CommandProtocol.Command.Type.BRIDGE_INIT)
                .setBridgeInitCommand(BridgeInitCommandProtocol.BridgeInitCommand.newBuilder().setRequestId(_requestId)
                        .setBridgeId(_bridgeId).setClientId(_clientId).setCacheId(_cacheId).setSrcUniqueId(_srcUniqueId));
    }
}

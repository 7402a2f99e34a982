/*
 * Holds the bridge server in static fields. setProvider stores the server and wraps it in a new
 * RPCService, so the server and its RPC service always change together, and both getters return
 * null until setProvider has been called.
 */
package Quavora.NCache.SocketServer;

import Quavora.NCache.Common.RPCFramework.DotNetRPC.TargetObject;
import Quavora.NCache.Common.RPCFramework.RPCService;
import Quavora.NCache.Management.BridgeManagement.BridgeServer;

public final class BridgeProvider {

    private static BridgeServer _bridgeServer;
    private static RPCService<BridgeServer> _bridgeRPCService;

    public static BridgeServer getProvider() {
        return _bridgeServer;
    }

    public static void setProvider(BridgeServer value) {
        _bridgeServer = value;
        _bridgeRPCService = new RPCService(new TargetObject(value));
    }

    public static RPCService<BridgeServer> getBridgeRPCService() {
        return _bridgeRPCService;
    }

}

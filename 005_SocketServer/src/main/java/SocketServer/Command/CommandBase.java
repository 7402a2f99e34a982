package SocketServer.Command;

import Quavora.NCache.SocketServer.ClientManager;
import Quavora.NCache.SocketServer.Command.OperationResult;

import com.quavora.ncache.common.protobuf.CommandProtocol;

import java.util.ArrayList;
import java.util.List;

/**
 * A command a client sends: it executes and leaves its framed response packets behind.
 */
public abstract class CommandBase {

    protected List<byte[]> _serializedResponsePackets = new ArrayList<>();
    /** A command whose request id is "-2" gets no answer when it cannot be read. */
    public String immatureId = "-2";

    public abstract void ExecuteCommand(ClientManager clientManager, CommandProtocol.Command command) throws Exception;

    public List<byte[]> getSerializedResponsePackets() {
        return _serializedResponsePackets;
    }

    public OperationResult getOperationResult() {
        return OperationResult.Success;
    }

    public boolean getCanHaveLargedata() {
        return false;
    }
}

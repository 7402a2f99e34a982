/*
 * Builds a BRIDGE_SET_TRANSFERABLE_KEY_LIST command that carries the serialized key list; the
 * bytes are kept exactly as given until the command is built.
 */
package Quavora.NCache.BridgeClient.Commands;

import com.quavora.ncache.common.protobuf.CommandProtocol;
import com.quavora.ncache.common.protobuf.SetTransferableKeyListCommandProtocol;

import com.google.protobuf.ByteString;

/**
 * Tells the bridge the keys of a state transfer: a compact-serialized ArrayList.
 */
public class SetTranferableKeysListCommand extends CommandBase {

    private final byte[] _keyList;

    public SetTranferableKeysListCommand(byte[] keyList) {
        _keyList = keyList;
    }

    @Override
    protected CommandProtocol.Command.Builder BuildCommand() {
        // The whole serialized list goes in as one addKeyList entry and is copied by
        // ByteString.copyFrom at build time, so a null array fails here.
        return CommandProtocol.Command.newBuilder().setType(CommandProtocol.Command.Type.BRIDGE_SET_TRANSFERABLE_KEY_LIST)
                .setBridgeSetTransferableKeyListCommand(SetTransferableKeyListCommandProtocol.SetTransferableKeyListCommand.newBuilder().addKeyList(ByteString.copyFrom(_keyList)));
    }
}

package Quavora.NCache.BridgeClient.Commands;

import com.quavora.ncache.common.protobuf.CommandProtocol;

import java.nio.charset.StandardCharsets;

/**
 * A command to the bridge server. It goes out as a 10-byte ASCII decimal length, space padded,
 * then the protobuf Command; the answer with the same request id becomes its response.
 */
public abstract class CommandBase {

    public static final int CommandSizeHolderBytesCount = 10;

    protected long _requestId;
    private CommandResponse _response;

    public long getRequestId() {
        return _requestId;
    }

    public void setRequestId(long value) {
        _requestId = value;
    }

    public CommandResponse getResponse() {
        return _response;
    }

    public void setResponse(CommandResponse value) {
        _response = value;
    }

    /**
     * The command's type and content; the request id is set on it afterwards.
     */
    protected abstract CommandProtocol.Command.Builder BuildCommand();

    public byte[] ToByte() {
        byte[] command = BuildCommand().setRequestID(_requestId).build().toByteArray();
        byte[] header = String.format("%-" + CommandSizeHolderBytesCount + "d", command.length).getBytes(StandardCharsets.US_ASCII);
        byte[] framed = new byte[CommandSizeHolderBytesCount + command.length];
        System.arraycopy(header, 0, framed, 0, CommandSizeHolderBytesCount);
        System.arraycopy(command, 0, framed, CommandSizeHolderBytesCount, command.length);
        return framed;
    }
}

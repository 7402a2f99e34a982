/*
 * Pushes a LOGGING_INFO_MODIFIED_EVENT response that carries two logging switches to one client.
 */
package Quavora.NCache.SocketServer.EventTask;

import Quavora.NCache.SocketServer.ConnectionManager;

import com.quavora.ncache.common.protobuf.LoggingInfoModifiedEventResponseProtocol;
import com.quavora.ncache.common.protobuf.ResponseProtocol;

public final class LoggingInfoModifiedEvent implements IEventTask {

    private final boolean _enableErrorLogs;
    private final boolean _enableDetailedLogs;
    private final String _clientId;

    public LoggingInfoModifiedEvent(boolean enableErrorLogs, boolean enableDetailedLogs, String clientId) {
        _enableErrorLogs = enableErrorLogs;
        _enableDetailedLogs = enableDetailedLogs;
        _clientId = clientId;
    }

    @Override
    public void Process() {
        // Both booleans are copied as given, the error-log switch first and the detailed-log
        // switch second. A client that is no longer in the connection table gets nothing.
        ConnectionManager.SendToClient(_clientId, ResponseProtocol.Response.newBuilder()
                .setLoggingInfoModifiedEvent(LoggingInfoModifiedEventResponseProtocol.LoggingInfoModifiedEventResponse.newBuilder()
                        .setEnableErrorLogs(_enableErrorLogs).setEnableDetailedLogs(_enableDetailedLogs))
                .setResponseType(ResponseProtocol.Response.Type.LOGGING_INFO_MODIFIED_EVENT).build());
    }
}

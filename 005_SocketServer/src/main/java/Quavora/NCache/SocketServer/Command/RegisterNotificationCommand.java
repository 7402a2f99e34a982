/*
 * Handles REGISTER_NOTIF by converting the command's numeric notification type with
 * NotificationsType.forValue and passing it to the client's executer. On success it answers with
 * an empty REGISTER_NOTIF response, and any exception becomes an exception response with the
 * request id.
 */
package Quavora.NCache.SocketServer.Command;

import Quavora.NCache.SocketServer.ClientManager;
import Quavora.NCache.SocketServer.NotificationsType;

import SocketServer.Command.CommandBase;

import Util.ResponseHelper;

import com.quavora.ncache.common.protobuf.CommandProtocol;
import com.quavora.ncache.common.protobuf.RegisterNotificationResponseProtocol;
import com.quavora.ncache.common.protobuf.ResponseProtocol;

/**
 * Registers the client for one kind of cache event, or unregisters it.
 */
public class RegisterNotificationCommand extends CommandBase {

    @Override
    public void ExecuteCommand(ClientManager clientManager, CommandProtocol.Command command) {
        try {
            // Before INITIALIZE the executer is null, so this throws. The catch then turns that
            // into an exception response rather than a failure of the connection.
            clientManager.getCmdExecuter().RegisterNotification(NotificationsType.forValue(command.getRegisterNotifCommand().getNotificationType()));
            ResponseProtocol.Response response = ResponseProtocol.Response.newBuilder()
                    .setRegisterNotifResponse(RegisterNotificationResponseProtocol.RegisterNotificationResponse.newBuilder())
                    .setRequestId(command.getRequestID())
                    .setResponseType(ResponseProtocol.Response.Type.REGISTER_NOTIF).build();
            // The response has no content beyond its type and the echoed request id.
            _serializedResponsePackets.add(ResponseHelper.SerializeResponse(response));
        } catch (Exception exc) {
            _serializedResponsePackets.add(ResponseHelper.SerializeExceptionResponse(exc, command.getRequestID()));
        }
    }
}

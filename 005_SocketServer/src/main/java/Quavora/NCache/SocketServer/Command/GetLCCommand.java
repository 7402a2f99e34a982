/*
 * Returns licence data from LicenseManager for the requested op code as an LC_DATA response queued
 * in _serializedResponsePackets; errors are answered with an exception response. Unlike its
 * sibling commands it has no CommandInfo or parse step and reads the protobuf sub-message
 * directly.
 */
package Quavora.NCache.SocketServer.Command;

import Quavora.NCache.SocketServer.ClientManager;

import SocketServer.Command.CommandBase;

import Util.ResponseHelper;

import com.quavora.ncache.common.protobuf.CommandProtocol;
import com.quavora.ncache.common.protobuf.GetLCCommandProtocol;
import com.quavora.ncache.common.protobuf.LCDataResponseProtocol;
import com.quavora.ncache.common.protobuf.ResponseProtocol;
import com.quavora.ncache.licensing.LicenseManager;
import com.google.protobuf.ByteString;

/**
 * Executes the GetLCDataCommand and returns the licence data for the requested op code.
 */
public class GetLCCommand extends CommandBase {

    @Override
    public void ExecuteCommand(ClientManager clientManager, CommandProtocol.Command command) {
        byte[] data = null;
        GetLCCommandProtocol.GetLCCommand lcCommand = command.getGetLCDataCommand();
        try {

            byte[] licenseData = null;
            // Any failure from getLCData is swallowed here, leaving licenseData null when the
            // response is built below.
            try {
                licenseData = LicenseManager.getLCData(lcCommand.getOpCode());
            } catch (Exception e) {
            }

            // The response carries the outer command's request id.
            ResponseProtocol.Response response = ResponseProtocol.Response.newBuilder().setLCResponse(LCDataResponseProtocol.LCDataResponse.newBuilder().setLcData(ByteString.copyFrom(licenseData))).setRequestId(command.getRequestID()).setResponseType(ResponseProtocol.Response.Type.LC_DATA).build();
            this._serializedResponsePackets.add(ResponseHelper.SerializeResponse(response));
        } catch (Exception exc) {
            _serializedResponsePackets.add(
                    ResponseHelper.SerializeExceptionResponse(exc, command.getRequestID()));
        }

    }
}

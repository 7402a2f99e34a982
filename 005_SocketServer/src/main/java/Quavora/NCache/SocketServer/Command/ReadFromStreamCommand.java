/*
 * Reads a range of bytes from a cache stream for a client. It returns them in a READ_FROM_STREAM
 * response, or queues an exception response if the read throws.
 */
package Quavora.NCache.SocketServer.Command;

import Quavora.NCache.Caching.OperationContext;
import Quavora.NCache.Caching.OperationContextFieldName;
import Quavora.NCache.Caching.OperationContextOperationType;
import Quavora.NCache.Common.DataStructures.VirtualArray;
import Quavora.NCache.SocketServer.ClientManager;
import Quavora.NCache.SocketServer.NCache;

import SocketServer.Command.CommandBase;

import Util.ResponseHelper;

import com.quavora.ncache.common.protobuf.CommandProtocol;
import com.quavora.ncache.common.protobuf.ReadFromStreamCommandProtocol;
import com.quavora.ncache.common.protobuf.ReadFromStreamResponseProtocol;
import com.quavora.ncache.common.protobuf.ResponseProtocol;
import com.google.protobuf.ByteString;

import java.util.ArrayList;

import tangible.RefObject;

public class ReadFromStreamCommand extends CommandBase
{

	@Override
	public void ExecuteCommand(ClientManager clientManager, CommandProtocol.Command command)
	{
		ReadFromStreamCommandProtocol.ReadFromStreamCommand readFromStreamCommand = command.getReadFromStreamCommand();

		int bytesRead = 0;
		ArrayList<byte[]> buffer = null;
		VirtualArray vBuffer = null;
		try
		{
			// ReadFromStream fills the buffer through this RefObject wrapper and returns the byte
			// count, so argvalue is copied back after the call.
			RefObject<VirtualArray> vBufferRef = new RefObject<VirtualArray>(vBuffer);
			bytesRead = ((NCache)clientManager.getCmdExecuter()).getCache().ReadFromStream(vBufferRef, readFromStreamCommand.getKey(), readFromStreamCommand.getLockHandle(), readFromStreamCommand.getOffset(), readFromStreamCommand.getLength(), new OperationContext(OperationContextFieldName.OperationType, OperationContextOperationType.CacheOperation));
			vBuffer = vBufferRef.argvalue;
		}
		catch (Exception e)
		{
			_serializedResponsePackets.add(ResponseHelper.SerializeExceptionResponse(e, command.getRequestID()));
			return;
		}
		
		ReadFromStreamResponseProtocol.ReadFromStreamResponse.Builder readFromStreamResponse = ReadFromStreamResponseProtocol.ReadFromStreamResponse.newBuilder();
		ResponseProtocol.Response.Builder response = ResponseProtocol.Response.newBuilder();

		// Segments are copied only when something was read, so a read of zero bytes sends a
		// response with no buffers.
		if (bytesRead > 0)
		{
			
			// Each segment of the VirtualArray's base array becomes a separate buffer entry in the
			// response, in order.
			for (byte[] bufferSegment : vBuffer.getBaseArray())
			{
				readFromStreamResponse.addBuffer(ByteString.copyFrom(bufferSegment));
			}
		}

		// The byte count is set on every successful response, including when it is zero.
		readFromStreamResponse.setBytesRead(bytesRead);
		response.setRequestId(command.getRequestID());
		response.setResponseType(ResponseProtocol.Response.Type.READ_FROM_STREAM);
		response.setReadFromStreamResponse(readFromStreamResponse);
		
		_serializedResponsePackets.add(ResponseHelper.SerializeResponse(response.build()));
	}
}

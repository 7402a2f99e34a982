/*
 * Replays a batch of cache operations sent from a bridge. The command's payload is decompressed,
 * deserialized into an array of BridgeOperation objects, and each one is dispatched by op code to
 * the matching call on the client's cache. When one operation throws, the failure is recorded
 * against that operation and the rest still run. After the loop, the map of failed operations is
 * serialized into a HYBRID_BULK response for the request id. Parse errors, or errors outside the
 * loop, instead queue an exception response and set the result to Failure.
 */
package Quavora.NCache.SocketServer.Command;

import Quavora.NCache.Caching.AutoExpiration.ExpirationHint;
import Quavora.NCache.Caching.CacheEntry;
import Quavora.NCache.Caching.CacheSynchronization.CacheSyncDependency;
import Quavora.NCache.Caching.CallbackInfo;
import Quavora.NCache.Caching.LockAccessType;
import Quavora.NCache.Caching.OperationContext;
import Quavora.NCache.Caching.OperationContextFieldName;
import Quavora.NCache.Caching.OperationContextOperationType;
import Quavora.NCache.Caching.Topologies.Clustered.Operations.CloseStreamOperation;
import Quavora.NCache.Caching.Topologies.Clustered.Operations.OpenStreamOperation;
import Quavora.NCache.Caching.Topologies.Clustered.Operations.WriteToStreamOperation;
import Quavora.NCache.Common.BitSet;
import Quavora.NCache.Common.CompressionUtil;
import Quavora.NCache.Common.DataStructures.BridgeOperation;
import Quavora.NCache.SocketServer.ClientManager;
import Quavora.NCache.SocketServer.ICommandExecuter;
import Quavora.NCache.SocketServer.NCache;
import Quavora.NCache.SocketServer.SocketServer;

import SocketServer.Command.CommandBase;

import Util.ResponseHelper;

import com.quavora.ncache.common.protobuf.CommandProtocol;
import com.quavora.ncache.common.protobuf.HybridBulkCommandProtocol;
import com.quavora.ncache.common.protobuf.HybridBulkResponseProtocol;
import com.quavora.ncache.common.protobuf.ResponseProtocol;
import com.quavora.ncache.serialization.standard.io.ObjectInputStream;
import com.quavora.ncache.serialization.standard.io.ObjectOutputStream;
import com.google.protobuf.ByteString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

public class HybridBulkCommand extends CommandBase
{
	/**
	 * Holds the fields ParseCommand extracts from the protobuf command: the request id as text,
	 * the flag bits and the joined payload bytes.
	 */
	private static final class CommandInfo
	{

		public String RequestId;
		public BitSet Flag;
		public byte[] buffer;

		/**
		 * The copy is shallow, so the clone shares the same BitSet and byte array as the original.
		 */
		@Override
		public CommandInfo clone() {

            CommandInfo varCopy = new CommandInfo();

            varCopy.RequestId = this.RequestId;
            varCopy.Flag = this.Flag;
            varCopy.buffer = this.buffer;

                return varCopy;
            }
	}

	/**
	 * Starts as Success and is set to Failure only by the error paths in ExecuteCommand.
	 */
	private OperationResult _getResult = OperationResult.Success;

	@Override
	public OperationResult getOperationResult()
	{
		return _getResult;
	}

	@Override
	public boolean getCanHaveLargedata()
	{
		return false;
	}


	@Override
	@SuppressWarnings("unchecked")
	public void ExecuteCommand(ClientManager clientManager, CommandProtocol.Command command)
	{
		CommandInfo cmdInfo = new CommandInfo();
		byte[] data = null;
		try
		{
			// Any exception while parsing ends the command here, and the IllegalArgumentException
			// branch also logs it when error logging is on.
			cmdInfo = ParseCommand(command, clientManager).clone();
		}
		catch (IllegalArgumentException arEx)
		{
			if (SocketServer.getLogger().getIsErrorLogsEnabled())
				SocketServer.getLogger().getNCacheLog().Error("HybridBulk", "command: " + command + " Error" + arEx);
				_getResult = OperationResult.Failure;
				// An exception response is queued only when immatureId is not "-2"; otherwise the
				// command returns without adding a packet.
				if (!immatureId.equals("-2"))
					_serializedResponsePackets.add(ResponseHelper.SerializeExceptionResponse(arEx, command.getRequestID()));
				return;
		}
		catch (RuntimeException exc)
		{
			_getResult = OperationResult.Failure;
			if (!immatureId.equals("-2"))
				_serializedResponsePackets.add(ResponseHelper.SerializeExceptionResponse(exc, command.getRequestID()));
				return;
		}

		try
		{
			ICommandExecuter cmdExecuter = clientManager.getCmdExecuter();
			NCache nCache = cmdExecuter instanceof NCache ? (NCache) cmdExecuter : null;

			// Decompress uses the flag bits taken from the command to produce the serialized
			// operation array.
			data = CompressionUtil.Decompress(cmdInfo.buffer, cmdInfo.Flag);
			// Maps each BridgeOperation that threw to its exception. The map is sent back even
			// when empty, so an empty map means no operation threw.
			HashMap failedOperations = new HashMap();
            ByteArrayInputStream dataStream = new  ByteArrayInputStream(data);
			ObjectInput objectInput = new com.quavora.ncache.serialization.standard.io.ObjectInputStream(dataStream, "");
			Object deserialized = objectInput.readObject();
			// Anything other than a BridgeOperation array leaves this null, which skips the loop
			// and still sends a response with an empty failure map.
			BridgeOperation sent_operations[] = deserialized instanceof BridgeOperation[] ? (BridgeOperation[]) deserialized : null;
			if (sent_operations != null)
			{
				// Declared outside the loop so the catch block can key the failure map by the
				// operation that was running.
				BridgeOperation operation = null;
				String group = null;
				String subgroup = null;
				if (SocketServer.getLogger().getIsDetailedLogsEnabled())
					SocketServer.getLogger().getNCacheLog().CriticalInfo("Bridge.HybridBulkCommand", "Operations Send From Bridge: " + sent_operations.length);
				for (int i = 0; i < sent_operations.length; i++)
				{
					// Each operation has its own try, so an exception is recorded and the loop
					// moves on to the next index instead of aborting the batch.
					try
					{
						operation = sent_operations[i];
						if (operation != null && SocketServer.getLogger().getIsDetailedLogsEnabled())
							SocketServer.getLogger().getNCacheLog().CriticalInfo("Bridge.HybridBulkCommand", "Operations Send From Bridge Value: " + operation.getKey() + ":" + operation.getOpCode()); 
						// Null entries are skipped and are not recorded as failures.
						if (operation != null)
						{
                            CallbackInfo updateCallback, removeCallback;
                            Object o;
                            Object opData;
							switch (operation.getOpCode())
							{
								// Add and Update unpack a CacheEntry and pass its group and
								// subgroup, which are null when the entry has no group info. The
								// bridge timestamp goes in as a separate argument rather than
								// through PopulateOperationContext.
								case Add:
									o = operation.getKey();
									 opData = operation.getData();
									CacheEntry entry = opData instanceof CacheEntry ? (CacheEntry) opData : null;
									group = entry.getGroupInfo() != null ? entry.getGroupInfo().getGroup() : null;
									subgroup = entry.getGroupInfo() != null ? entry.getGroupInfo().getSubGroup() : null;
									nCache.getCache().Add(o, entry.getValue(), entry.getExpirationHint(), entry.getSyncDependency(), entry.getEvictionHint(), group, subgroup, entry.getQueryInfo(), entry.getFlag(), null, null, new OperationContext(OperationContextFieldName.OperationType, OperationContextOperationType.BridgeOperation), entry.getBridgeOpTimeStamp());
									break;

								// Insert gets the same entry fields as Add, without Add's two
								// trailing null arguments.
								case Update:
									o = operation.getKey();
									opData = operation.getData();
									entry = opData instanceof CacheEntry ? (CacheEntry) opData : null;
									group = entry.getGroupInfo() != null ? entry.getGroupInfo().getGroup() : null;
									subgroup = entry.getGroupInfo() != null ? entry.getGroupInfo().getSubGroup() : null;
									nCache.getCache().Insert(o, entry.getValue(), entry.getExpirationHint(), entry.getSyncDependency(), entry.getEvictionHint(), group, subgroup, entry.getQueryInfo(), entry.getFlag(), new OperationContext(OperationContextFieldName.OperationType, OperationContextOperationType.BridgeOperation), entry.getBridgeOpTimeStamp());
									break;

								case Remove:
									o = operation.getKey();
									BitSet flags = new BitSet();
									if (operation.getDoWriteBehind())
									        flags.SetBit((byte) 0x02); //This is the bit for setting DoWriteBehind
 									// The key is cast to String, so a key of any other type throws
 									// ClassCastException and ends up in the failure map.
 									nCache.getCache().Remove((String) o, flags, null, null,  0L, LockAccessType.IGNORE_LOCK, null, PopulateOperationContext(operation)); 
 									break;

								case Clear:
									nCache.getCache().Clear(PopulateOperationContext(operation));
									break;

								case AddHint:
									o = operation.getKey();
									opData = operation.getData();
									ExpirationHint hint = opData instanceof ExpirationHint ? (ExpirationHint) opData : null;
									nCache.getCache().AddExpirationHint(o, hint, PopulateOperationContext(operation));
									break;

								case AddSyncDependency:
									o = operation.getKey();
									opData = operation.getData();
									CacheSyncDependency dependency = opData instanceof CacheSyncDependency ? (CacheSyncDependency) opData : null;
									nCache.getCache().AddSyncDependency(o, dependency, PopulateOperationContext(operation));
									break;

								case UpdateIndice:
									o = operation.getKey();
									// The value that is read is discarded; only the Get call on
									// the key is made.
									nCache.getCache().Get(o);
									break;

								case RegisterKeyNotification:
									o = operation.getKey();
									opData = operation.getData();
									// The data is read as an array whose index 0 is the update
									// callback and index 1 the remove callback. A slot that is not
									// a CallbackInfo becomes null.
									Object[] notifications = opData instanceof Object[] ? (Object[]) opData : null;
									updateCallback = notifications[0] instanceof CallbackInfo ? (CallbackInfo) notifications[0] : null;
									removeCallback = notifications[1] instanceof CallbackInfo ? (CallbackInfo) notifications[1] : null;
									nCache.getCache().RegisterKeyNotificationCallback((String) o, updateCallback, removeCallback, PopulateOperationContext(operation));
									break;

								case UnregisterKeyNotification:
									o = operation.getKey();
									opData = operation.getData();
									notifications = opData instanceof Object[] ? (Object[]) opData : null;
									updateCallback = notifications[0] instanceof CallbackInfo ? (CallbackInfo) notifications[0] : null;
									removeCallback = notifications[1] instanceof CallbackInfo ? (CallbackInfo) notifications[1] : null;
									nCache.getCache().UnregisterKeyNotificationCallback((String) o, updateCallback, removeCallback, PopulateOperationContext(operation));
									break;

								// These four op codes read the key but make no cache call, so they
								// neither change the cache nor add to the failure map.
								case AddDepKeyList:
									o = operation.getKey();
									break;

								case RemoveDepKeyList:
									o = operation.getKey();
									break;

								case RemoveGroup:
									o = operation.getKey();
									break;

								case RemoveKeyDep:
									o = operation.getKey();
									break;

								// Stream operations take their key and lock handle from the
								// operation data, not from the BridgeOperation key.
								case OpenStream:
									opData = operation.getData();
									OpenStreamOperation openStream = opData instanceof OpenStreamOperation ? (OpenStreamOperation) opData : null;
									nCache.getCache().OpenStream(openStream.getKey(), openStream.getLockHandle(), openStream.getMode(), openStream.getGroup(), openStream.getSubGroup(), openStream.getExpirationHint(), openStream.getEvictionHint(), PopulateOperationContext(operation));
									break;

								case CloseStream:
									opData = operation.getData();
									CloseStreamOperation closeStream = opData instanceof CloseStreamOperation ? (CloseStreamOperation) opData : null;
									nCache.getCache().CloseStream(closeStream.getKey(), closeStream.getLockHandle(), PopulateOperationContext(operation));
									break;

								case WriteToStream:
									opData = operation.getData();
									WriteToStreamOperation writeStream = opData instanceof WriteToStreamOperation ? (WriteToStreamOperation) opData : null;
									nCache.getCache().WriteToStream(writeStream.getKey(), writeStream.getLockHandle(), writeStream.getBuffer(), writeStream.getSrcOffset(), writeStream.getDstOffset(), writeStream.getLength(), PopulateOperationContext(operation));
									break;
							}
						}
					}
					catch (Exception e)
					{
						failedOperations.put(operation, e);
					}
				}
			}
			
			// The response is built only after every array entry has been visited, and the
			// serialized failure map is its whole payload.
			ResponseProtocol.Response.Builder rspBuilder = ResponseProtocol.Response.newBuilder();
			HybridBulkResponseProtocol.HybridBulkResponse.Builder commandResponse = HybridBulkResponseProtocol.HybridBulkResponse.newBuilder();
			try {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				ObjectOutput outputStream = new ObjectOutputStream(stream, "");
				outputStream.writeObject(failedOperations);
				outputStream.flush();
				commandResponse.setBinaryResult(ByteString.copyFrom(stream.toByteArray()));
			}
			catch (IOException iOException) {
				// Rethrown so the outer catch turns a serialization error into an exception
				// response with a Failure result.
				throw iOException;
			}
			rspBuilder.setHybridBulkResponse(commandResponse);
			// ParseCommand stored the request id as a decimal string, so parsing it here gives
			// back the original long.
			rspBuilder.setRequestId(Long.parseLong(cmdInfo.RequestId));
			rspBuilder.setResponseType(ResponseProtocol.Response.Type.HYBRID_BULK);
			ResponseProtocol.Response response = rspBuilder.build();
			_serializedResponsePackets.add(ResponseHelper.SerializeResponse(response));
		}
		catch (Exception exc)
		{
			// Any error outside the per-operation loop, including decompression or
			// deserialization, replaces the normal response with an exception response.
			_getResult = OperationResult.Failure;
			_serializedResponsePackets.add(ResponseHelper.SerializeExceptionResponse(exc, command.getRequestID()));
		}
		
	}

	private CommandInfo ParseCommand(CommandProtocol.Command command, ClientManager clientManager)
	{
		CommandInfo cmdInfo = new CommandInfo();
		HybridBulkCommandProtocol.HybridBulkCommand hybridBulkCommand = command.getHybridBulkCommand();
		// The protobuf int flag is cast to byte, so only its low eight bits reach the BitSet; for
		// example, 0x102 becomes 0x02.
		cmdInfo.Flag = new BitSet((byte) hybridBulkCommand.getFlag());
		cmdInfo.RequestId = new Long(command.getRequestID()).toString();
		// copyFrom on the list of ByteStrings joins the chunks in order into one array, so a
		// payload split across several entries is put back together here.
		cmdInfo.buffer = ByteString.copyFrom(hybridBulkCommand.getDataList()).toByteArray();

		return cmdInfo;
	}

	/**
	 * Returns the OperationContext for a bridge operation, carrying the operation's timestamp.
	 */
	private OperationContext PopulateOperationContext(BridgeOperation operation)
	{
		// A fresh context is built on each call, so no context object is shared between
		// operations.
		OperationContext oc = new OperationContext();
		oc.Add(OperationContextFieldName.OperationType, OperationContextOperationType.BridgeOperation);
		oc.Add(OperationContextFieldName.BridgeOpTimeStamp, operation.getBridgeOpTimeStamp());
		return oc;
	}

}

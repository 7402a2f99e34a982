/*
 * Builds bridge operations, cache entries and HYBRID_BULK commands, shared by the bridge and event
 * tests. op and entry build the items, and command serializes them as one array into a single data
 * entry of the command.
 */
package Quavora.NCache.SocketServer;

import Quavora.NCache.Caching.CacheEntry;
import Quavora.NCache.Caching.UserBinaryObject;
import Quavora.NCache.Common.DataStructures.BridgeOpCodes;
import Quavora.NCache.Common.DataStructures.BridgeOperation;
import Quavora.NCache.Common.Stats.HPTime;

import com.quavora.ncache.common.protobuf.CommandProtocol;
import com.quavora.ncache.common.protobuf.HybridBulkCommandProtocol;
import com.quavora.ncache.serialization.standard.CompactBinaryFormatter;
import com.google.protobuf.ByteString;

import java.nio.charset.StandardCharsets;

/**
 * Bulks of operations as a bridge sends them to a target cache.
 */
public final class Bulk {

    public static BridgeOperation op(BridgeOpCodes opCode, String key, Object data) {
        // Stamps each operation with the current HPTime.
        return new BridgeOperation(opCode, key, data, 0, new HPTime().getCurrentTime());
    }

    public static CacheEntry entry(String value) {
        // The value is stored as UTF-8 bytes, which tests read back with new String or
        // toStringUtf8.
        return new CacheEntry(new UserBinaryObject(value.getBytes(StandardCharsets.UTF_8)), null, null);
    }

    public static CommandProtocol.Command.Builder command(BridgeOperation... operations) throws Exception {
        // The flag is 0, and the serialized array goes into one data entry, so one command carries
        // every operation in order.
        return CommandProtocol.Command.newBuilder().setType(CommandProtocol.Command.Type.HYBRID_BULK)
                .setHybridBulkCommand(HybridBulkCommandProtocol.HybridBulkCommand.newBuilder().setFlag(0)
                        .addData(ByteString.copyFrom(CompactBinaryFormatter.toByteBuffer(operations, ""))));
    }
}

/*
 * Tests continuous queries and streams over the socket, using a cache "shop" whose config indexes
 * com.acme.Product under type id 1 with attributes Name and Price. Items carry query info in that
 * layout, built by product(). In the first test, one connection searches and registers a query
 * while another connection changes items, and the changes must arrive as query callbacks. In the
 * second test, a stream is opened for writing, written and closed in one bulk command, then
 * reopened, read back from an offset, and found again through key enumeration.
 */
package Quavora.NCache.SocketServer;

import static org.junit.jupiter.api.Assertions.*;

import Quavora.NCache.Caching.CacheEntry;
import Quavora.NCache.Caching.Topologies.Clustered.Operations.CloseStreamOperation;
import Quavora.NCache.Caching.Topologies.Clustered.Operations.WriteToStreamOperation;
import Quavora.NCache.Common.DataStructures.BridgeOpCodes;

import com.quavora.ncache.common.protobuf.CommandProtocol;
import com.quavora.ncache.common.protobuf.EnumerationPointerProtocol;
import com.quavora.ncache.common.protobuf.GetNextChunkCommandProtocol;
import com.quavora.ncache.common.protobuf.KeyValueProtocol;
import com.quavora.ncache.common.protobuf.OpenStreamCommandProtocol;
import com.quavora.ncache.common.protobuf.ReadFromStreamCommandProtocol;
import com.quavora.ncache.common.protobuf.RegisterCQCommandProtocol;
import com.quavora.ncache.common.protobuf.ResponseProtocol;
import com.quavora.ncache.common.protobuf.SearchCQCommandProtocol;
import com.quavora.ncache.common.protobuf.UnRegisterCQCommandProtocol;
import com.quavora.ncache.common.protobuf.ValueWithTypeProtocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class QueriesAndStreamsTest {

    private static int port;

    @BeforeAll
    static void start() throws Exception {
        // The index lists attributes in the order Name, Price, and the lists built by product()
        // must follow the same order.
        port = Service.start(Service.install(Service.ENTERPRISE), "cache.shop=cache(name='shop';class='shop';)cache-classes(shop=local-cache("
                + "query-indexes(com.acme.Product(id='1';attributes='Name,Price';))))");
    }

    /**
     * Builds an entry whose value is the name and whose query info maps type id 1 to the attribute
     * values as strings; for example product("apple", 5) gives {1: ["apple", "5"]}.
     */
    private static CacheEntry product(String name, int price) {
        CacheEntry entry = Bulk.entry(name);
        HashMap queryInfo = new HashMap();
        queryInfo.put(1, new ArrayList(Arrays.asList(name, String.valueOf(price))));
        entry.setQueryInfo(queryInfo);
        return entry;
    }

    @Test
    void continuousQueriesFollowTheItemsAttributes() throws Exception {
        // "client" holds the query and "bridge" makes the changes, so the callbacks have to cross
        // from one connection to the other.
        try (TestClient client = new TestClient(port); TestClient bridge = new TestClient(port)) {
            client.connect("shop", "watcher");
            bridge.connect("shop", "writer");
            // apple costs 5 and melon costs 20, so only melon is above the threshold of 10.
            bridge.call(Bulk.command(Bulk.op(BridgeOpCodes.Add, "apple", product("apple", 5)), Bulk.op(BridgeOpCodes.Add, "melon", product("melon", 20))));
            // Value for the query's "?", sent as text "10" with type java.lang.Integer.
            KeyValueProtocol.KeyValue price = KeyValueProtocol.KeyValue.newBuilder().setKey("Price")
                    .addValue(ValueWithTypeProtocol.ValueWithType.newBuilder().setType("java.lang.Integer").setValue("10")).build();
            String query = "SELECT com.acme.Product WHERE this.Price > ?";

            // The search returns the keys that match now: only "melon" (20 > 10), not "apple" (5).
            ResponseProtocol.Response search = client.call(CommandProtocol.Command.newBuilder().setType(CommandProtocol.Command.Type.SEARCH_CQ)
                    .setSearchCQCommand(SearchCQCommandProtocol.SearchCQCommand.newBuilder().setQuery(query).setNotifyAdd(true).setNotifyRemove(true)
                            .setClientUniqueId("q1").addValues(price)));
            assertEquals(Arrays.asList("melon"), search.getSearchCQResponse().getKeysList());
            // Registration uses the same query, values and client unique id as the search, and
            // must get the same server id that the search reported.
            String cqId = client.call(CommandProtocol.Command.newBuilder().setType(CommandProtocol.Command.Type.REGISTER_CQ)
                    .setRegisterCQCommand(RegisterCQCommandProtocol.RegisterCQCommand.newBuilder().setQuery(query).setNotifyAdd(true).setNotifyRemove(true)
                            .setClientUniqueId("q1").addValues(price))).getRegisterCQResponse().getCqId();
            assertEquals(search.getSearchCQResponse().getCqId(), cqId);
            // "ten" cannot become an Integer. The server must answer with EXCEPTION, and the
            // connection stays usable for the calls that follow.
            KeyValueProtocol.KeyValue bad = KeyValueProtocol.KeyValue.newBuilder().setKey("Price")
                    .addValue(ValueWithTypeProtocol.ValueWithType.newBuilder().setType("java.lang.Integer").setValue("ten")).build();
            assertEquals(ResponseProtocol.Response.Type.EXCEPTION, client.call(CommandProtocol.Command.newBuilder().setType(CommandProtocol.Command.Type.SEARCH_CQ)
                    .setSearchCQCommand(SearchCQCommandProtocol.SearchCQCommand.newBuilder().setQuery(query).setClientUniqueId("q2").addValues(bad))).getResponseType());

            // apple rises from 5 to 15 and so enters the result set; since notifyAdd is set, a
            // callback with the key and query id must arrive.
            bridge.call(Bulk.command(Bulk.op(BridgeOpCodes.Update, "apple", product("apple", 15))));
            ResponseProtocol.Response entered = client.next();
            assertEquals("apple", entered.getCQCallbackResponse().getKey());
            assertEquals(cqId, entered.getCQCallbackResponse().getQueryId());

            // Unregistering takes the server id from registration together with the client's own
            // id "q1".
            assertEquals(ResponseProtocol.Response.Type.UNREGISTER_CQ, client.call(CommandProtocol.Command.newBuilder().setType(CommandProtocol.Command.Type.UNREGISTER_CQ)
                    .setUnRegisterCQCommand(UnRegisterCQCommandProtocol.UnRegisterCQCommand.newBuilder().setServerUniqueId(cqId).setClientUniqueId("q1"))).getResponseType());
            bridge.call(Bulk.command(Bulk.op(BridgeOpCodes.Remove, "melon", null)));
            // melon leaves the result set, but the query is gone; none() waits 500 ms and must
            // come back empty.
            assertNull(client.none());
        }
    }

    @Test
    void streamsAndEnumerationWorkOverTheSocket() throws Exception {
        try (TestClient client = new TestClient(port)) {
            client.connect("shop", "streamer");
            // The handle from this mode-2 open is the one the write and close operations below
            // must present.
            String lockHandle = client.call(CommandProtocol.Command.newBuilder().setType(CommandProtocol.Command.Type.OPEN_STREAM)
                    .setOpenStreamCommand(OpenStreamCommandProtocol.OpenStreamCommand.newBuilder().setKey("video").setStreamMode(2))).getOpenStreamResponse().getLockHandle();
            byte[] data = "frames".getBytes();
            // The write and the close travel in one bulk command, and the close releases the
            // handle before a new open is made.
            client.call(Bulk.command(Bulk.op(BridgeOpCodes.WriteToStream, "video", new WriteToStreamOperation("video", lockHandle, data, 0, 0, data.length)),
                    Bulk.op(BridgeOpCodes.CloseStream, "video", new CloseStreamOperation("video", lockHandle))));
            // A second open, in mode 0, gives the handle the read uses.
            String reader = client.call(CommandProtocol.Command.newBuilder().setType(CommandProtocol.Command.Type.OPEN_STREAM)
                    .setOpenStreamCommand(OpenStreamCommandProtocol.OpenStreamCommand.newBuilder().setKey("video").setStreamMode(0))).getOpenStreamResponse().getLockHandle();

            // Reading from offset 1 with length 100 returns the rest of the 6-byte "frames": 5
            // bytes, "rames".
            ResponseProtocol.Response read = client.call(CommandProtocol.Command.newBuilder().setType(CommandProtocol.Command.Type.READ_FROM_STREAM)
                    .setReadFromStreamCommand(ReadFromStreamCommandProtocol.ReadFromStreamCommand.newBuilder().setKey("video").setLockHandle(reader).setOffset(1).setLength(100)));
            assertEquals(5, read.getReadFromStreamResponse().getBytesRead());
            // The buffer can be longer than the bytes read, so only the first 5 characters are
            // compared.
            assertEquals("rames", read.getReadFromStreamResponse().getBuffer(0).toStringUtf8().substring(0, 5));
            // An unknown lock handle must be refused with an exception.
            assertEquals(ResponseProtocol.Response.Type.EXCEPTION, client.call(CommandProtocol.Command.newBuilder().setType(CommandProtocol.Command.Type.READ_FROM_STREAM)
                    .setReadFromStreamCommand(ReadFromStreamCommandProtocol.ReadFromStreamCommand.newBuilder().setKey("video").setLockHandle("wrong").setLength(1))).getResponseType());

            // The enumeration pointer starts at chunk id -1, and the intended recipient matches
            // the client id "streamer". The stream's key must be listed, and the pointer must come
            // back disposed.
            ResponseProtocol.Response chunk = client.call(CommandProtocol.Command.newBuilder().setType(CommandProtocol.Command.Type.GET_NEXT_CHUNK).setIntendedRecipient("streamer")
                    .setGetNextChunkCommand(GetNextChunkCommandProtocol.GetNextChunkCommand.newBuilder()
                            .setEnumerationPointer(EnumerationPointerProtocol.EnumerationPointer.newBuilder().setId("e1").setChunkId(-1))));
            assertTrue(chunk.getGetNextChunkResponse().getKeysList().contains("video"));
            assertTrue(chunk.getGetNextChunkResponse().getEnumerationPointer().getIsDisposed(), "the last chunk");
        }
    }
}

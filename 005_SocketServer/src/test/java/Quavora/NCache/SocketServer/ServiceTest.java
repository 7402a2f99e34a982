/*
 * Checks connection setup and cache-level queries against a cache "orders" that is configured with
 * compact types and encryption. It verifies that a client can only initialize against a registered
 * cache name. It also checks the compact type string, the encryption settings, the licence data
 * for op codes 1 to 6 against what LicenseManager gives in this process, and that a heartbeat gets
 * an answer.
 */
package Quavora.NCache.SocketServer;

import static org.junit.jupiter.api.Assertions.*;

import com.quavora.ncache.common.protobuf.CommandProtocol;
import com.quavora.ncache.common.protobuf.GetCompactTypesCommandProtocol;
import com.quavora.ncache.common.protobuf.GetEncryptionCommandProtocol;
import com.quavora.ncache.common.protobuf.GetLCCommandProtocol;
import com.quavora.ncache.common.protobuf.ResponseProtocol;
import com.quavora.ncache.licensing.LicenseManager;
import com.quavora.ncache.serialization.standard.CompactBinaryFormatter;

import java.util.Arrays;
import java.util.HashMap;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServiceTest {

    private static int port;

    @BeforeAll
    static void start() throws Exception {
        // Declares compact type Product with id '1' and turns encryption on with key 'k1'; both
        // are read back below.
        port = Service.start(Service.install(Service.ENTERPRISE), "cache.orders=cache(name='orders';class='orders';)cache-classes(orders=local-cache("
                + "compact-types(Product='1';)encryption(enabled='true';key='k1';)))");
    }

    @Test
    void aClientConnectsToANamedCacheOnly() throws Exception {
        try (TestClient client = new TestClient(port); TestClient other = new TestClient(port)) {
            ResponseProtocol.Response connected = client.connect("orders", "client-1");
            assertEquals(ResponseProtocol.Response.Type.INITIALIZE, connected.getResponseType());
            // The cache type reported at initialization is the configured class, "local-cache".
            assertEquals("local-cache", connected.getInitializeResponse().getCacheType());

            // Uses a second connection, because the refusal must not depend on the first client's
            // state.
            ResponseProtocol.Response refused = other.connect("unknown", "client-2");
            assertEquals(ResponseProtocol.Response.Type.EXCEPTION, refused.getResponseType());
            assertEquals("Cache is not registered", refused.getException().getMessage());
        }
    }

    @Test
    void answersTheCacheAndLicenceQueries() throws Exception {
        try (TestClient client = new TestClient(port)) {
            client.connect("orders", "client-3");

            ResponseProtocol.Response types = client.call(CommandProtocol.Command.newBuilder().setType(CommandProtocol.Command.Type.GET_COMPACT_TYPES)
                    .setGetCompactTypesCommand(GetCompactTypesCommandProtocol.GetCompactTypesCommand.newBuilder()));
            // The compact types come back as the type name followed by its id in double quotes,
            // here Product"1".
            assertEquals("Product\"1\"", types.getGetCompactTypes().getCompactTypeString());

            ResponseProtocol.Response encryption = client.call(CommandProtocol.Command.newBuilder().setType(CommandProtocol.Command.Type.GET_ENCRYPTION)
                    .setGetEncryptionCommand(GetEncryptionCommandProtocol.GetEncryptionCommand.newBuilder()));
            // The encryption settings arrive as a serialized HashMap, and the flag is the string
            // "true", not a Boolean.
            HashMap info = (HashMap) CompactBinaryFormatter.fromByteBuffer(encryption.getGetEncryptionResponse().getEncryptionString().toByteArray(), "");
            assertEquals("true", info.get("enabled"));

            // For each op code 1 through 6, the bytes sent over the socket must equal
            // LicenseManager.getLCData(op) called in this process; the message names the op that
            // failed.
            for (int op = 1; op <= 6; op++) {
                ResponseProtocol.Response lc = client.call(CommandProtocol.Command.newBuilder().setType(CommandProtocol.Command.Type.GET_LC_DATA)
                        .setGetLCDataCommand(GetLCCommandProtocol.GetLCCommand.newBuilder().setOpCode(op)));
                assertArrayEquals(LicenseManager.getLCData(op), lc.getLCResponse().getLcData().toByteArray(), "op " + op);
            }

            // Uses send rather than call and then reads the reply separately; a HEART_BEAT command
            // must be answered with a HEART_BEAT response.
            client.send(CommandProtocol.Command.newBuilder().setType(CommandProtocol.Command.Type.HEART_BEAT));
            assertEquals(ResponseProtocol.Response.Type.HEART_BEAT, client.next().getResponseType());
        }
    }
}

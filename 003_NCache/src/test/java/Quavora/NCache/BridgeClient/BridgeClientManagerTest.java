/*
 * Tests the bridge client against a fake bridge on a loopback socket. The tests cover bounded
 * reconnect attempts that end in a callback, a join command carrying the bridge and cache ids, and
 * a failed time sync that surfaces as an error. They also cover a source cache that retries failed
 * state-transfer requests until its items go out, and a send after disconnect that fails. The fake
 * bridge reads length-prefixed protobuf Commands and writes Responses framed the same way.
 */
package Quavora.NCache.BridgeClient;

import static org.junit.jupiter.api.Assertions.*;

import Quavora.NCache.BridgeClient.Communication.Connection;
import Quavora.NCache.BridgeClient.Communication.ConnectionException;
import Quavora.NCache.Caching.Cache;
import Quavora.NCache.Caching.Caches;
import Quavora.NCache.Common.DataStructures.BridgeOperation;
import Quavora.NCache.Common.DataStructures.StateTransferInfo;
import Quavora.NCache.Common.DataStructures.StateTransferStatus;
import Quavora.NCache.Common.Event.NEvent;
import Quavora.NCache.Common.Logger.NCacheLogger;
import Quavora.NCache.Common.Stats.HPTime;

import com.google.protobuf.ByteString;
import com.quavora.ncache.common.protobuf.BridgeInitResponseProtocol;
import com.quavora.ncache.common.protobuf.BridgeStateTransferInfoResponseProtocol;
import com.quavora.ncache.common.protobuf.BridgeSyncTimeResponseProtocol;
import com.quavora.ncache.common.protobuf.CommandProtocol;
import com.quavora.ncache.common.protobuf.ExceptionResponseProtocol;
import com.quavora.ncache.common.protobuf.ResponseProtocol;
import com.quavora.ncache.serialization.standard.CompactBinaryFormatter;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

class BridgeClientManagerTest {

    /**
     * Builds a manager aimed at the fake bridge through its Initialize properties: bridge id b1,
     * one server, and the socket's ephemeral port.
     */
    private static BridgeClientManager manager(ServerSocket bridge, NEvent initialized) throws Exception {
        BridgeClientManager manager = new BridgeClientManager(new NCacheLogger("bridge-client-test"), initialized);
        HashMap<String, String> properties = new HashMap<>();
        properties.put("id", "b1");
        properties.put("servers", "127.0.0.1");
        properties.put("port", String.valueOf(bridge.getLocalPort()));
        manager.Initialize(properties);
        return manager;
    }

    /**
     * Maps one parsed command to the reply to send; a thrown exception drops the link.
     */
    private interface Answer {
        ResponseProtocol.Response.Builder apply(CommandProtocol.Command command) throws Exception;
    }

    /** Serves the bridge's socket as a bridge does, one link after another: every command gets the answer. */
    private static void serve(ServerSocket bridge, Answer answer) {
        Thread peer = new Thread(() -> {
            // Loops over connections so that a client that reconnects finds the bridge again; the
            // loop ends once the test closes the server socket.
            while (!bridge.isClosed()) {
                try (Socket link = bridge.accept()) {
                    DataInputStream in = new DataInputStream(link.getInputStream());
                    OutputStream out = link.getOutputStream();
                    // Serves commands until a read or write fails, for example when the client
                    // closes the link; the catch then drops that link and accept waits for the
                    // next.
                    while (true) {
                        byte[] header = new byte[10];
                        in.readFully(header);
                        // The header is ten ASCII characters of length: a 42-byte body arrives as
                        // "42" plus eight spaces, and trim removes the padding before parsing.
                        byte[] body = new byte[Integer.parseInt(new String(header, StandardCharsets.US_ASCII).trim())];
                        in.readFully(body);
                        CommandProtocol.Command command = CommandProtocol.Command.parseFrom(body);
                        // The request id is copied from the command so the client can pair the
                        // reply with its waiting request.
                        byte[] payload = answer.apply(command).setRequestId(command.getRequestID()).build().toByteArray();
                        // %-10d left-justifies the length in ten characters, matching the header
                        // format read above.
                        out.write(String.format("%-10d", payload.length).getBytes(StandardCharsets.US_ASCII));
                        out.write(payload);
                    }
                } catch (Exception closed) {
                }
            }
        });
        // A daemon thread, so a peer blocked in accept does not hold up the JVM after the tests.
        peer.setDaemon(true);
        peer.start();
    }

    /**
     * A successful join: a BRIDGE_INIT response that asks to start replication.
     */
    private static ResponseProtocol.Response.Builder joined() {
        return ResponseProtocol.Response.newBuilder().setResponseType(ResponseProtocol.Response.Type.BRIDGE_INIT)
                .setBridgeInitResponse(BridgeInitResponseProtocol.BridgeInitResponse.newBuilder().setStartReplication(true));
    }

    /**
     * An EXCEPTION response with a message, which the client must treat as a failure of that
     * command.
     */
    private static ResponseProtocol.Response.Builder failed() {
        return ResponseProtocol.Response.newBuilder().setResponseType(ResponseProtocol.Response.Type.EXCEPTION)
                .setException(ExceptionResponseProtocol.ExceptionResponse.newBuilder().setMessage("not now"));
    }

    @Test
    void reconnectingStopsAfterItsAttemptsAndThenCallsBack() throws Exception {
        // Port 0 picks a free port, and the loopback address keeps the bridge local.
        try (ServerSocket bridge = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            AtomicInteger accepted = new AtomicInteger();
            // Accepts each link and closes it at once, counting it, so every connect succeeds but
            // no reply ever comes.
            Thread dropper = new Thread(() -> {
                try {
                    while (true) {
                        bridge.accept().close();
                        accepted.incrementAndGet();
                    }
                } catch (Exception closed) {
                }
            });
            dropper.setDaemon(true);
            dropper.start();
            BridgeClientManager manager = manager(bridge, new NEvent("initialized", null));

            // The first connect made by Start gets no join reply, so the manager is not started.
            manager.Start();
            assertFalse(manager.getIsStarted());

            CountDownLatch calledBack = new CountDownLatch(1);
            // Three further attempts, with 10 as the second argument, and a callback that must run
            // once the attempts stop.
            manager.EstablishConnection(3, 10, calledBack::countDown);
            assertTrue(calledBack.await(20, TimeUnit.SECONDS));
            // The pause lets any extra attempt arrive before the count: one link from Start plus
            // three retries makes four.
            Thread.sleep(500);
            assertEquals(1 + 3, accepted.get());
        }
    }

    @Test
    void startJoinsTheBridgeWithTheSourceIdsAndATimeRequestTheBridgeFailsIsAnError() throws Exception {
        try (ServerSocket bridge = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            List<CommandProtocol.Command> received = new CopyOnWriteArrayList<>();
            // Records every command; only BRIDGE_INIT succeeds, so every other command gets an
            // EXCEPTION reply.
            serve(bridge, command -> {
                received.add(command);
                return command.getType() == CommandProtocol.Command.Type.BRIDGE_INIT ? joined() : failed();
            });
            List<Object> initialized = new CopyOnWriteArrayList<>();
            NEvent initializedEvent = new NEvent("initialized", null);
            // The listener records the first argument the event is raised with.
            initializedEvent.addNEventListners(args -> initialized.add(args[0]), null);
            BridgeClientManager manager = manager(bridge, initializedEvent);
            // Set before Start, because the join command that Start sends carries both ids.
            manager.setCacheID("orders");
            manager.setSrcCacheUniqueID("orders:1");

            manager.Start();

            assertTrue(manager.getIsStarted());
            CommandProtocol.Command init = received.get(0);
            assertEquals(CommandProtocol.Command.Type.BRIDGE_INIT, init.getType());
            assertEquals("b1", init.getBridgeInitCommand().getBridgeId());
            assertEquals("orders", init.getBridgeInitCommand().getCacheId());
            assertEquals("orders:1", init.getBridgeInitCommand().getSrcUniqueId());
            // The initialized event fired once, with true, after the join succeeded.
            assertEquals(List.of(true), initialized);

            TimeSynchronizer synchronizer = new TimeSynchronizer();
            // The time request goes through the manager; the bridge's failed reply must surface as
            // IllegalStateException, and the request must be the second command the bridge saw.
            synchronizer.Iniatialize(manager);
            assertThrows(IllegalStateException.class, () -> synchronizer.GetServerTime(new HPTime()));
            assertEquals(CommandProtocol.Command.Type.BRIDGE_SYNC_TIME, received.get(1).getType());
            manager.dispose();
        }
    }

    @Test
    void aSourceCacheWhoseFirstRequestsFailSendsItsItemsWhenTheBridgeAnswers() throws Exception {
        try (ServerSocket bridge = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            List<CommandProtocol.Command.Type> received = new CopyOnWriteArrayList<>();
            List<String> sent = new CopyOnWriteArrayList<>();
            serve(bridge, command -> {
                received.add(command.getType());
                // Each reply starts as the response type named like the command, so a command gets
                // a matching response unless a case fills it in.
                ResponseProtocol.Response.Builder answer = ResponseProtocol.Response.newBuilder().setResponseType(ResponseProtocol.Response.Type.valueOf(command.getType().name()));
                switch (command.getType()) {
                    case BRIDGE_INIT:
                        return joined();
                    case BRIDGE_HYBRID_BULK:
                        // The bulk command carries the operations as one serialized
                        // BridgeOperation array in its first entry; the keys are collected to
                        // check what the source sent.
                        for (BridgeOperation operation : (BridgeOperation[]) CompactBinaryFormatter.fromByteBuffer(command.getBridgeHybridBulkCommand().getOperation(0).toByteArray(), "")) {
                            sent.add(operation.getKey());
                        }
                        return answer;
                    case BRIDGE_SIGNAL_END_OF_STATE_TRANSFER:
                        return answer;
                    default:
                        // the first time sync, status query and key list fail once
                        if (Collections.frequency(received, command.getType()) == 1) {
                            return failed();
                        }
                }
                // A later try gets a reply that fills both the sync-time and the state-transfer
                // payloads, so whichever one the command reads is present. The payloads are the
                // current time in ms as a serialized double and a status that asks for a state
                // transfer.
                StateTransferInfo info = new StateTransferInfo();
                info.setStatus(StateTransferStatus.NEEED_STATE_TRANSFER);
                return answer.setBridgeSyncTimeResponse(BridgeSyncTimeResponseProtocol.BridgeSyncTimeResponse.newBuilder()
                                .setSerializedInfo(ByteString.copyFrom(CompactBinaryFormatter.toByteBuffer((double) System.currentTimeMillis(), ""))))
                        .setBridgeStateTransferInfoResponse(BridgeStateTransferInfoResponseProtocol.BridgeStateTransferInfoResponse.newBuilder()
                                .setSerializedInfo(ByteString.copyFrom(CompactBinaryFormatter.toByteBuffer(info, ""))));
            });
            // The cache's configuration names the fake bridge by id, server and port, so the
            // cache's own bridge client connects to it.
            Cache source = Caches.start("src", "partitioned-replicas-server(bridge(id='b1';servers='127.0.0.1';port='" + bridge.getLocalPort() + "';))");
            try {
                // One item, so the bulk transfer must carry exactly key a.
                Caches.insert(source, "a", "1", null);
                // Waits up to 20 s for the end-of-transfer signal; if it times out, the message
                // lists the commands that were seen.
                assertTrue(Caches.waitUntil(() -> received.contains(CommandProtocol.Command.Type.BRIDGE_SIGNAL_END_OF_STATE_TRANSFER), 20000), received.toString());
                assertEquals(List.of("a"), sent);
                // Two key-list commands: the first one failed, and the second is the retry.
                assertEquals(2, Collections.frequency(received, CommandProtocol.Command.Type.BRIDGE_SET_TRANSFERABLE_KEY_LIST));
            } finally {
                // Disposed in finally so the cache stops even when an assert fails.
                source.dispose();
            }
        }
    }

    @Test
    void aSendAfterDisconnectFails() throws Exception {
        try (ServerSocket bridge = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            Connection connection = new Connection(new NEvent("received", null), new NEvent("lost", null), new NCacheLogger("bridge-client-test"));
            // Connect succeeds without a matching accept because the server socket's backlog takes
            // the link.
            assertTrue(connection.Connect("127.0.0.1", bridge.getLocalPort()));
            connection.Disconnect();
            // The preemptive timeout fails the test if the send blocks instead of throwing
            // ConnectionException.
            assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertThrows(ConnectionException.class, () -> connection.SendCommand(new byte[1], false)));
        }
    }
}

package Quavora.NCache.BridgeClient;

import static org.junit.jupiter.api.Assertions.*;

import Quavora.NCache.Common.Event.NEvent;
import Quavora.NCache.Common.Logger.NCacheLogger;
import Quavora.NCache.Common.Stats.HPTime;

import com.quavora.ncache.common.protobuf.BridgeInitResponseProtocol;
import com.quavora.ncache.common.protobuf.CommandProtocol;
import com.quavora.ncache.common.protobuf.ExceptionResponseProtocol;
import com.quavora.ncache.common.protobuf.ResponseProtocol;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

class BridgeClientManagerTest {

    private static BridgeClientManager manager(ServerSocket bridge, NEvent initialized) throws Exception {
        BridgeClientManager manager = new BridgeClientManager(new NCacheLogger("bridge-client-test"), initialized);
        HashMap<String, String> properties = new HashMap<>();
        properties.put("id", "b1");
        properties.put("servers", "127.0.0.1");
        properties.put("port", String.valueOf(bridge.getLocalPort()));
        manager.Initialize(properties);
        return manager;
    }

    @Test
    void reconnectingStopsAfterItsAttemptsAndThenCallsBack() throws Exception {
        try (ServerSocket bridge = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            AtomicInteger accepted = new AtomicInteger();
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

            manager.Start();
            assertFalse(manager.getIsStarted());

            CountDownLatch calledBack = new CountDownLatch(1);
            manager.EstablishConnection(3, 10, calledBack::countDown);
            assertTrue(calledBack.await(20, TimeUnit.SECONDS));
            Thread.sleep(500);
            assertEquals(1 + 3, accepted.get());
        }
    }

    @Test
    void startJoinsTheBridgeWithTheSourceIdsAndATimeRequestTheBridgeFailsIsAnError() throws Exception {
        try (ServerSocket bridge = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            List<CommandProtocol.Command> received = new CopyOnWriteArrayList<>();
            Thread peer = new Thread(() -> {
                try (Socket link = bridge.accept()) {
                    DataInputStream in = new DataInputStream(link.getInputStream());
                    OutputStream out = link.getOutputStream();
                    while (true) {
                        byte[] header = new byte[10];
                        in.readFully(header);
                        byte[] body = new byte[Integer.parseInt(new String(header, StandardCharsets.US_ASCII).trim())];
                        in.readFully(body);
                        CommandProtocol.Command command = CommandProtocol.Command.parseFrom(body);
                        received.add(command);
                        ResponseProtocol.Response.Builder response = ResponseProtocol.Response.newBuilder().setRequestId(command.getRequestID());
                        if (command.getType() == CommandProtocol.Command.Type.BRIDGE_INIT) {
                            response.setResponseType(ResponseProtocol.Response.Type.BRIDGE_INIT)
                                    .setBridgeInitResponse(BridgeInitResponseProtocol.BridgeInitResponse.newBuilder().setStartReplication(true));
                        } else {
                            response.setResponseType(ResponseProtocol.Response.Type.EXCEPTION)
                                    .setException(ExceptionResponseProtocol.ExceptionResponse.newBuilder().setMessage("no clock"));
                        }
                        byte[] payload = response.build().toByteArray();
                        out.write(String.format("%-10d", payload.length).getBytes(StandardCharsets.US_ASCII));
                        out.write(payload);
                    }
                } catch (Exception closed) {
                }
            });
            peer.setDaemon(true);
            peer.start();
            List<Object> initialized = new CopyOnWriteArrayList<>();
            NEvent initializedEvent = new NEvent("initialized", null);
            initializedEvent.addNEventListners(args -> initialized.add(args[0]), null);
            BridgeClientManager manager = manager(bridge, initializedEvent);
            manager.setCacheID("orders");
            manager.setSrcCacheUniqueID("orders:1");

            manager.Start();

            assertTrue(manager.getIsStarted());
            CommandProtocol.Command init = received.get(0);
            assertEquals(CommandProtocol.Command.Type.BRIDGE_INIT, init.getType());
            assertEquals("b1", init.getBridgeInitCommand().getBridgeId());
            assertEquals("orders", init.getBridgeInitCommand().getCacheId());
            assertEquals("orders:1", init.getBridgeInitCommand().getSrcUniqueId());
            assertEquals(List.of(true), initialized);

            TimeSynchronizer synchronizer = new TimeSynchronizer();
            synchronizer.Iniatialize(manager);
            assertThrows(IllegalStateException.class, () -> synchronizer.GetServerTime(new HPTime()));
            assertEquals(CommandProtocol.Command.Type.BRIDGE_SYNC_TIME, received.get(1).getType());
            manager.dispose();
        }
    }
}

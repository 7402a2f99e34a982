/*
 * Runs a bridge service in a separate process and drives its management interface from this JVM,
 * checking registration, the start and stop status, authorization, and the failure to save the
 * bridges. bridge builds the configuration that RegisterBridge takes, and home installs a fresh
 * product home that Service.spawn then runs from. All steps share one spawned service and must
 * stay in order, since each status check depends on the register, start, stop or unregister call
 * before it. The finally block destroys the service process even when an assertion fails.
 */
package Quavora.NCache.SocketServer;

import static org.junit.jupiter.api.Assertions.*;

import Quavora.NCache.Bridging.Configuration.BridgeConfiguration;
import Quavora.NCache.Bridging.Configuration.TargetCacheCofiguration;
import Quavora.NCache.Common.EncryptionUtil;
import Quavora.NCache.Common.Exceptions.ManagementException;
import Quavora.NCache.Management.BridgeManagement.BridgeServer;
import Quavora.NCache.Management.BridgeManagement.BridgeServiceBase;
import Quavora.NCache.ServiceControl.NBridgeService;

import belrano.Install;
import com.quavora.jvcache.runtime.util.TimeSpan;
import com.quavora.ncache.ncactivate.crypto.Crypto;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

class BridgeManagementTest {

    /**
     * Builds an active-active configuration with one bridge node on loopback port 7800 and one
     * target cache per given port, with ids t1, t2 and so on in argument order; with no ports the
     * target list stays empty, as in bridge("b1", 100).
     */
    static BridgeConfiguration bridge(String id, int queueSize, int... targetPorts) {
        BridgeConfiguration config = new BridgeConfiguration();
        config.setID(id);
        config.setTopology("active-active");
        config.setBridgeNodes("127.0.0.1");
        config.setBridgePort(7800);
        config.getQueueConfig().setSize(queueSize);
        for (int i = 0; i < targetPorts.length; i++) {
            TargetCacheCofiguration target = new TargetCacheCofiguration();
            target.setCacheId("t" + (i + 1));
            target.setServer("127.0.0.1");
            target.setPort(targetPorts[i]);
            config.getTargetCacheConfigList().add(target);
        }
        return config;
    }

    /** Installs the product in a new home folder, in a process of its own, and writes the settings. */
    static Path home(String settingsFile, String settings) throws Exception {
        Path home = Files.createTempDirectory("jvc-home");
        // Install runs in its own process with the encoded edition as its i= argument, and the
        // settings file is written only after it returns.
        Service.run(home, "", Install.class, "i=" + Crypto.Encode(Service.ENTERPRISE));
        Files.writeString(home.resolve("config").resolve(settingsFile), settings);
        return home;
    }

    @Test
    void managesBridgesFromAnotherProcess() throws Exception {
        // NBridgeService and BridgeServiceBase both connect to this management port; the service's
        // client port in the settings is a separate free port.
        int management = Service.freePort();
        Path home = home("jvc-bridge.properties", "ip=127.0.0.1\nport=" + Service.freePort() + "\nmanagement-port=" + management + "\n");
        Process service = Service.spawn(BridgeService.class, home, "127.0.0.1", management);
        try {
            BridgeServer server = new NBridgeService("127.0.0.1", management, true).GetBridgeServer(new TimeSpan(0, 5));
            // Two free ports give two targets, and GetBridgeConfiguration is later expected to
            // return both of them.
            server.RegisterBridge(bridge("b1", 100, Service.freePort(), Service.freePort()), false, false);
            // A second registration under the same id is refused even though its target list
            // differs.
            assertThrows(ManagementException.class, () -> server.RegisterBridge(bridge("b1", 100), false, false));

            // A second client on the same management port reads the state kept by the service, not
            // by the server object.
            BridgeServiceBase base = new BridgeServiceBase("127.0.0.1", management);
            assertTrue(base.IsBridgeRegistered("b1"));
            assertEquals(3, base.GetBridgeStatus("b1").getStatus(), "stopped");
            server.StartBridge("b1", null, null);
            assertEquals(5, base.GetBridgeStatus("b1").getStatus(), "running");
            assertTrue(base.GetRunningBridges().containsKey("b1"));
            assertTrue(base.IsActiveNode("b1"));
            assertEquals(2, server.GetBridgeConfiguration("b1").getTargetCacheConfigList().size());
            assertEquals(1, base.GetBridges().size());

            server.StopBridge("b1");
            assertEquals(3, base.GetBridgeStatus("b1").getStatus());
            server.UnRegisterBridge("b1");
            // For an id that is no longer registered, the status is 0 and no exception is thrown,
            // while StartBridge on an unknown id throws with the id in the message.
            assertEquals(0, base.GetBridgeStatus("b1").getStatus(), "not registered");
            assertFalse(base.IsBridgeRegistered("b1"));
            ManagementException unknown = assertThrows(ManagementException.class, () -> server.StartBridge("nope", null, null));
            assertEquals("nope is not registered", unknown.getMessage());

            // With no security file in the home, Authorize accepts null credentials.
            assertTrue(server.Authorize(null, null), "no security");
            // The security file is written while the service runs, and the next Authorize call is
            // expected to read it; its LDAP port is a free port with nothing listening, so the
            // call is expected to return false rather than throw.
            Files.writeString(home.resolve("config/jvc-security.conf"), "<security><enabled>true</enabled><ldap>127.0.0.1</ldap><port>" + Service.freePort()
                    + "</port><administrators><uid>cn=John,dc=example,dc=com</uid></administrators></security>");
            assertFalse(server.Authorize(EncryptionUtil.Encrypt("John"), EncryptionUtil.Encrypt("secret")), "the directory does not answer");

            // Files.delete succeeds only because earlier registrations wrote this store; putting a
            // directory under the same name makes the next save fail, which RegisterBridge must
            // report as a ManagementException.
            Path store = home.resolve("config/jvc-bridges.xml");
            Files.delete(store);
            Files.createDirectory(store);
            assertThrows(ManagementException.class, () -> server.RegisterBridge(bridge("b2", 100), false, false), "the bridges cannot be saved");
        } finally {
            service.destroy();
        }
    }
}

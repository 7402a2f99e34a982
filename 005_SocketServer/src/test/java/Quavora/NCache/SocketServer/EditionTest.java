package Quavora.NCache.SocketServer;

import static org.junit.jupiter.api.Assertions.*;

import com.quavora.ncache.common.protobuf.ResponseProtocol;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

class EditionTest {

    @Test
    void theExpressEditionRefusesRemoteClients() throws Exception {
        int port = Service.start(Service.install("JVC-EXP-4-1"), "cache.express=" + Service.local("express"));
        try (TestClient local = new TestClient(port); TestClient remote = new TestClient(InetAddress.getByName("127.0.0.2"), port)) {
            assertEquals(ResponseProtocol.Response.Type.INITIALIZE, local.connect("express", "local").getResponseType());
            assertEquals("Server can not accept remote clients in this edition of JvCache", remote.connect("express", "remote").getException().getMessage());
        }
    }

    @Test
    void theServiceDoesNotStartWithoutALicence() throws Exception {
        Path home = Files.createTempDirectory("jvc-unlicensed");
        // The child JVM reuses this classpath with jvc.home pointing at an empty temp folder, and
        // stderr is merged, so the exception text appears in the captured output.
        Process service = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
                "-Djvc.home=" + home, SocketServer.class.getName()).redirectErrorStream(true).start();
        // readAllBytes blocks until the child closes its output, so the exit code is read only
        // after the process has ended.
        String out = new String(service.getInputStream().readAllBytes());
        assertNotEquals(0, service.waitFor());
        assertTrue(out.contains("LicensingException: Invalid installCode"), out);
    }
}

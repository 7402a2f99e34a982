package Quavora.NCache.SocketServer;

import belrano.Install;
import com.quavora.ncache.ncactivate.crypto.Crypto;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Installs the product in a home folder of the test's own and starts the cache service there,
 * as its README says, on 127.0.0.1 and a free port.
 */
public final class Service {

    public static final String ENTERPRISE = "JVC-ENT-4-1:cpu,node:4.1";

    public static Path install(String installCode) throws Exception {
        Path home = Files.createTempDirectory("jvc-home");
        System.setProperty("jvc.home", home.toString());
        Install.main(new String[]{"i=" + Crypto.Encode(installCode)});
        return home;
    }

    public static String local(String name) {
        return "cache(name='" + name + "';class='" + name + "';)cache-classes(" + name + "=local-cache(clean-interval='1';))";
    }

    /** Starts the service with the lines of jvc-server.properties after ip and port; returns the port. */
    public static int start(Path home, String... config) throws Exception {
        Files.createDirectories(home.resolve("config"));
        Files.writeString(home.resolve("config/jvc-server.properties"), "ip=127.0.0.1\nport=0\n" + String.join("\n", config));
        SocketServer.Start();
        return ConnectionManager.getServerPort();
    }
}

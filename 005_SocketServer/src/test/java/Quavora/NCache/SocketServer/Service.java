package Quavora.NCache.SocketServer;

import belrano.Install;
import com.quavora.ncache.ncactivate.crypto.Crypto;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Installs the product in a home folder of the test's own and starts the cache service there,
 * as its README says, on 127.0.0.1 and a free port; runs programs in processes of their own.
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

    /**
     * Runs the program's main in its own process in the home folder, with the text as its input,
     * and returns what it printed.
     */
    public static String run(Path home, String input, Class<?> program, String... args) throws Exception {
        java.util.List<String> command = new java.util.ArrayList<>(java.util.List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Djvc.home=" + home, program.getName()));
        command.addAll(java.util.List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getOutputStream().write(input.getBytes());
        process.getOutputStream().close();
        String out = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return out;
    }

    /**
     * Starts the service (SocketServer or BridgeService) of the home folder in its own process
     * and waits until its management port at the address answers.
     */
    public static Process spawn(Class<?> service, Path home, String address, int managementPort) throws Exception {
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
                "-Djvc.home=" + home, service.getName()).redirectErrorStream(true).redirectOutput(home.resolve("service.log").toFile()).start();
        for (int i = 0; i < 100; i++) {
            try (java.net.Socket socket = new java.net.Socket(address, managementPort)) {
                return process;
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("The service did not start: " + Files.readString(home.resolve("service.log")));
    }

    /** A port that nothing listens on now. */
    public static int freePort() throws Exception {
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts the service with the lines of jvc-server.properties after ip and port; returns the port. */
    public static int start(Path home, String... config) throws Exception {
        Files.createDirectories(home.resolve("config"));
        Files.writeString(home.resolve("config/jvc-server.properties"), "ip=127.0.0.1\nport=0\nmanagement-port=0\n" + String.join("\n", config));
        SocketServer.Start();
        return ConnectionManager.getServerPort();
    }
}

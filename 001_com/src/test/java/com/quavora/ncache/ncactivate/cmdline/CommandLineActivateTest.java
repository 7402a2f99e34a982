/*
 * Checks command-line activation end to end: first the help text, then an online request that a
 * local test server, acting as the HTTP proxy, refuses.
 */
package com.quavora.ncache.ncactivate.cmdline;

import static org.junit.jupiter.api.Assertions.*;

import belrano.Console;
import com.quavora.ncache.ncactivate.ui.Main;
import com.sun.net.httpserver.HttpServer;
import licenseserver.LicenseServer;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;

class CommandLineActivateTest {

    @Test
    void postsTheActivationAndPrintsTheServersRefusal() throws Exception {
        Path home = Console.newHome();
        Console.install(Console.ENTERPRISE_CODE);

        String usage = Console.exec(List.of(), Main.class, "-h");
        assertTrue(usage.contains("Usage: jvc-activate -k key -f first-name -l last-name -e email"), usage);

        HttpServer server = LicenseServer.start(0);
        try {
            // A proxy on the local server's port sends the request there instead of to the real
            // license server; -nologo must suppress the banner.
            String out = Console.exec(List.of("-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + server.getAddress().getPort()),
                    Main.class, "-nologo", "-k", "KEY-1", "-f", "Ann", "-l", "Lee", "-e", "ann@example.org");
            assertTrue(out.contains("Contacting license server...") && out.contains("The license server refused the request."), out);
            assertFalse(out.contains("Examplesoft (R) Utility"), out);
        } finally {
            server.stop(0);
        }
        // A refused activation must leave no authcode entry behind.
        assertFalse(Console.registry(home).contains("authcode"));
    }
}

/*
 * Checks deactivation in manual and online modes against a home that looks activated before.
 * Manual mode must print a code that decodes back to the product and edition, and must store the
 * key. Online mode must report the local server's refusal.
 */
package com.quavora.ncache.ncactivate.cmdline;

import static org.junit.jupiter.api.Assertions.*;

import belrano.Console;
import com.quavora.ncache.ncactivate.cmdline.deactivate.DeactivateJvCache;
import com.quavora.ncache.ncactivate.crypto.Crypto;
import com.sun.net.httpserver.HttpServer;
import licenseserver.LicenseServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;

class DeactivateJvCacheTest {

    /**
     * A machine is deactivated once; for a second deactivation the registry holds the auth code
     * that an earlier activation left there (any text: no check reads it as a key here).
     */
    private static void activatedBefore(Path home) throws Exception {
        Path registry = home.resolve("config/jvc-license.properties");
        // Drops any existing authcode line before appending a fresh one, so repeated calls still
        // leave a single entry.
        Files.writeString(registry, Files.readString(registry).replaceAll("(?m)^authcode=.*$", "") + "\nauthcode=earlier-activation\n");
    }

    @Test
    void manualPrintsTheMachineCodeAndOnlineIsRefusedByTheServer() throws Exception {
        Path home = Console.newHome();
        Console.install(Console.ENTERPRISE_CODE);
        activatedBefore(home);

        String manual = Console.exec(List.of(), DeactivateJvCache.class, "-G", "-k", "KEY-1", "-m");
        assertTrue(manual.contains("Please copy the following code"), manual);
        // Takes the last non-empty line of the output, which is where the code is printed.
        String code = manual.substring(manual.lastIndexOf('\n', manual.trim().length() - 1)).trim();
        // The code is encoded twice: decoding the whole code, then decoding its first line again,
        // gives text that starts with the product name and edition.
        assertTrue(Crypto.Decode(Crypto.Decode(code).split("\n")[0]).startsWith("JvCache\tJVC-ENT-4-1"), code);
        assertTrue(Console.registry(home).contains("deactivatekey=KEY-1"));

        HttpServer server = LicenseServer.start(0);
        try {
            // Applied again so that the online run starts from an activated registry, whatever the
            // manual run wrote.
            activatedBefore(home);
            String online = Console.exec(List.of("-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + server.getAddress().getPort()),
                    DeactivateJvCache.class, "-G", "-k", "KEY-2");
            assertTrue(online.contains("Contacting license server...") && online.contains("The license server refused the request."), online);
        } finally {
            server.stop(0);
        }
    }
}

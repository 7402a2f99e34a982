/*
 * Checks that the installer refuses a missing argument, an unknown edition code and a malformed
 * argument, and writes no license file for any of them.
 */
package belrano;

import static org.junit.jupiter.api.Assertions.*;

import com.quavora.ncache.ncactivate.crypto.Crypto;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

class InstallRefusalTest {

    @Test
    void refusesAnEmptyOrUnknownInstallCode() throws Exception {
        Path home = Console.newHome();

        String empty = Console.run(() -> Install.main(new String[0]));
        assertTrue(empty.contains("Install code is empty"), empty);
        assertFalse(empty.contains("completed"), empty);

        String unknown = Console.install(Crypto.Encode("JVC-XYZ-4-1:cpu:4.1"));
        assertTrue(unknown.contains("Invalid installCode"), unknown);

        // Two '=' signs make the argument malformed; the expected message is matched exactly as
        // the installer prints it.
        String malformed = Console.run(() -> Install.main(new String[]{"a=b=c"}));
        assertTrue(malformed.contains("Inalid Parameters"), malformed);

        assertFalse(Files.exists(home.resolve("config/jvc-license.properties")));
    }
}

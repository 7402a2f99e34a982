/*
 * Checks a full enterprise install: the success message, stub files in both system folders, the
 * stored install code, and a running 60-day evaluation.
 */
package belrano;

import static org.junit.jupiter.api.Assertions.*;

import com.quavora.ncache.licensing.LicenseManager;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

class InstallTest {

    @Test
    void stampsTheEvaluationAndStoresTheInstallCode() throws Exception {
        Path home = Console.newHome();

        String out = Console.install(Console.ENTERPRISE_CODE);

        assertTrue(out.contains("Installation completed Successfully."), out);
        assertTrue(Files.exists(Path.of("/usr/lib/.vcstub.so")) && Files.exists(Path.of("/usr/bin/.vcstub.so")));
        // The code has to appear under the lowercase installcode key in the properties file.
        assertTrue(Console.registry(home).contains("installcode=" + Console.ENTERPRISE_CODE));
        assertEquals(LicenseManager.LicenseType.InEvaluation, LicenseManager.LicenseMode(28, "node"));
        assertEquals(60, LicenseManager.EvaluationPeriod());
    }
}

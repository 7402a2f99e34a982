/*
 * Tests LicenseManager after a single enterprise install run in a separate process. Because of
 * that, every value must come from what the installer stored, not from this JVM's memory. All
 * tests in the class share the home folder that the @BeforeAll step sets.
 */
package com.quavora.ncache.licensing;

import static org.junit.jupiter.api.Assertions.*;

import belrano.Console;
import belrano.Install;
import com.quavora.jvcache.runtime.exceptions.LicensingException;
import com.quavora.ncache.ncactivate.license.ByteRef;
import com.quavora.ncache.ncactivate.license.NCCpuInfo;
import com.quavora.ncache.ncactivate.license.NCCrypto;
import com.quavora.ncache.ncactivate.utils.EnvironmentUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LicenseManagerTest {

    /**
     * The installer runs in its own process, as a user runs it; this process then reads the
     * install code that it stored.
     */
    @BeforeAll
    static void install() throws Exception {
        // Sets jvc.home before exec, which passes it on to the child process.
        Console.newHome();
        String out = Console.exec(List.of(), Install.class, "i=" + Console.ENTERPRISE_CODE);
        assertTrue(out.contains("Installation completed Successfully."), out);
    }

    @Test
    void editionComesFromTheStoredInstallCode() {
        assertEquals(LicenseManager.Edition.enterpriseCacheServer, LicenseManager.getEdition());
        assertTrue(LicenseManager.isEnterprise());
        assertTrue(LicenseManager.isEntCacheServer());
        assertFalse(LicenseManager.isExpress());
    }

    @Test
    void licenseModePassesInsideTheEvaluationOnly() {
        assertEquals(LicenseManager.LicenseType.InEvaluation, LicenseManager.LicenseMode(28, "node"));
        assertEquals(60, LicenseManager.EvaluationPeriod());
        // The evaluation end must fall after now and before 61 days from now, which fits a 60-day
        // period.
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DAY_OF_MONTH, 61);
        assertTrue(LicenseManager.EvaluationDt().before(end) && LicenseManager.EvaluationDt().after(Calendar.getInstance()));

        // professional cache server: the installer started no evaluation for it
        assertThrows(LicensingException.class, () -> LicenseManager.LicenseMode(30, "node"));
        // developer editions are free
        assertEquals(LicenseManager.LicenseType.ActivePerProcessor, LicenseManager.LicenseMode(19, "node"));
    }

    @Test
    void lcDataAnswersEachOpCode() throws Exception {
        // getLCData(1) must equal the stub file's raw bytes; ops 2 to 6 return text encrypted with
        // NCCrypto.
        assertArrayEquals(Files.readAllBytes(Path.of("/usr/lib/.vcstub.so")), LicenseManager.getLCData(1));
        assertEquals(String.valueOf(NCCpuInfo.GetNumProcessors()), decode(LicenseManager.getLCData(2)));
        assertEquals(String.join(";", EnvironmentUtil.GetAdaptersInfo()), decode(LicenseManager.getLCData(3)));
        // Ops 4, 5 and 6 all report the physical core count.
        for (int op = 4; op <= 6; op++) {
            assertEquals(String.valueOf(NCCpuInfo.getPhysicalCoreCount()), decode(LicenseManager.getLCData(op)));
        }
    }

    /**
     * Works on a clone, so the array passed in stays unchanged; the test relies on
     * EncryptDecryptBytes reversing what getLCData applied.
     */
    private static String decode(byte[] data) {
        ByteRef ref = new ByteRef();
        ref.data = data.clone();
        NCCrypto.EncryptDecryptBytes(ref, data.length, 0);
        return new String(ref.data);
    }
}

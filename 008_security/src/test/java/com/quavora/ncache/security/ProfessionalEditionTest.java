package com.quavora.ncache.security;

import static org.junit.jupiter.api.Assertions.*;

import com.quavora.ncache.licensing.LicenseManager;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;

class ProfessionalEditionTest {

    /**
     * The professional developer edition: free, so its evaluation stamp on this machine changes no
     * other edition's licence mode.
     */
    @Test
    void theSecurityFileIsNotLoadedOutsideTheEnterpriseEdition() throws Exception {
        Path home = Fixture.install("JVC-PDEV-4-1:cpu,node:4.1");
        Fixture.securityFile(home.resolve("config"), true, 389, Fixture.JOHN);

        assertFalse(LicenseManager.isEnterprise());
        assertTrue(NodeSecurityProvider.getNodeSecurity().Authorize("john", "wrong", null));
        assertFalse(CacheXMLAuthorizationProvider.securityEnabled);
    }
}

/*
 * Tests node and cache authorization against the security file and the in-memory directory. Static
 * fields hold one enterprise install and one directory, which every test shares. Each test writes
 * its own security file before it checks anything.
 */
package com.quavora.ncache.security;

import static com.quavora.ncache.security.Fixture.JOHN;
import static com.quavora.ncache.security.Fixture.MARY;
import static org.junit.jupiter.api.Assertions.*;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NodeSecurityProviderTest {

    private static Path config;
    private static InMemoryDirectoryServer directory;
    private final NodeSecurityProvider node = NodeSecurityProvider.getNodeSecurity();

    @BeforeAll
    static void start() throws Exception {
        // The config folder under this enterprise install is where each test writes its security
        // file.
        config = Fixture.install("JVC-ENT-4-1:cpu,node:4.1").resolve("config");
        directory = Fixture.directory();
    }

    @AfterAll
    static void stop() {
        directory.shutDown(true);
    }

    @Test
    void letsInListedAdministratorsWithTheirDirectoryPassword() throws Exception {
        Fixture.securityFile(config, true, directory.getListenPort(), JOHN);

        // The name is given in lower case while the file lists a capitalised DN. An empty password
        // fails just as a wrong one does. The other directory user has a valid password but is not
        // listed, so that user is refused.
        assertTrue(node.Authorize("john", "secret", null));
        assertFalse(node.Authorize("john", "wrong", null));
        assertFalse(node.Authorize("john", "", null));
        assertFalse(node.Authorize("mary", "marypw", null));
    }

    @Test
    void disabledSecurityLetsEveryoneIn() throws Exception {
        Fixture.securityFile(config, false, directory.getListenPort(), JOHN);

        // With enabled set to false, even a wrong password is let in.
        assertTrue(node.Authorize("mary", "wrong", null));
    }

    @Test
    void aSecurityFileInTheWorkingFolderComesFirst() throws Exception {
        Path work = Files.createTempDirectory("jvc-work");
        Fixture.securityFile(config, true, directory.getListenPort(), JOHN);
        Fixture.securityFile(work, true, directory.getListenPort(), MARY);
        // The file in the working folder, which lists the other user, is expected to win over the
        // config copy. The old user.dir is restored in finally so that later tests see only the
        // config copy.
        String dir = System.getProperty("user.dir");
        System.setProperty("user.dir", work.toString());
        try {
            assertTrue(node.Authorize("mary", "marypw", null));
            assertFalse(node.Authorize("john", "secret", null));
        } finally {
            System.setProperty("user.dir", dir);
        }
    }

    @Test
    void isSecurityEnabledLoadsTheAdministrators() throws Exception {
        Fixture.securityFile(config, true, directory.getListenPort(), JOHN);
        // Resets the static map, so the administrators seen next come from the file written just
        // above.
        CacheXMLAuthorizationProvider.securityMap = null;

        assertTrue(CacheXMLAuthorizationProvider.isSecurityEnabled());
        assertTrue(new CacheXMLAuthorizationProvider().AuthorizeNode("John"));
        // The short lower-case name resolves to the listed DN, which is returned in lower case.
        assertEquals(JOHN.toLowerCase(), CacheXMLAuthorizationProvider.GetUserFullDn("john"));
    }

    @Test
    void anEnabledSecurityFileWithoutItsPortLetsNoOneIn() throws Exception {
        // The file has no port element, so no directory can be reached. The file still counts as
        // enabled, and the result is refusal rather than open access.
        Files.writeString(config.resolve("jvc-security.conf"), "<security><enabled>true</enabled><ldap>127.0.0.1</ldap>"
                + "<administrators><uid>" + JOHN + "</uid></administrators></security>");

        assertFalse(node.Authorize("john", "wrong", null));
        assertTrue(CacheXMLAuthorizationProvider.isSecurityEnabled());
    }

    @Test
    void cacheUsersFallBackToTheAdministratorsWithoutAUsersSection() throws Exception {
        Fixture.securityFile(config, true, directory.getListenPort(), JOHN);

        assertTrue(CacheXMLAuthorizationProvider.isSecurityEnabled());
        // The file has no users section, so the administrator's DN is granted API access to the
        // orders cache.
        assertTrue(new CacheXMLAuthorizationProvider().AuthorizeAPI(JOHN, OperationCode.Default, "orders"));
    }

    @Test
    void authenticationFailsWhenTheDirectoryIsNotReached() throws Exception {
        int port;
        // Binds a socket and closes it to get a loopback port with nothing listening, so the LDAP
        // connect is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        assertFalse(new CacheADAuthenticationProvider().Authenticate(new NamePasswordCredential(JOHN, "secret", "127.0.0.1", String.valueOf(port))));
    }
}

/*
 * Runs the status tool end to end against an installed enterprise service and an in-memory LDAP
 * directory. The tool is checked on the live port, on a free port with nothing listening on it,
 * and with -h. Then a security file that names one administrator is written, and the tool is run
 * with a wrong password and with the right one. The directory is shut down in the finally block
 * even when an assertion fails.
 */
package com.quavora.jvcache.tools;

import static org.junit.jupiter.api.Assertions.*;

import Quavora.NCache.SocketServer.Service;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

class GetServiceStatusTest {

    @Test
    void reportsWhetherTheServiceRunsAndRefusesAWrongPassword() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Port 0 lets the listener take any free port on the loopback address; the real port is
        // read back with getListenPort when the security file is written.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
        InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
        directory.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        // The single user entry: the security file later lists its DN as administrator, and the
        // last run supplies its password.
        directory.add("dn: cn=John,dc=example,dc=com", "objectClass: person", "cn: John", "sn: Smith", "userPassword: johnpw");
        directory.startListening();
        try {
            Path home = Service.install(Service.ENTERPRISE);
            int port = Service.freePort();
            Service.start(home, "management-port=" + port);
            String p = String.valueOf(port);

            // This run leaves out -G, and its output must hold the tool's heading line as well as
            // the running message.
            String running = Service.run(home, "", GetServiceStatus.class, "-s", "127.0.0.1", "-p", p);
            assertTrue(running.contains("JvCache service is running on") && running.contains("Utility - GetServiceStatus"), running);
            // A second free port has no service behind it, so the connection fails and the tool
            // takes its not-running branch.
            String absent = Service.run(home, "", GetServiceStatus.class, "-G", "-s", "127.0.0.1", "-p", String.valueOf(Service.freePort()));
            assertTrue(absent.contains("JvCache service is not running on"), absent);
            assertTrue(Service.run(home, "", GetServiceStatus.class, "-h").contains("Usage: GetServiceStatus"));

            // The file is written while the service is already running, so the last two runs pass
            // only if authorization reads it at call time.
            Files.writeString(home.resolve("config/jvc-security.conf"), "<security><enabled>true</enabled><ldap>127.0.0.1</ldap><port>"
                    + directory.getListenPort() + "</port><administrators><uid>cn=John,dc=example,dc=com</uid></administrators></security>");
            String refused = Service.run(home, "", GetServiceStatus.class, "-G", "-s", "127.0.0.1", "-p", p, "-U", "John", "-P", "wrong");
            assertTrue(refused.contains("The user is not authorized"), refused);
            String allowed = Service.run(home, "", GetServiceStatus.class, "-G", "-s", "127.0.0.1", "-p", p, "-U", "John", "-P", "johnpw");
            assertTrue(allowed.contains("JvCache service is running"), allowed);
        } finally {
            directory.shutDown(true);
        }
    }
}

/*
 * Shared setup for the security tests. install makes a fresh home and runs the installer in a
 * child JVM. directory starts an in-memory LDAP server with two person entries. securityFile
 * writes the XML file that the providers read. install also sets jvc.home in this JVM, so the code
 * under test here and the child use the same home.
 */
package com.quavora.ncache.security;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quavora.ncache.ncactivate.crypto.Crypto;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A home folder with an installed edition, a directory server with two users, and the security file.
 */
final class Fixture {

    /**
     * Full DNs, the form in which the administrator list and the LDAP bind use the users.
     */
    static final String JOHN = "cn=John,dc=example,dc=com";
    static final String MARY = "cn=Mary,dc=example,dc=com";

    /**
     * Runs the installer in its own process, as a user does, with the install code of the version.
     */
    static Path install(String version) throws Exception {
        Path home = Files.createTempDirectory("jvc-home");
        // The home is set in this JVM as well as passed to the child, so code run by the tests
        // finds the installed folder.
        System.setProperty("jvc.home", home.toString());
        // The child reuses this JVM's java binary and class path. Its standard error is merged
        // into its output, so the assertion message shows everything the installer printed.
        Process installer = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Djvc.home=" + home,
                "belrano.Install", "i=" + Crypto.Encode(version)).redirectErrorStream(true).start();
        // readAllBytes returns only once the child closes its output, so this line also waits for
        // the installer to finish.
        String out = new String(installer.getInputStream().readAllBytes());
        assertTrue(out.contains("Installation completed Successfully."), out);
        return home;
    }

    static InMemoryDirectoryServer directory() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Port 0 lets the directory take any free loopback port; callers read the port with
        // getListenPort.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        server.add("dn: " + JOHN, "objectClass: person", "cn: John", "sn: Smith", "userPassword: secret");
        server.add("dn: " + MARY, "objectClass: person", "cn: Mary", "sn: Jones", "userPassword: marypw");
        server.startListening();
        return server;
    }

    /**
     * Overwrites jvc-security.conf in the given folder. The directory host is fixed to the
     * loopback address, and the file lists exactly one administrator uid.
     */
    static void securityFile(Path folder, boolean enabled, int port, String administrator) throws Exception {
        Files.writeString(folder.resolve("jvc-security.conf"), "<security><enabled>" + enabled + "</enabled>"
                + "<ldap>127.0.0.1</ldap><port>" + port + "</port>"
                + "<administrators><uid>" + administrator + "</uid></administrators></security>");
    }
}

/*
 * Runs the add-node tool between two enterprise installs on one machine. The existing server hosts
 * a clustered cache and a local one. A second server process, on another loopback address, shares
 * the same management port. The test checks the copied initial_hosts list, the error for a cache
 * that is not clustered, and the usage text when -N is missing.
 */
package com.quavora.ncache.tools;

import static org.junit.jupiter.api.Assertions.*;

import Quavora.NCache.SocketServer.Service;

import belrano.Install;
import com.quavora.ncache.ncactivate.crypto.Crypto;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

class AddNodeTest {

    @Test
    void copiesAClusteredCacheToANewServer() throws Exception {
        int port = Service.freePort();
        Path existing = Service.install(Service.ENTERPRISE);
        // The cluster cache's configuration holds an initial_hosts list with one host on port
        // 7800, which the tool must find; the single cache is local and has no such list.
        Service.start(existing, "management-port=" + port, "cache.cluster=cache(name='cluster';class='cluster';)cache-classes(cluster=partitioned-replicas-server("
                + "cluster(channel(tcpping(initial_hosts='127.0.0.1[7800]';)))))", "cache.single=" + Service.local("single"));
        Path other = Files.createTempDirectory("jvc-home");
        Service.run(other, "", Install.class, "i=" + Crypto.Encode(Service.ENTERPRISE));
        // The second install gets its own loopback address and the same management port, so a
        // single -p value reaches both servers.
        Files.writeString(other.resolve("config/jvc-server.properties"), "ip=127.0.0.2\nport=0\nmanagement-port=" + port + "\n");
        Process newServer = Service.spawn(Quavora.NCache.SocketServer.SocketServer.class, other, "127.0.0.2", port);
        try {
            String p = String.valueOf(port);
            String added = Service.run(existing, "", AddNode.class, "cluster", "-x", "127.0.0.1", "-N", "127.0.0.2", "-p", p);
            assertTrue(added.contains("Cache 'cluster' registered on 127.0.0.2."), added);
            // The expected text carries an escaped =, the form in which the properties file holds
            // the value.
            assertTrue(Files.readString(other.resolve("config/jvc-server.properties")).contains("initial_hosts\\='127.0.0.1[7800],127.0.0.2[7800]'"));

            String unknown = Service.run(existing, "", AddNode.class, "single", "-x", "127.0.0.1", "-N", "127.0.0.2", "-p", p, "-G");
            assertTrue(unknown.contains("single is not a clustered cache registered on 127.0.0.1"), unknown);
            // There is no -N here, so the tool prints usage instead of connecting.
            String usage = Service.run(existing, "", AddNode.class, "cluster", "-x", "127.0.0.1", "-G");
            assertTrue(usage.contains("Usage: addnode"), usage);
        } finally {
            // The spawned server process is destroyed even when an assertion fails.
            newServer.destroy();
        }
    }
}

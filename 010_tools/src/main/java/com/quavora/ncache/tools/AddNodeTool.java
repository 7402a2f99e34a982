/*
 * Copies a clustered cache's registration from an existing server to a new one. Run requires the
 * cache name, the existing server and the new server, and opens one ServiceBase connection to each
 * on the same port. Authorize must succeed on both servers before anything else happens. Run then
 * fetches the cache's configuration text from the existing server and uses SERVERS to find its
 * initial_hosts list. It appends the new server with the first host's port and registers the
 * edited text on the new server. Both connections are disposed in the finally block.
 */
package com.quavora.ncache.tools;

import Quavora.NCache.Common.EncryptionUtil;
import Quavora.NCache.Management.CacheConfigManager;
import Quavora.NCache.ServiceControl.ServiceBase;

import com.quavora.ncache.common.commandline.ArgumentAttributeAnnotation;
import com.quavora.ncache.common.commandline.CommandLineArgs;
import com.quavora.ncache.common.commandline.CommandLineArgumentParser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registers a clustered cache of one server on another: its configuration is copied, with the
 * new server added to the cache's servers (initial_hosts).
 */
public class AddNodeTool {

    /**
     * Group 1 is the text before the first [ inside the quotes, group 2 is that host's port
     * digits, and group 3 is the rest up to the closing quote. For initial_hosts='a[7800],b[7801]'
     * the groups are a, 7800 and ,b[7801].
     */
    private static final Pattern SERVERS = Pattern.compile("initial_hosts='([^'\\[]*)\\[(\\d+)\\]([^']*)'");

    public static class AddNodeArgs extends CommandLineArgs {

        private String _cacheId;
        private String _existing;
        private String _newServer;
        private String _port;
        private String _userId;
        private String _password;

        @ArgumentAttributeAnnotation(shortNotation = "")
        public void setCacheId(String value) {
            _cacheId = value;
        }

        @ArgumentAttributeAnnotation(shortNotation = "-x", fullNotation = "--existing")
        public void setExisting(String value) {
            _existing = value;
        }

        @ArgumentAttributeAnnotation(shortNotation = "-N", fullNotation = "--new-server")
        public void setNewServer(String value) {
            _newServer = value;
        }

        @ArgumentAttributeAnnotation(shortNotation = "-p", fullNotation = "--port")
        public void setPort(String value) {
            _port = value;
        }

        @ArgumentAttributeAnnotation(shortNotation = "-U", fullNotation = "--user-id")
        public void setUserId(String value) {
            _userId = value;
        }

        @ArgumentAttributeAnnotation(shortNotation = "-P", fullNotation = "--password")
        public void setPassword(String value) {
            _password = value;
        }
    }

    public static void Run(String[] args) throws Exception {
        AddNodeArgs parameters = new AddNodeArgs();
        CommandLineArgumentParser.Parse(parameters, args);
        AssemblyUsage.PrintLogo(parameters.getLogo());
        // The cache name, -x and -N are all required; if any one is missing, usage is printed.
        if (parameters.getUsage() || parameters._cacheId == null || parameters._existing == null || parameters._newServer == null) {
            AssemblyUsage.PrintUsage();
            return;
        }
        // One port serves both servers; without -p it comes from CacheConfigManager.
        int port = parameters._port == null ? CacheConfigManager.getTcpPort() : Integer.parseInt(parameters._port);
        ServiceBase existing = new ServiceBase(parameters._existing, port, true);
        ServiceBase newServer = new ServiceBase(parameters._newServer, port, true);
        try {
            // The || short-circuits: when the existing server refuses, the new server is never
            // asked, and only one refusal is printed.
            if (!Authorize(existing, parameters) || !Authorize(newServer, parameters)) {
                return;
            }
            String config = (String) existing.Invoke("GetCacheConfiguration", parameters._cacheId);
            // A null configuration and one without an initial_hosts entry both take the error
            // branch.
            Matcher servers = config == null ? null : SERVERS.matcher(config);
            if (servers == null || !servers.find()) {
                System.err.println("Error: " + parameters._cacheId + " is not a clustered cache registered on " + parameters._existing + ".");
                return;
            }
            // Rebuilds the whole list and appends the new server with the port of the first listed
            // host. Example: groups a, 7800 and empty with new server c give a[7800],c[7800].
            String hosts = servers.group(1) + "[" + servers.group(2) + "]" + servers.group(3) + "," + parameters._newServer + "[" + servers.group(2) + "]";
            // replaceFirst rewrites the first match, the same one find located. quoteReplacement
            // stops any $ or \ in the host text from being read as a group reference.
            newServer.Invoke("RegisterCache", parameters._cacheId, servers.replaceFirst(Matcher.quoteReplacement("initial_hosts='" + hosts + "'")), false);
            System.out.println("Cache '" + parameters._cacheId + "' registered on " + parameters._newServer + ".");
        } finally {
            existing.dispose();
            newServer.dispose();
        }
    }

    /**
     * Sends the user id and password encrypted by EncryptionUtil. On a false answer it names the
     * refusing server on standard error and returns false, so Run stops.
     */
    private static boolean Authorize(ServiceBase service, AddNodeArgs parameters) throws Exception {
        if ((Boolean) service.Invoke("Authorize", EncryptionUtil.Encrypt(parameters._userId), EncryptionUtil.Encrypt(parameters._password))) {
            return true;
        }
        System.err.println("The user is not authorized to manage the JvCache service on " + service.getServerName() + ".");
        return false;
    }
}

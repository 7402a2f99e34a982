/*
 * Clears one named cache through the cache service. Run parses ClearCacheArgs and prints the logo,
 * and it shows the usage text instead when help is asked for or no cache name is given. Unless -F
 * is given, it reads a yes-or-no answer from standard input. It then opens a ServiceBase
 * connection on the configured TCP port and sends ClearCache. A ManagementException is printed as
 * an error, and the connection is disposed in every case.
 */
package com.quavora.ncache.tools;

import Quavora.NCache.Common.Exceptions.ManagementException;
import Quavora.NCache.Management.CacheConfigManager;
import Quavora.NCache.ServiceControl.ServiceBase;

import com.quavora.ncache.common.commandline.ArgumentAttributeAnnotation;
import com.quavora.ncache.common.commandline.CommandLineArgs;
import com.quavora.ncache.common.commandline.CommandLineArgumentParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Clears a cache of the cache service on this machine; asks first unless forced.
 */
public class ClearCacheTool {

    public static class ClearCacheArgs extends CommandLineArgs {

        private String _cacheId;
        private boolean _force;

        /**
         * Receives the argument that comes without a switch, which is the cache name.
         */
        @ArgumentAttributeAnnotation(shortNotation = "")
        public void setCacheId(String value) {
            _cacheId = value;
        }

        /**
         * The default is false, so the prompt is shown unless -F is given.
         */
        @ArgumentAttributeAnnotation(defaultValue = "false", shortNotation = "-F", fullNotation = "--force")
        public void setForce(Boolean value) {
            _force = value;
        }
    }

    public static void Run(String[] args) throws Exception {
        ClearCacheArgs parameters = new ClearCacheArgs();
        CommandLineArgumentParser.Parse(parameters, args);
        AssemblyUsage.PrintLogo(parameters.getLogo());
        if (parameters.getUsage() || parameters._cacheId == null) {
            AssemblyUsage.PrintUsage();
            return;
        }
        if (!parameters._force) {
            System.out.print("Do you really want to clear cache '" + parameters._cacheId + "'? (y/n) ");
            String answer = new BufferedReader(new InputStreamReader(System.in)).readLine();
            // Only y confirms, in either case and with surrounding spaces trimmed. End of input
            // (null) or any other answer leaves the cache untouched.
            if (answer == null || !answer.trim().equalsIgnoreCase("y")) {
                System.out.println("Cache '" + parameters._cacheId + "' was not cleared.");
                return;
            }
        }
        // No server name is passed; the tool has no option for choosing another server.
        ServiceBase service = new ServiceBase(null, CacheConfigManager.getTcpPort(), true);
        try {
            service.Invoke("ClearCache", parameters._cacheId);
            System.out.println("Cache '" + parameters._cacheId + "' cleared.");
        } catch (ManagementException e) {
            System.err.println("Error: " + e.getMessage());
        } finally {
            service.dispose();
        }
    }
}

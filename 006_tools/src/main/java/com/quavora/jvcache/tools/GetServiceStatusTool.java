/*
 * Reports whether the cache service answers on a given server and port. Run parses the arguments
 * into ServiceStatusArgs and prints the logo, and it stops after the usage text when help is asked
 * for. It then opens a ServiceBase connection and sends the user id and password, both encrypted
 * by EncryptionUtil, to the remote Authorize call. Only if that call returns true does it send
 * IsRunning. A ManagementException from either call is reported as the service not running, and
 * the connection is disposed on every path.
 */
package com.quavora.jvcache.tools;

import Quavora.NCache.Common.EncryptionUtil;
import Quavora.NCache.Common.Exceptions.ManagementException;
import Quavora.NCache.Management.CacheConfigManager;
import Quavora.NCache.ServiceControl.ServiceBase;

import com.quavora.ncache.common.commandline.ArgumentAttributeAnnotation;
import com.quavora.ncache.common.commandline.CommandLineArgs;
import com.quavora.ncache.common.commandline.CommandLineArgumentParser;

/**
 * Tells whether the cache service runs on a server.
 */
public class GetServiceStatusTool {

    /**
     * Holds the raw option values, one field per switch; the parser fills each field through the
     * annotated setter that carries its notation.
     */
    public static class ServiceStatusArgs extends CommandLineArgs {

        private String _server;
        private String _port;
        private String _userId;
        private String _password;

        @ArgumentAttributeAnnotation(shortNotation = "-s", fullNotation = "--server")
        public void setServer(String value) {
            _server = value;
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
        ServiceStatusArgs parameters = new ServiceStatusArgs();
        CommandLineArgumentParser.Parse(parameters, args);
        AssemblyUsage.PrintLogo(parameters.getLogo());
        if (parameters.getUsage()) {
            AssemblyUsage.PrintUsage();
            return;
        }
        // Without -p the port comes from CacheConfigManager's TCP port. A given value must parse
        // as an int, or parseInt throws out of Run before any connection is opened.
        int port = parameters._port == null ? CacheConfigManager.getTcpPort() : Integer.parseInt(parameters._port);
        ServiceBase service = new ServiceBase(parameters._server, port, true);
        String where = service.getServerName() + ":" + port;
        try {
            // The cast expects Authorize to answer with a Boolean. A false answer ends the run on
            // standard error without ever asking IsRunning.
            if (!(Boolean) service.Invoke("Authorize", EncryptionUtil.Encrypt(parameters._userId), EncryptionUtil.Encrypt(parameters._password))) {
                System.err.println("The user is not authorized to manage the JvCache service on " + where + ".");
                return;
            }
            // The result of IsRunning is not used: the service counts as running because the call
            // came back instead of throwing a ManagementException.
            service.Invoke("IsRunning");
            System.out.println("JvCache service is running on " + where + ".");
        } catch (ManagementException e) {
            System.out.println("JvCache service is not running on " + where + ".");
        } finally {
            service.dispose();
        }
    }
}

/*
 * Produces the console text of the GetServiceStatus command-line tool: an optional banner carrying
 * the tool version, and a help screen describing its server, port, credential, logo and help
 * options. Both methods are static and share only the VERSION string. The help text asks
 * CacheConfigManager for the default HTTP and TCP port numbers each time it is built.
 */
package com.quavora.jvcache.tools;

import Quavora.NCache.Management.CacheConfigManager;

public class AssemblyUsage {

    /**
     * version of the tools
     */
    private static String VERSION = "4.1.0.0";

    /**
     * prints the logo
     */
    public static void PrintLogo(boolean printlogo) {

        // The banner is built on every call, even when printlogo is false. Its own trailing
        // newline, the newline println adds and the extra println together leave two blank lines
        // below it.
        String logo = "Examplesoft (R) JvCache Utility - GetServiceStatus. Version " + VERSION + "\n" + "Copyright (C) Examplesoft 2013. All rights reserved.\n";

        //in case we want to print the logo, otherwise do not print the logo
        if (printlogo) {
            System.out.println(logo);
            System.out.println();
        }
    }

    /**
     * print the usage of the tool
     */
    public static void PrintUsage() {
        // Lines end in \r\n on every platform, and the port defaults are looked up here rather
        // than written into the text.
        String usage = "Usage: " + "GetServiceStatus" + " [option[...]].\r\n" + "Argument:\r\n" + "Option:\r\n" + "  -s --server\r\n" + "    Specifies a server name where the JvCache service is running. The default \r\n" + "    is the local machine\r\n" + "\r\n" + "  -p --port\r\n" + "    Specifies the port if the server channel is not using the default port. \r\n" + "    The default is " + CacheConfigManager.getHttpPort() + " for http and " + CacheConfigManager.getTcpPort() + " for tcp channels" + "\r\n"
                + "\r\n" + "  -U --user-id" + "\r\n" + "     Specifies the user-id used to authorize the " + "user for this operation." + "\r\n" + "     It is required in case security is enabled on Cache Server. " + "\r\n" + "" + "     This user-id must be the active directory user-id prefixed with " + "\r\n" + "     the domain name." + "\r\n" + "\r\n" + "  -P --password" + "\r\n"
                + "   " + "  " + "Specifies the password of the user that is used to authorize the " + "\r\n" + "     user for this operation.It is required in case security is " + "\r\n" + "    " + " enadbled on Cache Server. This password must be the same as the " + "\r\n" + "     active directory user password.  " + "\r\n" + "\r\n" + "  -G" + "\r\n" + "  " + "  Suppresses display of the logo banner " + "\r\n" + "\r\n" + "  -h --help" + "\r\n" + "    Displays a detailed help screen " + "\r\n" + "";

        System.out.println(usage);
    }
}

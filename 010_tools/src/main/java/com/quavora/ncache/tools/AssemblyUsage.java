/*
 * Builds and prints the banner and help text for the addnode command-line tool. PrintLogo prints
 * the banner only when its flag is set, so a caller can suppress it. PrintUsage assembles the
 * option help, pulling the default http and tcp port numbers from CacheConfigManager at call time,
 * and writes it to standard output. Neither method keeps any state beyond the version string.
 */
package com.quavora.ncache.tools;

import Quavora.NCache.Management.CacheConfigManager;

public final class AssemblyUsage {

    /**
     * Appended to the banner text in PrintLogo; it is the only place in this class where the
     * version is shown.
     */
    private static String VERSION = "4.1.0.0";

    public static void PrintLogo(boolean printlogo) {
        // The banner string is built even when printlogo is false, but nothing is printed in that
        // case; when true, the second println adds an extra blank line after it.
        String logo = "Acme Corp (R) JvCache Utility - AddNode. Version " + VERSION
                + "\nCopyright (C) Acme Corp 2013. All rights reserved.\n";

        if (printlogo) {
            System.out.println(logo);
            System.out.println();
        }
    }

    public static void PrintUsage() {
        // Lines are joined with CR LF; the port defaults are read from CacheConfigManager each
        // time this runs, so the help shows whatever that class reports rather than fixed numbers.
        String usage = "Usage: addnode cache-id [option[...]].\r\n\r\n"
                + "Argument:\r\n  cache-id\r\n    Specifies id of Clustered Cache. "
                + "Cache must exist on source server.\r\n  \r\n"
                + "  -x --existing \r\n    Specifies a server name where the JvCache "
                + "service is running and a cache \r\n    with the specified cache-id "
                + "is registered. Cache configuration is copied \r\n    from this "
                + "server to the destination server. \r\n\r\n"
                + "  -N --new-server\r\n    Specifies a server name where a cache "
                + "with the specified cache-id \r\n    needs to be registered. The "
                + "cache configuration is copied from the \r\n    source server name "
                + "to the destination server name. \r\n"
                + "\r\n"
                + "Optional:\r\n  \r\n"
                + "  -p --port\r\n    Specifies the port if the server channel is "
                + "not using the default port. \r\n    The default is "
                + CacheConfigManager.getHttpPort() + " for http and " + CacheConfigManager.getTcpPort() + " for tcp channels" + "\r\n"
                + "  " + "\r\n"
                + " -U --user-id" + "\r\n"
                + "    " + " Specifies the user-id used to authorize the user for this operation." + "\r\n"
                + " " + "    It is required in case security is enabled on Cache Server. " + "\r\n"
                + "   " + "  This user-id must be the active directory user-id prefixed with " + "\r\n"
                + "   " + "  the domain name." + "\r\n"
                + "\r\n"
                + "  -P --password" + "\r\n"
                + "   " + "  Specifies the password of the user that is used to authorize the " + "\r\n"
                + "    " + " user for this operation.It is required in case security is " + "\r\n"
                + "    " + " enabled on Cache Server. This password must be the same as the " + "\r\n"
                + "    " + " active directory user password." + "\r\n"
                + "\r\n"
                + "  -G --nologo" + "\r\n"
                + "   " + " Suppresses display of the logo banner " + "\r\n"
                + "\r\n"
                + "  -h --help" + "\r\n"
                + " " + "   Displays a detailed help screen " + "\r\n"
                + "";

        // println adds its own line terminator after the text's trailing CR LF, leaving a blank
        // line at the end.
        System.out.println(usage);

    }
}

/*
 * Prints the cache-clearing tool's banner and help text to standard output. PrintLogo shows the
 * banner only when its flag is true, while PrintUsage always prints the option summary.
 */
package com.quavora.ncache.tools;

public class AssemblyUsage {

    /**
     * Version string that PrintLogo joins into the banner.
     */
    private static String VERSION = "4.1.0.0";

    public static void PrintLogo(boolean printlogo) {
        String logo = "Examplesoft (R) JvCache Utility - ClearCache. Version " + VERSION + "\n"
                + "Copyright (C) Examplesoft 2013. All rights reserved." + "\n";
        // When printlogo is false, nothing is printed. Otherwise the extra println adds a blank
        // line after the banner.
        if (printlogo) {
            System.out.println(logo);
            System.out.println();
        }
    }

    public static void PrintUsage() {
        // Usage text covering the cache-id argument and the force, banner-suppression and help
        // options.
        String usage = "Description: ClearCache clears the specified cache." + "\r\n"
                + "" + "\r\n"
                + "" + "\r\n"
                + "Usage: ClearCache cache-id [option[...]]." + "\r\n"
                + "" + "\r\n"
                + "" + "\r\n"
                + "-F --force " + "\r\n"
                + " Force to Clear Cache " + "\r\n"
                + "  -G" + "\r\n"
                + "    Suppresses the startup banner and copyright message." + "\r\n"
                + "" + "\r\n"
                + "  -h --help" + "\r\n"
                + "    Displays a detailed help screen " + "\r\n"
                + "";
        System.out.println(usage);
    }
}

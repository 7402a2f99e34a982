/*
 * Prints the command-line banner and the activation help text to standard output. The activation
 * command prints the banner first, then the usage text if help was requested, and then stops.
 */
package com.quavora.ncache.ncactivate.cmdline;

final class AssemblyUsage
{
    /**
     * Prints only when the flag is true, so passing false (as -nologo does) prints nothing.
     */
    public static void PrintLogo(boolean console)
    {
        String logo = "Examplesoft (R) Utility JvCActivate.\nCopyright (C) Examplesoft 2010. All rights reserved.\n";
        if (console)
        {
            System.out.println(logo);
        }
    }

    /**
     * The parser in the activation command matches every switch case-insensitively, and it accepts
     * both -comp and -company, and both -c and -country.
     */
    public static void PrintUsage()
    {
        String s = "Usage: jvc-activate -k key -f first-name -l last-name -e email [option[...]].\n" +
        "Argument:\n\n" +
        "   -k key\n" +
        "         Specifies the license key got from Examplesoft\n\n" +
        "   -f first-name\n" +
        "         Specifies the user's first name\n\n" +
        "   -l last-name\n" +
        "         Specifies the user's last name\n\n" +
        "   -e email\n" +
        "         Specifies the user's email address\n\n" +
        "Option:\n\n" +
        "   -comp[any] Company\n" +
        "         Specifies the user's company name\n\n" +
        "   -a address\n" +
        "         Specifies the address\n\n" +
        "   -city city\n" +
        "         Specifies the name of the city\n\n" +
        "   -s state\n" +
        "         Specifies the name of the state\n\n" +
        "   -c[ountry] country\n" +
        "         Specifies the country\n\n" +
        "   -z zip\n" +
        "         Specifies the postal/zip code\n\n" +
        "   -p phone\n" +
        "         Specifies the phone number\n\n" +
        "   -h\n" +
        "        Displays a detailed help screen\n\n" +
        "   -nologo\n" +
        "         Suppresses display of the logo banner\n";
        
        System.out.println(s);
    }
}

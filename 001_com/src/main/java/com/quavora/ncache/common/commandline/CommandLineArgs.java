/*
 * Holds the help and logo switches that the tools share, and prints their banner and usage text.
 * CommandLineArgumentParser calls the annotated one-parameter setters, and a Boolean switch gets
 * the opposite of its annotated default. So -h sets help from "false" to true, and -G sets logo
 * from "true" to false.
 */
package com.quavora.ncache.common.commandline;

/**
 * Options every tool has: -h/--help and -G, which suppresses the logo.
 */
public class CommandLineArgs {

    private boolean help = false;
    private boolean logo = true;

    /**
     * The parser passes over this annotated getter because it only takes methods with exactly one
     * parameter.
     */
    @ArgumentAttributeAnnotation(defaultValue = "false", shortNotation = "-h", fullNotation = "--help", appendText = "")
    public Boolean getHelp() {
        return help;
    }

    @ArgumentAttributeAnnotation(defaultValue = "false", shortNotation = "-h", fullNotation = "--help", appendText = "")
    public void setHelp(Boolean help) {
        this.help = help;
    }

    @ArgumentAttributeAnnotation(defaultValue = "true", shortNotation = "-G", fullNotation = "--nologo", appendText = "")
    public void setLogo(Boolean logo) {
        this.logo = logo;
    }

    /**
     * Reports the same flag as getHelp.
     */
    public boolean getUsage() {
        return help;
    }

    public boolean getLogo() {
        return logo;
    }

    public void printLogo() {
        System.out.println("Examplesoft (R) JvCache Utility.\nCopyright (C) Examplesoft. All rights reserved.\n");
    }

    public void printUsage() {
        StringBuilder usage = new StringBuilder();
        usage.append("  -G --nologo").append("\n");
        usage.append(" \t").append("Suppresses the startup banner and copyright message.").append("\n").append("\n");
        usage.append("  -h --help").append("\n");
        usage.append(" \t").append("Displays a detailed help screen.").append("\n");
        System.out.print(usage.toString());
    }
}

/*
 * Holds the deactivation tool's arguments, which are the deactivation key and the manual flag.
 * Each getter and setter carries the same annotation, which gives the switch's short and full
 * forms and its default value.
 */
package com.quavora.ncache.ncactivate.cmdline.deactivate;

import com.quavora.ncache.common.commandline.ArgumentAttributeAnnotation;
import com.quavora.ncache.common.commandline.CommandLineArgs;

public class DeactivateArgs extends CommandLineArgs{
    private String deactivateKey;
    private String deactCode;
    /**
     * Starts false, so manual mode stays off unless the manual switch sets it; the annotation's
     * default is also "false".
     */
    private boolean manual;

    public DeactivateArgs()
    {
        manual = false;
    }

    @ArgumentAttributeAnnotation(defaultValue = "", shortNotation = "-k", fullNotation = "--key", appendText = "")
    public String getDeactivateKey() {
        return deactivateKey;
    }

    @ArgumentAttributeAnnotation(defaultValue = "", shortNotation = "-k", fullNotation = "--key", appendText = "")
    public void setDeactivateKey(String deactivateKey) {
        this.deactivateKey = deactivateKey;
    }


    @ArgumentAttributeAnnotation(defaultValue = "false", shortNotation = "-m", fullNotation = "--manual", appendText = "")
    public Boolean getManual() {
        return manual;
    }

    @ArgumentAttributeAnnotation(defaultValue = "false", shortNotation = "-m", fullNotation = "--manual", appendText = "")
    public void setManual(Boolean manual) {
        this.manual = manual;
    }

    /**
     * Prints this tool's two switches, then appends whatever the base class prints.
     */
    @Override
    public void printUsage() {
        final StringBuilder usage = new StringBuilder();
        usage.append("Usage: -d deauthentication-code -k deactivationkey [option[...]].").append("\n");
        usage.append("Argument:").append("\n").append("\n");

        usage.append("  ").append("-k --key [key]").append("\n");
        usage.append(" \t").append("Specify the deactivation key you recieved from Examplesoft").append("\n").append("\n");

        usage.append("  ").append("-m --manual [manual]").append("\n");
        usage.append(" \t").append("Enable manual mode.").append("\n").append("\n");

        System.out.print(usage.toString());

        super.printUsage();

    }
        
}

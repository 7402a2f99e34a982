/*
 * Holds the extension key that the evaluation-extension command takes through -e or
 * --extensionkey. Its usage printer writes this option's help before the shared help of the base
 * class.
 */
package com.quavora.ncache.ncactivate.cmdline.eval;

import com.quavora.ncache.common.commandline.ArgumentAttributeAnnotation;
import com.quavora.ncache.common.commandline.CommandLineArgs;

public class EvalArgs extends CommandLineArgs
{
    private String extensionKey;
    
    @ArgumentAttributeAnnotation(defaultValue="",shortNotation="-e", fullNotation="--extensionkey", appendText="")
    public String getExtensionKey()
    {
        return extensionKey;
    }
    
    @ArgumentAttributeAnnotation(defaultValue="",shortNotation="-e", fullNotation="--extensionkey", appendText="")
    public void setExtensionKey(String value)
    {
        this.extensionKey = value;
    }
    
    @Override
    public void printUsage()
    {
        StringBuilder msg = new StringBuilder();
        msg.append("Usage: -e extensionkey [option[...]].").append("\n");
        msg.append("Argument:").append("\n").append("\n");
        msg.append("  ").append("-e: --extensionkey [extensionkey]").append("\n");
        msg.append(" \t").append("Specify the extension key.").append("\n").append("\n");
        // Option-specific help comes first, then the base class appends its general options.
        System.out.print(msg.toString());
        super.printUsage();
    }
}

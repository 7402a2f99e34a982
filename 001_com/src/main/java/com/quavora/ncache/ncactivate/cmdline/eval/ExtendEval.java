/*
 * Entry point that builds the evaluation-extension tool and runs it with the raw arguments. If
 * building the tool throws CorruptInstallationException, the message goes to standard output.
 */
package com.quavora.ncache.ncactivate.cmdline.eval;

import com.quavora.ncache.ncactivate.cmdline.exceptions.CorruptInstallationException;

public class ExtendEval 
{
    public static void main(String[] args) 
    {
        try
        {
            ExtendEvalTool tool = new ExtendEvalTool();
            tool.Run(args);
        }
        catch (CorruptInstallationException m) 
        {
            System.out.println(m.getMessage());
        }
    }
}

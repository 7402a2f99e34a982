/*
 * Drives the evaluation-extension command in two stages. The public Run has the base class parse
 * the arguments into an EvalArgs and prints the logo; when printUsage returns false, it calls the
 * protected Run. That method requires an extension key and passes it to the base class's
 * ValidateEvalKey. The parsed arguments stay in the base class between the two calls, so the
 * protected Run depends on intialize having run first.
 */
package com.quavora.ncache.ncactivate.cmdline.eval;

import com.quavora.ncache.ncactivate.cmdline.LicenseTool;
import com.quavora.ncache.ncactivate.cmdline.exceptions.CorruptInstallationException;
import com.quavora.ncache.ncactivate.cmdline.exceptions.InvalidKeyException;

import java.util.HashMap;

public class ExtendEvalTool extends LicenseTool
{
    public ExtendEvalTool() throws CorruptInstallationException
    {
        super();
    }
    
    /*
    * Method to process the command line and controlling over the tool functioning
    */
    
    @Override
    public void Run(String[] args)
    {
        if (super.intialize(args, new EvalArgs()))
        {
            super.printLogo();
            if (!super.printUsage())
            {
                try
                {
                    Thread.sleep(5);
                } catch (InterruptedException m) {} 
                Run();
            }
        }
    }
    
    @Override
    protected void Run()
    {
        try
        {
            // The cast holds only because the public Run passed an EvalArgs to intialize.
            EvalArgs args = (EvalArgs)super.getCmdArgs();
            HashMap map=new HashMap();
            map.put("Extension key", args.getExtensionKey());
            if (super.checkRequiredParams(map)) 
            {
                super.ValidateEvalKey(args.getExtensionKey());
            }
        }
        catch (InvalidKeyException m)
        {
            // An invalid key is reported on standard error, and the tool then returns normally.
            System.err.println(m.getMessage());
        }
    }
}

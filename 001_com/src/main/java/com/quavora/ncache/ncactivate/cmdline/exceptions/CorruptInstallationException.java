/*
 * Checked exception for a corrupt installation, built with a message, a cause or neither.
 */
package com.quavora.ncache.ncactivate.cmdline.exceptions;

public class CorruptInstallationException extends Exception
{
    public CorruptInstallationException()
    {
        super();
    }
    public CorruptInstallationException(String s)
    {
        super(s);
    }
    public CorruptInstallationException(Throwable e)
    {
        super(e);
    }
}

/*
 * Checked exception for an invalid key, built with a message, a cause or neither.
 */
package com.quavora.ncache.ncactivate.cmdline.exceptions;

public class InvalidKeyException extends Exception
{
    public InvalidKeyException()
    {
        super();
    }
    public InvalidKeyException(String s)
    {
        super(s);
    }
    public InvalidKeyException(Throwable e)
    {
        super(e);
    }
}

/*
 * Cache operation codes, converted to and from their declaration positions, with Default as 0.
 */
package com.quavora.ncache.security;

public enum OperationCode
{
    Default,
    InitCache,
    StartCache,
    StopCache;

    public int getValue()
    {
        return this.ordinal();
    }

    public static OperationCode forValue(int value)
    {
        return values()[value];
    }
}

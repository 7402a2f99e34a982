package com.quavora.jvcache.runtime.dependencies;

/**
 * Database types of the parameters of a database dependency's command.
 */
public enum OracleCmdParamsType {

    Varchar2, Char, Int32, Int64, Double, Decimal, Date;

    public static OracleCmdParamsType getOracleCmdParamsType(int value) {
        return values()[value];
    }
}

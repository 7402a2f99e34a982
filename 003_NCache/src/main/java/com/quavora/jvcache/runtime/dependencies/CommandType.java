package com.quavora.jvcache.runtime.dependencies;

/**
 * How the command text of a database dependency is read.
 */
public enum CommandType {

    Text,
    StoredProcedure;

    public int getValue() {
        return ordinal() + 1;
    }

    public static CommandType forValue(int value) {
        return values()[value - 1];
    }
}

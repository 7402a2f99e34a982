/*
 * Classifies the running operating system by the lowercased os.name property: a windows prefix
 * first, then any linux substring, else Other, which a missing name also gives.
 */
package com.quavora.jvcache.runtime.util;

public class RuntimeUtil {

    public enum OS {
        Windows,
        Linux,
        Other
    }

    public static OS getCurrentOS() {
        String name = System.getProperty("os.name", "").toLowerCase();
        if (name.startsWith("windows")) {
            return OS.Windows;
        }
        return name.contains("linux") ? OS.Linux : OS.Other;
    }
}

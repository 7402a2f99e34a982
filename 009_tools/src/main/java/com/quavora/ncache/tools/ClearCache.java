package com.quavora.ncache.tools;

public class ClearCache {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        try {
            ClearCacheTool.Run(args);
        } catch (Exception e) {
            System.err.println(e);
        }
        // Exit status is 0 even after Run throws; the exception only reaches standard error.
        System.exit(0);
    }
}

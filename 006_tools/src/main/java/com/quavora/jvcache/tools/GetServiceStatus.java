/*
 * Entry point that passes the command-line arguments to GetServiceStatusTool.Run and prints any
 * thrown exception to stderr.
 */
package com.quavora.jvcache.tools;

public class GetServiceStatus {

    public static void main(String[] args) {
        try {
            GetServiceStatusTool.Run(args);
        } catch (Exception exception) {
            System.err.println(exception);
        }
    }
}

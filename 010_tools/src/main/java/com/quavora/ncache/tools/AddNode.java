package com.quavora.ncache.tools;

// Command-line entry point for the addnode tool.
public class AddNode {

    public static void main(String[] args) throws Exception {
        try {
            AddNodeTool.Run(args);
        } catch (Exception e) {
            System.err.println(e);
        }
        // Exit status is 0 whether or not Run threw.
        System.exit(0);
    }
}

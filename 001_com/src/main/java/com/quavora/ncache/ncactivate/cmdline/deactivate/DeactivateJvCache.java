/*
 * Runs the deactivation tool on the process arguments. If the constructor finds a broken
 * installation, it prints that message instead.
 */
package com.quavora.ncache.ncactivate.cmdline.deactivate;

import com.quavora.ncache.ncactivate.cmdline.exceptions.CorruptInstallationException;

public class DeactivateJvCache {

    public static void main (String[] args){
        try {
            new DeactivateTool().Run(args);
        } catch (CorruptInstallationException ex) {
            System.out.println(ex.getMessage());
        }
    }
}

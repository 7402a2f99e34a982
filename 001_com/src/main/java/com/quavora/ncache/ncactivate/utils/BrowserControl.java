/*
 * Opens a URL in the desktop browser when that is supported; otherwise, or if browsing throws, it
 * prints the URL to standard output.
 */
package com.quavora.ncache.ncactivate.utils;

import java.awt.Desktop;
import java.net.URI;

public class BrowserControl {

    public static void displayURL(String url) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
                return;
            }
        } catch (Exception ex) {
        }
        System.out.println(url);
    }
}

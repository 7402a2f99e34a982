/*
 * Choice panel asking how to activate: Online, Email or Manual, with Online preselected.
 */
package com.quavora.ncache.ncactivate.ui;

public class ActivationType extends ChoicePanel {

    public ActivationType() {
        super("How do you want to activate JvCache?", "Online", "Email", "Manual");
    }
}

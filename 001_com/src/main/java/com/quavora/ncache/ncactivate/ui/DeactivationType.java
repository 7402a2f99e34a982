/*
 * Choice panel asking how to deactivate: Online, Email or Manual, with Online preselected.
 */
package com.quavora.ncache.ncactivate.ui;

public class DeactivationType extends ChoicePanel {

    public DeactivationType() {
        super("How do you want to deactivate JvCache?", "Online", "Email", "Manual");
    }
}

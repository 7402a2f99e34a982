/*
 * Choice panel asking which license to activate: Production or Developer, with Production
 * preselected.
 */
package com.quavora.ncache.ncactivate.ui;

public class LicenseTypeSelect extends ChoicePanel {

    public LicenseTypeSelect() {
        super("Which license do you want to activate?", "Production", "Developer");
    }
}

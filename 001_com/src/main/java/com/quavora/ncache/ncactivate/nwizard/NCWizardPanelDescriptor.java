package com.quavora.ncache.ncactivate.nwizard;

import java.awt.Component;

/**
 * One step of the wizard: its id, its panel, the ids of the panels that Next and Back lead to, and
 * what happens when it is shown, left or hidden. A null next id finishes the wizard.
 */
public class NCWizardPanelDescriptor {

    private Object identifier;
    private Component panel;
    private NCWizard wizard;

    public final void setPanelDescriptorIdentifier(Object id) {
        identifier = id;
    }

    public final Object getPanelDescriptorIdentifier() {
        return identifier;
    }

    public final void setPanelComponent(Component panel) {
        this.panel = panel;
    }

    public final Component getPanelComponent() {
        return panel;
    }

    public final NCWizard getWizard() {
        return wizard;
    }

    void setWizard(NCWizard wizard) {
        this.wizard = wizard;
    }

    public Object getNextPanelDescriptor() {
        return null;
    }

    public Object getBackPanelDescriptor() {
        return null;
    }

    public void aboutToDisplayPanel() {
    }

    /**
     * Called on Next only; false keeps the wizard on this panel.
     */
    public boolean aboutToExitPanel() {
        return true;
    }

    public void aboutToHidePanel() {
    }
}

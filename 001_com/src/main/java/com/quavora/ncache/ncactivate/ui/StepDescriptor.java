package com.quavora.ncache.ncactivate.ui;

import com.quavora.ncache.ncactivate.nwizard.NCWizardPanelDescriptor;

import java.awt.Component;

/**
 * Last wizard step of a path: shows a panel, runs its work when shown, and finishes on Next.
 */
public class StepDescriptor extends NCWizardPanelDescriptor {

    private final Object back;
    private final Runnable work;

    public StepDescriptor(String id, Component panel, Object back, Runnable work) {
        setPanelDescriptorIdentifier(id);
        setPanelComponent(panel);
        this.back = back;
        this.work = work;
    }

    @Override
    public Object getBackPanelDescriptor() {
        return back;
    }

    @Override
    public void aboutToDisplayPanel() {
        work.run();
    }
}

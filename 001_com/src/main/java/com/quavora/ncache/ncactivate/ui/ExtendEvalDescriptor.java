package com.quavora.ncache.ncactivate.ui;

import com.quavora.ncache.ncactivate.nwizard.NCWizardPanelDescriptor;

/**
 * Wizard step for the evaluation extension: Next finishes only with a key that AppUtil accepts.
 */
public class ExtendEvalDescriptor extends NCWizardPanelDescriptor {

    public static final String IDENTIFIER = "EXTEND_EVAL_PANEL";
    ExtendEval _ext = new ExtendEval();

    public ExtendEvalDescriptor() {
        setPanelDescriptorIdentifier(IDENTIFIER);
        setPanelComponent(_ext);
    }

    @Override
    public boolean aboutToExitPanel() {
        return _ext.ValidateEvalKey();
    }

    @Override
    public Object getBackPanelDescriptor() {
        return StartDescriptor.IDENTIFIER;
    }
}

/*
 * First wizard step, which routes Next by the chosen action; it names no back id, so NCWizard
 * keeps Back disabled here.
 */
package com.quavora.ncache.ncactivate.ui;

import com.quavora.ncache.ncactivate.nwizard.NCWizardPanelDescriptor;

/**
 * First wizard step: activate, deactivate or extend the evaluation.
 */
public class StartDescriptor extends NCWizardPanelDescriptor {

    public static final String IDENTIFIER = "START_PANEL";
    ChoicePanel _start = new ChoicePanel("What do you want to do?", "Activate", "Deactivate", "Extend evaluation");

    public StartDescriptor() {
        setPanelDescriptorIdentifier(IDENTIFIER);
        setPanelComponent(_start);
    }

    @Override
    public Object getNextPanelDescriptor() {
        // The == tests work because ChoicePanel returns the very literal it was given, and equal
        // literals are interned. Any choice that matches neither falls through to the evaluation
        // extension.
        if (_start.getRadioButtonSelected() == "Activate") {
            return LicenseTypeDescriptor.IDENTIFIER;
        }
        if (_start.getRadioButtonSelected() == "Deactivate") {
            return DeactivateDiscriptor.IDENTIFIER;
        }
        return ExtendEvalDescriptor.IDENTIFIER;
    }
}

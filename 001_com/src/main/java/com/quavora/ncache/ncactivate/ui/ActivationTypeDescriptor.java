/*
 * Wizard step that shows the ActivationType panel and turns its radio selection into a stored
 * activation type on Main.app and the identifier of the next panel. Online and Email lead to the
 * same user-info step, while Manual leads to the manual-activation step.
 */
package com.quavora.ncache.ncactivate.ui;

import com.quavora.ncache.ncactivate.nwizard.NCWizardPanelDescriptor;
import com.quavora.ncache.ncactivate.utils.AppUtil.eActivationType;

public class ActivationTypeDescriptor extends NCWizardPanelDescriptor{
    
    public static final String IDENTIFIER = "ACTTYPE_PANEL";
    ActivationType at = new ActivationType();
    
    public ActivationTypeDescriptor() {
        setPanelDescriptorIdentifier(IDENTIFIER);
        setPanelComponent(at);
    }

    /**
     * Sets the activation type on Main.app before returning, so the choice is already stored when
     * the next panel opens. A label matching none of the three literals returns null and leaves
     * the stored type unchanged.
     */
    public Object getNextPanelDescriptor() {       
        if(at.getRadioButtonSelected()=="Online")
        {
            Main.app.setAppActivationType(eActivationType.Online);
            return "USERINFO_PANEL";
        }
        else if(at.getRadioButtonSelected()=="Email")
        {
            Main.app.setAppActivationType(eActivationType.Email);
            return "USERINFO_PANEL";
        }
        else if(at.getRadioButtonSelected()=="Manual")
        {
            Main.app.setAppActivationType(eActivationType.Manual);
            return "MANACT_PANEL";
        }
        return null;
    }

    public Object getBackPanelDescriptor() {
        return "START_PANEL";
    }
    
    public String getUserChoice()
    {
        return at.getRadioButtonSelected();
    }
}

/*
 * Wizard step after key entry that shows the DeactivationType panel, stores the chosen
 * deactivation type on Main.app and routes to one of three panels. Back returns to the key-entry
 * step.
 */
package com.quavora.ncache.ncactivate.ui;

import com.quavora.ncache.ncactivate.nwizard.NCWizardPanelDescriptor;
import com.quavora.ncache.ncactivate.utils.AppUtil.eDeActivationType;

public class DeactivationTypeDiscriptor extends NCWizardPanelDescriptor {

    public static final String IDENTIFIER = "DEAACT_TYPE_PANEL";
    DeactivationType _dt = new DeactivationType();

    public DeactivationTypeDiscriptor() {
        setPanelDescriptorIdentifier(IDENTIFIER);
        setPanelComponent(_dt);
     }

    /**
     * Each of Online, Email and Manual has its own next panel, unlike activation, where two
     * choices share one. A label matching none of the literals returns null and leaves the stored
     * type unchanged.
     */
    @Override
    public Object getNextPanelDescriptor() {
        if(_dt.getRadioButtonSelected() == "Online")
        {
            Main.app.setDeActivationType(eDeActivationType.Online);
            return "ONLINE_DEACT_PANEL";
        }
        else if(_dt.getRadioButtonSelected() == "Email")
        {
            Main.app.setDeActivationType(eDeActivationType.Email);
            return "EMAIL_DEACT_PANEL";
        }
        else if(_dt.getRadioButtonSelected() == "Manual")
        {
            Main.app.setDeActivationType(eDeActivationType.Manual);
            return "MAN_DEACT_PANEL";
        }
        return null;
    }

    @Override
    public Object getBackPanelDescriptor() {
        return DeactivateDiscriptor.IDENTIFIER;
    }

    public String getUserChoice()
    {
        return _dt.getRadioButtonSelected();
    }

}

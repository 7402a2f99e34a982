/*
 * Wizard step that stores the production or developer license choice on Main.app and always moves
 * on to the activation-type step. Back returns to the start panel.
 */
package com.quavora.ncache.ncactivate.ui;

import com.quavora.ncache.ncactivate.nwizard.NCWizardPanelDescriptor;
import com.quavora.ncache.ncactivate.utils.AppUtil.eLicenseType;

public class LicenseTypeDescriptor extends NCWizardPanelDescriptor {
    
    public static final String IDENTIFIER = "LICTYPE_PANEL";
    LicenseTypeSelect ltp = new LicenseTypeSelect();
    
    public LicenseTypeDescriptor() {
         setPanelDescriptorIdentifier(IDENTIFIER);
         setPanelComponent(ltp);
    }

    /**
     * The two checks are independent ifs. If the label matches neither literal, the license type
     * on Main.app keeps its previous value, yet the wizard still advances.
     */
    public Object getNextPanelDescriptor() {
       
        if     (ltp.getRadioButtonSelected()=="Production")
            Main.app.setLicenseType(eLicenseType.Production);
        if(ltp.getRadioButtonSelected()=="Developer")
            Main.app.setLicenseType(eLicenseType.Developer);
        
        return ActivationTypeDescriptor.IDENTIFIER;
        
    }
    public Object getBackPanelDescriptor() {
        return "START_PANEL";
    }
}

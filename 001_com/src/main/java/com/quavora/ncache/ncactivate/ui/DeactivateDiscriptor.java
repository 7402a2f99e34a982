/*
 * Wizard step for entering a deactivation key. It hosts the DeactivationKey panel and lets the
 * user leave only with a non-empty key. When the panel is hidden with a key present, it writes the
 * key to the registry and reloads the activation data. Its next step is always the
 * deactivation-type choice.
 */
package com.quavora.ncache.ncactivate.ui;

import com.quavora.ncache.ncactivate.nwizard.NCWizardPanelDescriptor;
import com.quavora.ncache.ncactivate.utils.RegKeys;
import com.quavora.ncache.ncactivate.utils.RegUtil;

import javax.swing.JOptionPane;

public class DeactivateDiscriptor extends NCWizardPanelDescriptor {

    public static final String IDENTIFIER = "DEACTIVATE_KEY_PANEL";
    DeactivationKey _dKey = new DeactivationKey();

    public DeactivateDiscriptor() {
        setPanelDescriptorIdentifier(IDENTIFIER);
        setPanelComponent(_dKey);
    }

    @Override
    public Object getNextPanelDescriptor() {
        return DeactivationTypeDiscriptor.IDENTIFIER;
    }

    @Override
    public Object getBackPanelDescriptor() {
        return "START_PANEL";
    }

    @Override
    public void aboutToDisplayPanel() {
        getWizard().setNextFinishButtonEnabled(true);
        getWizard().setBackButtonEnabled(true);
    }

    /**
     * Any text of length one or more lets the wizard leave, including text of only spaces. An
     * empty field, or an exception while reading it, keeps the user on this panel.
     */
    @Override
    public boolean aboutToExitPanel() {
        try {
            if (_dKey.getValidationKey().length() != 0) {
                return true;
            }
        } catch (Exception ex) {
            return false;
        }

        return false;
    }

    /**
     * Delegates with no target, so an empty key is passed over silently instead of being reported.
     */
    @Override
    public  void aboutToHidePanel ()
    {
        aboutToHidePanel(null);
    }

    public void aboutToHidePanel(String targetPanelDescriptor) {
        // With an empty key, the message and the reset of displayingPanel happen only when the
        // user is heading to the deactivation-type step.
        if (_dKey.getValidationKey().length() == 0) {
            if(targetPanelDescriptor != null && targetPanelDescriptor.equals(DeactivationTypeDiscriptor.IDENTIFIER))
            {
                JOptionPane.showMessageDialog(_dKey, "Deactivation Code should not be empty.");
                getWizard().displayingPanel = IDENTIFIER; //To set the panel descriptor as current descriptor
            }
        }
        else {
            // The key is set before StoreRegistry so the stored registry contains it. The
            // activation data is reloaded only after that write.
            RegUtil.setKey(RegKeys.DeactivateKey.toString(), _dKey.getValidationKey());
            RegUtil.StoreRegistry();

            Main.app.getActivationData().Load();
        }
    }

}

/*
 * Entry point of the activation program. With arguments it hands them to CommandLineActivate;
 * without them it loads the activation data and builds the wizard. The wizard's steps share the
 * static AppUtil instance, which the descriptors fill and read as the user moves on. The online
 * steps run the command-line tools' own code inside an OutputPanel, so whatever those tools print
 * shows up in the dialog.
 */
package com.quavora.ncache.ncactivate.ui;

import com.quavora.ncache.ncactivate.cmdline.CommandLineActivate;
import com.quavora.ncache.ncactivate.cmdline.deactivate.DeactivateTool;
import com.quavora.ncache.ncactivate.nwizard.NCWizard;
import com.quavora.ncache.ncactivate.nwizard.NCWizardPanelDescriptor;
import com.quavora.ncache.ncactivate.utils.AppUtil;
import com.quavora.ncache.ncactivate.utils.RegKeys;
import com.quavora.ncache.ncactivate.utils.RegUtil;

import java.util.Properties;

/**
 * The activation program: command-line activation with arguments, the activation wizard without.
 */
public class Main {

    /**
     * Shared by every descriptor and by onlineDeactivate; its user, product and activation-type
     * data carry the wizard's answers from step to step.
     */
    public static AppUtil app = new AppUtil();
    public static Properties resources = app.loadResourceBundle("com/quavora/ncache/ncactivate/utils/stringtable.properties");

    public static void main(String[] args) {
        if (args.length > 0) {
            new CommandLineActivate().activateNache(args);
            return;
        }
        // A negative Load result stops the program before any window opens.
        if (app.getActivationData().Load() < 0) {
            System.out.println("The software does not seem to be properly installed.");
            return;
        }
        // The manual paths reuse the email panel classes; only the descriptor id and the back
        // target differ.
        EmailActivate emailAct = new EmailActivate(), manAct = new EmailActivate();
        EmailDeactivate emailDeact = new EmailDeactivate(), manDeact = new EmailDeactivate();
        OutputPanel onlineAct = new OutputPanel(() -> new CommandLineActivate().onlineActivate());
        OutputPanel onlineDeact = new OutputPanel(Main::onlineDeactivate);
        NCWizard wizard = new NCWizard("JvCache Activation");
        // Every step is registered before the first setCurrentPanel, as NCWizard needs; each
        // StepDescriptor runs its work every time its panel is shown.
        for (NCWizardPanelDescriptor descriptor : new NCWizardPanelDescriptor[]{new StartDescriptor(),
                new LicenseTypeDescriptor(), new ActivationTypeDescriptor(), new UserInfoDescriptor(),
                new StepDescriptor("ONLINE_ACT_PANEL", onlineAct, UserInfoDescriptor.IDENTIFIER, onlineAct::run),
                new StepDescriptor("EMAIL_ACT_PANEL", emailAct, UserInfoDescriptor.IDENTIFIER, emailAct::LoadData),
                new StepDescriptor("MANACT_PANEL", manAct, ActivationTypeDescriptor.IDENTIFIER, manAct::LoadData),
                new DeactivateDiscriptor(), new DeactivationTypeDiscriptor(),
                new StepDescriptor("ONLINE_DEACT_PANEL", onlineDeact, DeactivationTypeDiscriptor.IDENTIFIER, onlineDeact::run),
                new StepDescriptor("EMAIL_DEACT_PANEL", emailDeact, DeactivationTypeDiscriptor.IDENTIFIER, emailDeact::LoadData),
                new StepDescriptor("MAN_DEACT_PANEL", manDeact, DeactivationTypeDiscriptor.IDENTIFIER, manDeact::LoadData),
                new ExtendEvalDescriptor()}) {
            wizard.registerWizardPanel(descriptor);
        }
        wizard.setCurrentPanel(StartDescriptor.IDENTIFIER);
        wizard.pack();
        wizard.setVisible(true);
    }

    /**
     * The online deactivation of DeactivateTool for the key that the key panel stored.
     */
    private static void onlineDeactivate() {
        try {
            app.DeactStub();
            // The AuthCode registry entry is handed to AppUtil before DeactivateTool runs; any
            // failure is printed, and OutputPanel captures that text into the panel.
            app.DeactKey(RegUtil.GetKey(RegKeys.AuthCode.toString()));
            new DeactivateTool().onlineDeactivation();
        } catch (Exception ex) {
            System.out.println("ERROR: " + ex.getMessage());
        }
    }
}

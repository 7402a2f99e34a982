/*
 * Wizard step that lays out the license key and user details as a label and field grid. On Next it
 * copies them into the shared AppUtil state, then routes on to the online or email activation
 * step.
 */
package com.quavora.ncache.ncactivate.ui;

import com.quavora.ncache.ncactivate.appdata.UserInf;
import com.quavora.ncache.ncactivate.nwizard.NCWizardPanelDescriptor;
import com.quavora.ncache.ncactivate.utils.AppUtil.eActivationType;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Wizard step taking the license key and the user info that the command line takes; Next fills them
 * in and goes on by the activation type chosen before.
 */
public class UserInfoDescriptor extends NCWizardPanelDescriptor {

    public static final String IDENTIFIER = "USERINFO_PANEL";
    /**
     * Order matters: getNextPanelDescriptor reads the fields by index, so index 0 is the key and
     * index 10 the phone. Inserting a label shifts every later index.
     */
    private static final String[] LABELS = {"License key", "First name", "Last name", "Email", "Company",
        "Address", "City", "State", "Country", "Zip", "Phone"};
    private final JTextField[] fields = new JTextField[LABELS.length];

    public UserInfoDescriptor() {
        JPanel panel = new JPanel(new GridLayout(0, 2));
        for (int i = 0; i < LABELS.length; i++) {
            fields[i] = new JTextField(25);
            panel.add(new JLabel(LABELS[i]));
            panel.add(fields[i]);
        }
        setPanelDescriptorIdentifier(IDENTIFIER);
        setPanelComponent(panel);
    }

    @Override
    public Object getNextPanelDescriptor() {
        // The copy happens here, which NCWizard reaches only on Next after aboutToExitPanel
        // passes; going Back leaves the shared data as it was.
        UserInf user = Main.app.getUserInfo();
        Main.app.getProductInfo().LicenseKey = fields[0].getText();
        user.FirstName = fields[1].getText();
        user.LastName = fields[2].getText();
        user.EmailAddr = fields[3].getText();
        user.Company = fields[4].getText();
        user.Address1 = fields[5].getText();
        user.City = fields[6].getText();
        user.State = fields[7].getText();
        user.Country = fields[8].getText();
        user.Zip = fields[9].getText();
        user.Phone = fields[10].getText();
        // Any activation type other than Online leads to EMAIL_ACT_PANEL from this step.
        return Main.app.getAppActivationType() == eActivationType.Online ? "ONLINE_ACT_PANEL" : "EMAIL_ACT_PANEL";
    }

    @Override
    public Object getBackPanelDescriptor() {
        return ActivationTypeDescriptor.IDENTIFIER;
    }
}

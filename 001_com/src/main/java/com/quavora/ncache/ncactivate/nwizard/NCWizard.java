/*
 * Swing dialog that steps through registered panel descriptors in a CardLayout, with one card per
 * descriptor id string. setCurrentPanel hides the old descriptor, looks up the new one, enables
 * Back only if that descriptor names a back id, and shows its card. Next first asks the current
 * descriptor to allow leaving, then moves to the next id or closes the dialog. An id must be
 * registered before it is passed to setCurrentPanel.
 */
package com.quavora.ncache.ncactivate.nwizard;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Dialog that shows one registered panel at a time. Back and Next go to the ids that the current
 * descriptor names; Next on a descriptor that names none closes the dialog.
 */
public class NCWizard extends JDialog {

    /** Id of the panel being shown; a descriptor hiding its panel may set it to stay where it is. */
    public String displayingPanel;

    /**
     * Keyed by the identifier's toString, which is also the card name, so the map lookup and
     * cards.show use the same string.
     */
    private final Map<String, NCWizardPanelDescriptor> descriptors = new HashMap<>();
    private final CardLayout cards = new CardLayout();
    private final JPanel cardPanel = new JPanel(cards);
    private final JButton backButton = new JButton("< Back");
    private final JButton nextButton = new JButton("Next >");
    /**
     * Descriptor whose card is shown; it stays null until the first setCurrentPanel.
     */
    private NCWizardPanelDescriptor current;

    public NCWizard(String title) {
        setTitle(title);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        JButton cancelButton = new JButton("Cancel");
        // Back skips aboutToExitPanel and goes straight to the back id; the button is only enabled
        // when that id is non-null.
        backButton.addActionListener(e -> setCurrentPanel(current.getBackPanelDescriptor()));
        nextButton.addActionListener(e -> next());
        cancelButton.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(backButton);
        buttons.add(nextButton);
        buttons.add(cancelButton);
        getContentPane().add(cardPanel, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
    }

    public void registerWizardPanel(NCWizardPanelDescriptor descriptor) {
        String id = descriptor.getPanelDescriptorIdentifier().toString();
        // Gives the descriptor a route back to this dialog through getWizard.
        descriptor.setWizard(this);
        descriptors.put(id, descriptor);
        cardPanel.add(descriptor.getPanelComponent(), id);
    }

    public void setCurrentPanel(Object id) {
        // Set before aboutToHidePanel runs, so the hiding descriptor sees the new id and can put
        // its own id back to stay on its panel.
        displayingPanel = id.toString();
        if (current != null) {
            current.aboutToHidePanel();
        }
        // Read after the hide hook, so an id that the hook changed decides which descriptor
        // becomes current.
        current = descriptors.get(displayingPanel);
        setBackButtonEnabled(current.getBackPanelDescriptor() != null);
        // Each panel change enables Next again; aboutToDisplayPanel runs after this, so a
        // descriptor can disable it there.
        setNextFinishButtonEnabled(true);
        current.aboutToDisplayPanel();
        cards.show(cardPanel, displayingPanel);
    }

    private void next() {
        // A false return keeps the current panel and skips the hide hook as well.
        if (!current.aboutToExitPanel()) {
            return;
        }
        Object id = current.getNextPanelDescriptor();
        if (id == null) {
            // Finishing still calls the hide hook before closing, as moving to another panel does.
            current.aboutToHidePanel();
            dispose();
        } else {
            setCurrentPanel(id);
        }
    }

    public void setNextFinishButtonEnabled(boolean enabled) {
        nextButton.setEnabled(enabled);
    }

    public void setBackButtonEnabled(boolean enabled) {
        backButton.setEnabled(enabled);
    }
}

/*
 * Drives the activation wizard through its buttons and checks, after each click, the panel id that
 * NCWizard reports in displayingPanel. The helpers find showing components by a recursive walk of
 * the container tree. They run clicks and text entry on the Swing event thread with invokeAndWait,
 * so each call returns only after the wizard has handled it. The single test covers activation,
 * deactivation and evaluation extension against a local license server that is reached through the
 * http proxy properties.
 */
package com.quavora.ncache.ncactivate.ui;

import static org.junit.jupiter.api.Assertions.*;

import belrano.Console;
import com.quavora.ncache.ncactivate.crypto.Crypto;
import com.quavora.ncache.ncactivate.nwizard.NCWizard;
import com.quavora.ncache.ncactivate.utils.RegKeys;
import com.quavora.ncache.ncactivate.utils.RegUtil;
import com.sun.net.httpserver.HttpServer;
import licenseserver.LicenseServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;

/**
 * Drives the wizard that Main opens (needs a display, e.g. xvfb-run) by its buttons.
 */
class WizardTest {

    private NCWizard wizard;

    /**
     * Collects showing components of the given type depth-first, each parent before its children;
     * this order decides which field type() fills first and which text area shownText() reads.
     * Components that are not showing are left out, but the walk still descends into them.
     */
    private static <T extends Component> List<T> showing(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (c.isShowing() && type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(showing((Container) c, type));
            }
        }
        return found;
    }

    private void click(String text) throws Exception {
        // Clicks the first showing button whose text equals the label exactly; orElseThrow fails
        // the test when no such button is showing.
        SwingUtilities.invokeAndWait(() -> showing(wizard, AbstractButton.class).stream()
                .filter(b -> b.getText().equals(text)).findFirst().orElseThrow().doClick());
    }

    private String go(String button) throws Exception {
        click(button);
        return wizard.displayingPanel;
    }

    /**
     * Fills the showing text fields in order, the first text into the first field; passing more
     * texts than there are fields throws IndexOutOfBoundsException.
     */
    private void type(String... texts) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            List<JTextField> fields = showing(wizard, JTextField.class);
            for (int i = 0; i < texts.length; i++) {
                fields.get(i).setText(texts[i]);
            }
        });
    }

    private String shownText() {
        // Reads the first showing text area, called from the test thread rather than through
        // invokeAndWait.
        return showing(wizard, JTextArea.class).get(0).getText();
    }

    @Test
    void followsEveryPathByTheDescriptorsIds() throws Exception {
        Path home = Console.newHome();
        Console.install(Console.ENTERPRISE_CODE);
        // Port 0 lets the system pick a free port, and the proxy properties send the wizard's http
        // requests to this server; the online panel then shows the refusal checked below.
        HttpServer server = LicenseServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        SwingUtilities.invokeAndWait(() -> Main.main(new String[0]));
        // Main.main has already run on the event thread, so the wizard is looked up among all open
        // windows.
        wizard = (NCWizard) List.of(Window.getWindows()).stream().filter(w -> w instanceof NCWizard).findFirst().orElseThrow();
        assertEquals("START_PANEL", wizard.displayingPanel);

        assertEquals("LICTYPE_PANEL", go("Next >"));
        assertEquals("ACTTYPE_PANEL", go("Next >"));
        assertEquals("USERINFO_PANEL", go("Next >"));
        // Fills four fields in showing order; the email panel later shows the last three values,
        // tab-separated.
        type("KEY-1", "Ann", "Lee", "ann@example.org");
        assertEquals("ONLINE_ACT_PANEL", go("Next >"));
        assertTrue(shownText().contains("The license server refused the request."), shownText());
        assertEquals("USERINFO_PANEL", go("< Back"));
        assertEquals("ACTTYPE_PANEL", go("< Back"));
        click("Email");
        // The panel this first Next reaches is not checked; the second Next must reach the email
        // panel.
        go("Next >");
        assertEquals("EMAIL_ACT_PANEL", go("Next >"));
        // The shown text is decoded once and split into lines; its second line, decoded again,
        // must begin with the names and email typed above.
        assertTrue(Crypto.Decode(Crypto.Decode(shownText()).split("\n")[1]).startsWith("Ann\tLee\tann@example.org"), shownText());
        go("< Back");
        go("< Back");
        click("Manual");
        assertEquals("MANACT_PANEL", go("Next >"));
        assertEquals("ACTTYPE_PANEL", go("< Back"));
        assertEquals("START_PANEL", go("< Back"));

        // deactivation needs the auth code that an earlier activation left (any text: no check reads it as a key here)
        RegUtil.setKey(RegKeys.AuthCode.toString(), "earlier-activation");
        click("Deactivate");
        assertEquals("DEACTIVATE_KEY_PANEL", go("Next >"));
        // Without a typed key, Next stays on the key panel.
        assertEquals("DEACTIVATE_KEY_PANEL", go("Next >"));
        type("DKEY-1");
        assertEquals("DEAACT_TYPE_PANEL", go("Next >"));
        click("Email");
        assertEquals("EMAIL_DEACT_PANEL", go("Next >"));
        // The first line of the decoded text, decoded again, must begin with the fixed
        // tab-separated values the test expects.
        assertTrue(Crypto.Decode(Crypto.Decode(shownText()).split("\n")[0]).startsWith("JvCache\tJVC-ENT-4-1"), shownText());
        // Reaching the email deactivation panel has stored the typed deactivate key and emptied
        // the auth code in the registry.
        assertTrue(Console.registry(home).contains("deactivatekey=DKEY-1") && Console.registry(home).contains("authcode=\n"));
        go("< Back");
        click("Online");
        assertEquals("ONLINE_DEACT_PANEL", go("Next >"));
        go("< Back");
        click("Manual");
        assertEquals("MAN_DEACT_PANEL", go("Next >"));
        assertEquals("DEAACT_TYPE_PANEL", go("< Back"));
        assertEquals("DEACTIVATE_KEY_PANEL", go("< Back"));
        assertEquals("START_PANEL", go("< Back"));

        click("Extend evaluation");
        assertEquals("EXTEND_EVAL_PANEL", go("Next >"));
        type("ABCDEFGHIJKLMNOPQ");
        // This uses invokeLater, not invokeAndWait, because the click leads to an option-pane
        // dialog that may block its caller until it is closed; the test therefore polls for the
        // dialog instead.
        SwingUtilities.invokeLater(() -> showing(wizard, AbstractButton.class).stream()
                .filter(b -> b.getText().equals("Next >")).findFirst().orElseThrow().doClick());
        JDialog alert = null;
        // Polls every 100 ms for up to 100 tries, about 10 seconds, for a showing dialog that
        // holds a JOptionPane.
        for (int i = 0; i < 100 && alert == null; i++) {
            Thread.sleep(100);
            alert = (JDialog) List.of(Window.getWindows()).stream()
                    .filter(w -> w.isShowing() && w instanceof JDialog && !showing((JDialog) w, JOptionPane.class).isEmpty())
                    .findFirst().orElse(null);
        }
        assertNotNull(alert);
        assertTrue(showing(alert, JOptionPane.class).get(0).getMessage().toString().contains("The specified key is not valid."));
        SwingUtilities.invokeAndWait(alert::dispose);
        // An empty task run with invokeAndWait returns only after the events queued before it,
        // such as those from disposing the alert, have been handled.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals("EXTEND_EVAL_PANEL", wizard.displayingPanel);
        assertTrue(wizard.isShowing());
        assertFalse(Console.registry(home).contains("extcode"));
        server.stop(0);
    }
}

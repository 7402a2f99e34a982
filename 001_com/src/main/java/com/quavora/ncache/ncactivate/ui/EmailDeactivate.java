/*
 * Panel for offline deactivation. LoadData captures the activation data as text, calls DeactStub
 * on Main.app, clears the stored auth code and shows the encoded text for the user to send. The
 * Copy button copies whatever the area holds to the system clipboard. Failures are shown in the
 * same area rather than in a dialog. Clicks reach the copy handler through
 * EmailDeactivateActionListener.
 */
package com.quavora.ncache.ncactivate.ui;

import com.quavora.ncache.ncactivate.crypto.Crypto;
import com.quavora.ncache.ncactivate.utils.RegKeys;
import com.quavora.ncache.ncactivate.utils.RegUtil;

import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class EmailDeactivate extends JPanel {

    private JButton jButton1;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JScrollPane jScrollPane1;
    private JTextArea jTextArea1;

    public EmailDeactivate() {
        initComponents();
    }
    public void LoadData()
    {
        // The data is read as a string before DeactStub is called. The encoded code is therefore
        // built from that earlier text even if DeactStub alters the activation data.
        String code = Main.app.getActivationData().ToLinearText();

        // The steps run in order and stop at the first exception. If DeactStub or the encoding
        // fails, the auth code is not cleared, the registry is not stored, and the area shows the
        // error instead of a code.
        try
        {
            Main.app.DeactStub();
            String key = Crypto.Encode(code);
            // The auth code is blanked and the registry stored before the code is displayed. A
            // visible code therefore means this cleanup has already been written out.
            RegUtil.setKey(RegKeys.AuthCode.toString(), "");
            RegUtil.StoreRegistry();
            jTextArea1.setText(key);
        }
        catch(Exception ex)
        {
           // If the exception has no message, string concatenation makes the area read "ERROR:
           // null".
           jTextArea1.setText("ERROR: " + ex.getMessage());
        }

    }

    /**
     * Creates the image label, the read-only wrapping code area, the instruction label and the
     * Copy button, then lays them out.
     */
    private void initComponents() {
        jScrollPane1 = new JScrollPane();
        jTextArea1 = new JTextArea();
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        jButton1 = new JButton();

        jScrollPane1.setAutoscrolls(true);

        // The area takes the current look-and-feel's button background. Line wrap keeps a long
        // code within the visible width.
        jTextArea1.setBackground(UIManager.getDefaults().getColor("Button.background"));
        jTextArea1.setColumns(20);
        jTextArea1.setEditable(false);
        jTextArea1.setLineWrap(true);
        jTextArea1.setRows(5);
        jScrollPane1.setViewportView(jTextArea1);

        jLabel1.setIcon(new ImageIcon(getClass().getResource("/com/quavora/ncache/ncactivate/activate.JPG"))); // NOI18N
        jLabel1.setText("jLabel1");
        jLabel1.setAlignmentY(0.0F);
        jLabel1.setBorder(BorderFactory.createEtchedBorder());

        jLabel2.setText("<html>Please copy and paste the contents of <br>this box and email or read out to Example Vendor sales personnel.</html>  ");

        jButton1.setFont(new Font("Tahoma", 1, 11));
        jButton1.setText("Copy");
        jButton1.addActionListener(new EmailDeactivateActionListener(this));

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Horizontally, the image is fixed at 183 pixels and the scroll area prefers 287 and can
        // grow. The label is fixed at 222, and the button fills the remaining width from its
        // default size.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel1, GroupLayout.PREFERRED_SIZE, 183, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 287, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(jLabel2, GroupLayout.PREFERRED_SIZE, 222, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButton1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addContainerGap())
        );
        // Vertically, the scroll area is fixed at 269 pixels, with the label and button beneath it
        // and the button 14 pixels lower. The image beside them is fixed at 326.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .add(jScrollPane1, GroupLayout.PREFERRED_SIZE, 269, GroupLayout.PREFERRED_SIZE)
                        .add(layout.createParallelGroup(GroupLayout.LEADING)
                            .add(layout.createSequentialGroup()
                                .addPreferredGap(LayoutStyle.RELATED)
                                .add(jLabel2, GroupLayout.DEFAULT_SIZE, 51, Short.MAX_VALUE))
                            .add(layout.createSequentialGroup()
                                .add(14, 14, 14)
                                .add(jButton1))))
                    .add(jLabel1, GroupLayout.PREFERRED_SIZE, 326, GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );
    }
    /**
     * Copies the area's full text onto the system clipboard, including an error message if
     * LoadData failed. The null owner means no notification when that content is later replaced.
     */
    void jButton1ActionPerformed(ActionEvent evt) {
        StringSelection data = new StringSelection(jTextArea1.getText());
        Toolkit t = Toolkit.getDefaultToolkit();
        // Get application clipboard object.
        java.awt.datatransfer.Clipboard c = t.getSystemClipboard();
        // Set the clipboard's contents to the  wrapped data.
        c.setContents(data,null);
    }

}

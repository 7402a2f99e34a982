/*
 * Swing panel where the user types a deactivation key and can open a browser page to request one.
 * DeactivateDiscriptor reads the typed text through getValidationKey. The button click reaches
 * jButton1ActionPerformed through DeactivationKeyActionListener.
 */
package com.quavora.ncache.ncactivate.ui;

import com.quavora.ncache.ncactivate.utils.BrowserControl;
import com.quavora.ncache.ncactivate.utils.WebUtil;

import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class DeactivationKey extends JPanel {

    private JButton jButton1;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    /**
     * Holds the key as typed; it is the only input this panel exposes.
     */
    private JTextField jTextField1;

    public DeactivationKey() {
        initComponents();
    }

    /**
     * Creates the components and lays them out with the org.jdesktop GroupLayout: a fixed image
     * column on the left and a stacked column of text, field and button on the right. It runs from
     * the constructor, so the field exists before getValidationKey can be called.
     */
    private void initComponents() {
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        jLabel3 = new JLabel();
        jTextField1 = new JTextField();
        jLabel4 = new JLabel();
        jButton1 = new JButton();

        // The image comes from the classpath. If the resource is missing, getResource returns
        // null, so panel construction depends on that file being packaged.
        jLabel1.setIcon(new ImageIcon(getClass().getResource("/com/quavora/ncache/ncactivate/activate.JPG"))); // NOI18N
        jLabel1.setText("jLabel1");
        jLabel1.setAlignmentY(0.0F);
        jLabel1.setBorder(BorderFactory.createEtchedBorder());

        // HTML markup lets the JLabel break the instruction over two lines at the br tag.
        jLabel2.setText("<html>Deactivation key is emailed to you when you request for<br> deactivation at Example Vendor website (www.vendor.example).  </html>");

        // Style 1 is Font.BOLD, so this heading and the button render bold at 11 points.
        jLabel3.setFont(new Font("Tahoma", 1, 11));
        jLabel3.setText("Please enter deactivation key below.");

        jLabel4.setText("<html><u>To obtain an evaluation key, click \"Get Extension Key\" button:</u></html>");
        jButton1.setFont(new Font("Tahoma", 1, 11));
        jButton1.setText("Get Deactivation Key");
        jButton1.addActionListener(new DeactivationKeyActionListener(this));

        // Horizontally, the image is fixed at 183 pixels. The right-hand group is created with
        // false, so it is not resizable as a group. The trailing gap prefers 19 pixels and can
        // grow to absorb extra width.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel1, GroupLayout.PREFERRED_SIZE, 183, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.LEADING, false)
                    .add(jButton1, GroupLayout.DEFAULT_SIZE, 80, Short.MAX_VALUE)
                    .add(jLabel4)
                    .add(jLabel3)
                    .add(jTextField1)
                    .add(jLabel2))
                .addContainerGap(19, Short.MAX_VALUE))
        );
        // Vertically, the image is fixed at 326 pixels. The right column stacks label, heading,
        // field, hint and button with fixed gaps of 13, 15 and 14 pixels. Only the bottom gap,
        // preferred at 23, stretches.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jLabel1, GroupLayout.PREFERRED_SIZE, 326, GroupLayout.PREFERRED_SIZE)
                    .add(layout.createSequentialGroup()
                        .add(13, 13, 13)
                        .add(jLabel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .add(15, 15, 15)
                        .add(jLabel3)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jTextField1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .add(14, 14, 14)
                        .add(jLabel4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButton1)))
                .addContainerGap(23, Short.MAX_VALUE))
        );

        jLabel1.getAccessibleContext().setAccessibleParent(this);
    }

    /**
     * Builds the key-request address from the product version and edition held by Main.app plus a
     * fixed source tag. Each value goes through WebUtil.UrlEncode before it is placed in the
     * query, and then BrowserControl is asked to open the result.
     */
    void jButton1ActionPerformed(ActionEvent evt) {
        String url = String.format("http://www.vendor.example/RequestKey.php?Version=%s&Edition=%s&Source=%s",
                        WebUtil.UrlEncode(Main.app.getProductInfo().Version), WebUtil.UrlEncode(Main.app.getProductInfo().Edition), WebUtil.UrlEncode("JvCache Deactivation"));
        BrowserControl.displayURL(url);
    }

    /**
     * Returns the field text exactly as typed, without trimming. A key of only spaces therefore
     * has non-zero length in DeactivateDiscriptor's checks and is stored as is.
     */
    String getValidationKey()
    {
        return this.jTextField1.getText();
    }

}

/*
 * Panel where the user enters an evaluation extension key. ValidateEvalKey checks the trimmed text
 * through AppUtil and reports a rejection in a dialog. The button opens a browser page to request
 * a key. Clicks reach the button handler through ExtendEvalActionListener, and the caller decides
 * what to do with the boolean result of validation.
 */
package com.quavora.ncache.ncactivate.ui;

import com.quavora.ncache.ncactivate.cmdline.exceptions.InvalidKeyException;
import com.quavora.ncache.ncactivate.utils.AppUtil;
import com.quavora.ncache.ncactivate.utils.BrowserControl;
import com.quavora.ncache.ncactivate.utils.WebUtil;

import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class ExtendEval extends JPanel {

    private JButton jButton1;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JTextField jTextField1;

    public ExtendEval() {
        initComponents();
    }

     /**
      * Returns true only when AppUtil.ValidateEvalKey accepts the trimmed key; for example, "  ABC
      * " is checked as "ABC". An InvalidKeyException shows its message in a modal error dialog,
      * moves focus back to the field and yields false. A false result without an exception shows
      * nothing. Other exceptions are not caught here and reach the caller.
      */
     public boolean ValidateEvalKey()
    {
        boolean success = false;
        try
        {
            success = new AppUtil().ValidateEvalKey(this.jTextField1.getText().trim());

        }
        catch (InvalidKeyException ikex)
        {
            // With a null parent, the dialog is not tied to this panel's window. It blocks until
            // dismissed, so the focus request runs afterwards.
            JOptionPane.showMessageDialog(null, ikex.getMessage(),
                                    "Alert", JOptionPane.ERROR_MESSAGE);
            jTextField1.requestFocus();
        }
        return success;
    }

    /**
     * Creates the image label, the instruction labels, the key field and the request button, then
     * lays them out.
     */
    private void initComponents() {
        
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        jLabel3 = new JLabel();
        jTextField1 = new JTextField();
        jLabel4 = new JLabel();
        jButton1 = new JButton();

        jLabel1.setIcon(new ImageIcon(getClass().getResource("/com/quavora/ncache/ncactivate/activate.JPG"))); // NOI18N
        jLabel1.setText("jLabel1");
        jLabel1.setAlignmentY(0.0F);
        jLabel1.setBorder(BorderFactory.createEtchedBorder());

        // HTML markup lets the JLabel break the instruction over two lines at the br tag.
        jLabel2.setText("<html>Extension key is emailed to you when you request for an<br> extension at Example Vendor website (www.vendor.example).  </html>");

        // Style 1 is Font.BOLD, so this heading and the button render bold at 11 points.
        jLabel3.setFont(new Font("Tahoma", 1, 11));
        jLabel3.setText("Please enter an extension key below.");

        jLabel4.setText("<html>To obtain an evaluation key, click \"Get Extension Key\" button:</html>");
        jButton1.setFont(new Font("Tahoma", 1, 11));
        jButton1.setText("Get Extension Key");
        jButton1.addActionListener(new ExtendEvalActionListener(this));

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Horizontally, the image is fixed at 183 pixels. The right column group is created
        // non-resizable, and the first label is held at its preferred size. The trailing gap
        // prefers 19 pixels and can grow.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel1, GroupLayout.PREFERRED_SIZE, 183, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.LEADING, false)
                    .add(jLabel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(2, jButton1)
                    .add(jLabel4)
                    .add(jLabel3)
                    .add(jTextField1))
                .addContainerGap(19, Short.MAX_VALUE))
        );
        // Vertically, the right column starts 24 pixels down instead of at the container gap used
        // for the image. It stacks label, heading, field, hint and button with fixed gaps of 15
        // and 14 pixels. The image is fixed at 326 pixels, and the bottom gap prefers 23 and can
        // grow.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(layout.createSequentialGroup()
                        .addContainerGap()
                        .add(jLabel1, GroupLayout.PREFERRED_SIZE, 326, GroupLayout.PREFERRED_SIZE))
                    .add(layout.createSequentialGroup()
                        .add(24, 24, 24)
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
    }

    /**
     * Builds the request address the same way as the deactivation panel, but with a different
     * source tag. Version and edition from Main.app are encoded through WebUtil.UrlEncode before
     * being placed in the query, and BrowserControl opens the result.
     */
    void jButton1ActionPerformed(ActionEvent evt) {
        String url = String.format("http://www.vendor.example/RequestKey.php?Version=%s&Edition=%s&Source=%s",
                    WebUtil.UrlEncode(Main.app.getProductInfo().Version), WebUtil.UrlEncode(Main.app.getProductInfo().Edition), WebUtil.UrlEncode("JvCache Activation"));
        BrowserControl.displayURL(url);
    }

}

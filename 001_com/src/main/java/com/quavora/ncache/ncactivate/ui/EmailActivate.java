/*
 * Panel for offline activation. LoadData turns the current activation data into an encoded text
 * block, shows it in a read-only area, and persists the data and the registry. The Copy button
 * puts that text on the system clipboard so the user can pass it on. Until LoadData is called, the
 * area is empty. Clicks reach the copy handler through EmailActivateActionListener.
 */
package com.quavora.ncache.ncactivate.ui;

import com.quavora.ncache.ncactivate.crypto.Crypto;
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

public class EmailActivate extends JPanel {

    private JButton jButton1;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JScrollPane jScrollPane1;
    private JTextArea jTextArea1;

     public EmailActivate() {
        initComponents();
    }

    /**
     * The text comes from ToLinearText passed through Crypto.Encode and is set into the area. Only
     * then are the activation data saved and the registry stored. Each call recomputes and
     * replaces the displayed text, so calling it again after the data changes refreshes the code.
     */
    public void LoadData() {
        String str = Crypto.Encode(Main.app.getActivationData().ToLinearText());
        jTextArea1.setText(str);
        Main.app.getActivationData().Save();
        RegUtil.StoreRegistry();

    }

    /**
     * Always allows leaving. It stores the registry once more so anything written since LoadData
     * is persisted.
     */
    public boolean aboutToExitPanel() {
        RegUtil.StoreRegistry();
        return true;
    }

    /**
     * Creates the image label, the scrollable code area, the instruction label and the Copy
     * button, then lays them out.
     */
    private void initComponents() {
        jLabel1 = new JLabel();
        jScrollPane1 = new JScrollPane();
        jTextArea1 = new JTextArea();
        jLabel2 = new JLabel();
        jButton1 = new JButton();

        setAutoscrolls(true);
        jLabel1.setIcon(new ImageIcon(getClass().getResource("/com/quavora/ncache/ncactivate/activate.JPG"))); // NOI18N
        jLabel1.setText("jLabel1");
        jLabel1.setAlignmentY(0.0F);
        jLabel1.setBorder(BorderFactory.createEtchedBorder());

        jScrollPane1.setAutoscrolls(true);

        // The area takes the current look-and-feel's button background. With wrapping on, a long
        // code breaks across lines inside the visible width instead of needing horizontal
        // scrolling.
        jTextArea1.setBackground(UIManager.getDefaults().getColor("Button.background"));
        jTextArea1.setColumns(20);
        jTextArea1.setEditable(false);
        jTextArea1.setLineWrap(true);
        jTextArea1.setRows(5);
        jScrollPane1.setViewportView(jTextArea1);

        jLabel2.setText("<html>Please copy and paste the contents of <br>this box and email or read out to Example Vendor sales personnel.</html>  ");
        
        jButton1.setFont(new Font("Tahoma", 1, 11));
        jButton1.setText("Copy");
        jButton1.addActionListener(new EmailActivateActionListener(this));
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Horizontally, the image is fixed at 183 pixels and the scroll area prefers 306 and can
        // grow. Below the area, the instruction label is fixed at 222 and the Copy button takes
        // the rest, preferring 80.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabel1, GroupLayout.PREFERRED_SIZE, 183, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 306, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(jLabel2, GroupLayout.PREFERRED_SIZE, 222, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButton1, GroupLayout.DEFAULT_SIZE, 80, Short.MAX_VALUE)))
                .addContainerGap())
        );
        // Vertically, the scroll area is fixed at 269 pixels, with the label and button side by
        // side beneath it and the button pushed 14 pixels down. The image beside them is fixed at
        // 326.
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
     * Wraps the area's whole text in a StringSelection and places it on the system clipboard. The
     * null owner means no callback when another program later replaces the contents. Copying
     * before LoadData puts an empty string there.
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

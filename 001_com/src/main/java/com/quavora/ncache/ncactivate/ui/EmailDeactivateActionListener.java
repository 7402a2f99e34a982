/*
 * Forwards each click on the Copy button to EmailDeactivate.jButton1ActionPerformed. One listener
 * is created per panel and keeps that panel as its owner.
 */
package com.quavora.ncache.ncactivate.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class EmailDeactivateActionListener implements ActionListener {
    final EmailDeactivate owner;

    EmailDeactivateActionListener(EmailDeactivate owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        owner.jButton1ActionPerformed(event);
    }
}

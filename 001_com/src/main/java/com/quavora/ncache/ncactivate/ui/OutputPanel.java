package com.quavora.ncache.ncactivate.ui;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Panel showing what an online step of the command-line tools prints, so that the wizard runs the
 * tools' own code.
 */
public class OutputPanel extends JScrollPane {

    private final JTextArea text = new JTextArea(15, 50);
    private final Runnable step;

    public OutputPanel(Runnable step) {
        this.step = step;
        text.setEditable(false);
        text.setLineWrap(true);
        setViewportView(text);
    }

    public void run() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            step.run();
        } finally {
            System.setOut(out);
        }
        text.setText(buffer.toString());
    }
}

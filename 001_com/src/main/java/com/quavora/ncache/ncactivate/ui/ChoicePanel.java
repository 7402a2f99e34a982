package com.quavora.ncache.ncactivate.ui;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Panel with a question and one radio button a choice, the first selected. The selection is returned
 * as the very string given for it, since the descriptors compare it with ==.
 */
public class ChoicePanel extends JPanel {

    private final String[] choices;
    private final JRadioButton[] buttons;

    public ChoicePanel(String question, String... choices) {
        super(new GridLayout(0, 1));
        setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        add(new JLabel(question));
        this.choices = choices;
        buttons = new JRadioButton[choices.length];
        ButtonGroup group = new ButtonGroup();
        for (int i = 0; i < choices.length; i++) {
            buttons[i] = new JRadioButton(choices[i], i == 0);
            group.add(buttons[i]);
            add(buttons[i]);
        }
    }

    public String getRadioButtonSelected() {
        for (int i = 0; i < choices.length; i++) {
            if (buttons[i].isSelected()) {
                return choices[i];
            }
        }
        return null;
    }
}

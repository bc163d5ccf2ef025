/*
 * A checkbox that starts selected, keeps its label color when disabled, and uses the
 * SmartLookAndFeel check icon for both selected states, with no border, focus ring or background.
 */
package com.dormetor.kit.view.ui;

import com.dormetor.ui.Graphe;
import com.dormetor.ui.look.SmartLookAndFeel;

import java.awt.Color;

import javax.swing.JCheckBox;
import javax.swing.plaf.metal.MetalRadioButtonUI;

public class CCheckBox extends JCheckBox {
    public CCheckBox() {
        setSelected(true);

        // The disabled text color is the current foreground, so a disabled box reads the same as
        // an enabled one.
        setUI(new MetalRadioButtonUI() {
            public Color getDisabledTextColor() {
                return CCheckBox.this.getForeground();
            }
        });


    }

    public void updateUI() {
        super.updateUI();
        // Runs again whenever the UI is reset, so this styling is reapplied after super.updateUI
        // installs the look-and-feel defaults.
        setSelectedIcon(SmartLookAndFeel.createCheckBoxIconSelected());
        setDisabledSelectedIcon(SmartLookAndFeel.createCheckBoxIconSelected());

        setForeground(Graphe.LABEL_COLOR);
        setFocusPainted(false);
        setBorder(null);
        setOpaque(false);
    }

    public CCheckBox(String text) {
        this();
        this.setText(text);
    }
}

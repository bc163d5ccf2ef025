package com.dormetor.ui;

import javax.swing.JOptionPane;

/**
 * Told of each button click of a SmartDialog.
 */
public interface SmartDialogListener {
    /**
     * @param dialog the option pane holding the dialog content
     * @param action the label of the clicked button
     * @return true to close the dialog (showDialog then returns action), false to keep it open
     */
    public boolean buttonClicked(JOptionPane dialog, String action);
}

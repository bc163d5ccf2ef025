package com.dormetor.ui;

import javax.swing.plaf.basic.BasicOptionPaneUI;

/**
 * Base des UI de JOptionPane du look Smart. createMessageArea et createButtonArea renvoient les
 * JPanel de BasicOptionPaneUI, ce que FlatOptionPaneUI suppose.
 */
public class SmartOptionPaneUI extends BasicOptionPaneUI {
}

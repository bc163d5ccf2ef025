package com.dormetor.ui.look;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTextFieldUI;

/**
 * Basic text field UI keeping a reference to the text field it is created for
 */
public class SmartTextFieldUI extends BasicTextFieldUI {
    /**
     * The JTextfield for which this object paints
     */
    JTextField textfield;

    /**
     * Factory method used by the look and feel to create the UI
     */
    public static ComponentUI createUI(JComponent c) {
        // A new UI per component, so each keeps its own text field reference. The cast requires c
        // to be a JTextField.
        return new SmartTextFieldUI((JTextField)c); 
    }
    
    /**
     * Creates an new SmartTextFieldUI for textfield tf
     * @param tf    The JTextfield the object will paint for
     */
    public SmartTextFieldUI(JTextField tf)
        {
        textfield = tf;
    }   
    
   
}

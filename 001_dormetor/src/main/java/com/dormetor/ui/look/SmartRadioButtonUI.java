/*
 * Radio button look that reuses the check box painting and changes only the font and the default
 * icon, which is read from the UIManager key "RadioButton.icon".
 */
package com.dormetor.ui.look;

import com.dormetor.ui.Graphe;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;

public class SmartRadioButtonUI extends SmartCheckBoxUI
{
    public static ComponentUI createUI(JComponent c)
    {
        return new SmartRadioButtonUI();
    }
    public void installDefaults(AbstractButton b)
    {
        super.installDefaults(b);
        b.setFont(Graphe.LABEL_FONT);
    }
    public Icon getDefaultIcon()
    {
        return UIManager.getIcon("RadioButton.icon");
    }
    
}

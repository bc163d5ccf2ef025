/*
 * Groups a caption label, its editing component and an optional unit string for
 * FieldPanel.addField, which shows the unit as a suffix label after the component. The int
 * constructor creates a text field with that many columns, and getText returns the caption, not
 * the component's value.
 */
package com.dormetor.ui;

import com.dormetor.kit.view.ui.CLabel;

import java.awt.Component;

import javax.swing.JTextField;

public class Field
{
    private CLabel label;
    private Component c;
    private String unit;
    
    public Field(String text, int cols)
    {
        this(text, new JTextField(cols));
    }
    
    public Field(String text, Component c)
    {
        this(text, c, null);
    }
    
    public Field (String text, Component c, String unit)
    {
        this(new CLabel(text), c, unit);
    }
    
    public Field (CLabel label, Component c, String unit)
    {
        this.label = label;
        this.c = c;
        this.unit = unit;
    }

    public CLabel getLabel()
    {
        return label;
    }
    
    public String getText()
    {
        return label.getText();
    }

    public Component getComponent()
    {
        return c;
    }
    
    public void setUnit(String unit)
    {
        this.unit = unit;
    }

    public String getUnit()
    {
        return unit;
    }
    
    
}

/*
 * Wraps a JEditorPane in a scroll pane to show scripts with Groovy syntax highlighting through
 * jsyntaxpane. The editor starts read-only.
 */
package com.dormetor.ext.paye.ui;

import com.dormetor.ui.Graphe;
import com.dormetor.ui.UIUtilities;

import java.awt.Color;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.border.MatteBorder;

import jsyntaxpane.DefaultSyntaxKit;

public class ScriptEditor extends JScrollPane
{
    protected JEditorPane textView;
    public ScriptEditor()
    {
        // The syntax kits are registered before the content type is set, so that "text/groovy" can
        // find its kit.
        DefaultSyntaxKit.initKit();
        textView = new JEditorPane();
        UIUtilities.registerEditionPopupMenu(textView);
        setViewportView(textView);
        textView.setContentType("text/groovy");
        setEditable(false);
    }
    
    public void setEditable(boolean editable)
    {
        textView.setEditable(editable);
        // The border marks the mode: gray when editable, a one-pixel white matte when read-only.
        setBorder(editable ? Graphe.GRAY_BORDER : new MatteBorder(1,1,1,1,Color.white));
    }
    
    public void setText(String script)
    {
        textView.setText(script);
    }
    
    public String getText()
    {
        return textView.getText();
    }
}

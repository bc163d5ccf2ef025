/*
 * Shows a script error raised while running a rubrique. It builds a read-only ScriptEditor with
 * the failing script and a FieldPanel2 with the rubrique name, the line number and the cause's
 * message, places both in a fixed-size panel, logs the error, and shows everything in an error
 * dialog with a single close button.
 */
package com.dormetor.ext.paye.ui;

import com.dormetor.ext.paye.PayeEngineException;
import com.dormetor.ui.FieldPanel2;
import com.dormetor.ui.UIUtilities;
import com.dormetor.util.Log;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class PayeEngineErrorDialog
{
    public static void showDialog(Component parent,PayeEngineException e)
    {
        ScriptEditor editor = new ScriptEditor();
        editor.setEditable(false);
        FieldPanel2 fp = new FieldPanel2();
        fp.addField("Rubrique",new JLabel(e.rubNom));
        fp.addField("Ligne",new JLabel(String.valueOf(e.getLineNumber())));
        // The cause must be non-null here, because its message is read directly.
        fp.addField("Erreur",new JLabel(e.getCause().getMessage()));
        JPanel p = new JPanel(new BorderLayout(5,5))
            {
                @Override
                public Dimension getPreferredSize()
                {
                    // The size is fixed at 600x400 whatever the script length; the editor is a
                    // scroll pane, so long scripts scroll inside it.
                    return new Dimension(600,400);
                }
            };
        p.setOpaque(false);
        p.add(fp,BorderLayout.NORTH);
        p.add(editor,BorderLayout.CENTER);
        editor.setText(e.getScriptWithoutCommon());
        // The exception is passed to the log so its stack trace is recorded alongside the rubrique
        // and line.
        Log.error("Erreur lors du calcul, rubrique : "+e.rubNom+", ligne : "+e.getLineNumber()+", erreur : "+e.getMessage(),e);
        UIUtilities.showMessageDialog(parent,JOptionPane.ERROR_MESSAGE,"Erreur de script",p,"Fermer",true);
    }
}

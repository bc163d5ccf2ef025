/*
 * Lays out a three-row form for exporting a set of objects: a file chooser, a one-column separator
 * field, and a checkbox group with one entry per field of the set's class. The form starts
 * read-only. setEditable() switches all three inputs together, and isEditable() reports the file
 * panel's state as that of the whole form.
 */
package com.dormetor.kit.view;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.ui.CheckGroup;
import com.dormetor.ui.FieldPanel2;
import com.dormetor.ui.FilePanel;
import com.dormetor.ui.JLayout;
import com.dormetor.ui.look.SmartTextField;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;

public class CExportActionView extends FieldPanel2
{

    private FilePanel filePanel;
    private SmartTextField separator;
    private CheckGroup checkGroup;

    public CExportActionView()
    {
        setLineLayout(new JLayout(JLayout.HORIZONTAL, JLayout.BASELINE, 5));
        filePanel = new FilePanel();
        separator = new SmartTextField(1);
        checkGroup = new CheckGroup();

        addComponent(new JLabel("Fichier"));
        addComponent(filePanel);
        newLine();
        addComponent(new JLabel("Séparateur"));
        addComponent(separator);
        newLine();
        addComponent(new JLabel("Champs"));
        addComponent(checkGroup);


        setEditable(false);
    }

    public void setEditable(boolean editable)
    {
        filePanel.setEditable(editable);
        separator.setEditable(editable);
        checkGroup.setEditable(editable);
    }

    public boolean isEditable()
    {
        return filePanel.isEditable();
    }

    /**
     * The list stores the class's CField objects in order, but getElementAt returns their names,
     * so each box is labelled with a field name while the model still holds the fields; a new call
     * replaces the previous list.
     */
    public void setObjectSet(CObjectSet set)
    {
        DefaultListModel model = new DefaultListModel()
        {

            @Override
            public Object getElementAt(int index)
            {
                return ((CField)super.getElementAt(index)).getName();
            }

        };
        CClass cclass = set.getCClass();
        for (int i = 0; i < cclass.getFieldCount(); i++)
        {
            model.add(model.getSize(), cclass.getField(i));
        }
        checkGroup.setModel(model);
    }
}

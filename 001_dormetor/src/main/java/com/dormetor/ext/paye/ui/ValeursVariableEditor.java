/*
 * Edits, as one string, the values of the parameters of the rubrique referenced by the edited
 * object. For each parameter whose saisi enum is not "N", it creates a SmartTextField with the
 * parameter's name as tooltip and placeholder. getValue joins the field texts with '|', and
 * setValue splits a string back across them. It listens to the edited object and rebuilds the
 * fields whenever the rubrique field changes. Positions in the value string follow the order of
 * the parameter set after skipped parameters are removed, so changing that set shifts which value
 * goes into which field.
 */
package com.dormetor.ext.paye.ui;

import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.event.CObjectListener;
import com.dormetor.kit.model.field.CEnumValue;
import com.dormetor.kit.view.CFieldView;
import com.dormetor.ui.JLayout;
import com.dormetor.ui.TabPanel2;
import com.dormetor.ui.UIUtilities;
import com.dormetor.ui.look.SmartNumberField;
import com.dormetor.ui.look.SmartTextField;
import com.dormetor.util.Log;
import com.dormetor.util.Utilities;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ValeursVariableEditor extends JPanel implements CFieldView,CObjectListener
{
    private CField field;
    private CObject object;
    private List<SmartTextField> textFields;
    private String rubriqueField;
    private String parametresField;
    private String saisiField;
    private String nomField;
    
    /**
     * Kept separately so that fields created by a later rebuild get the current mode.
     */
    private boolean editable = false;
    protected ValeursVariableEditor(CField field,String rubriqueField,String parametresField,String saisiField,String nomField)
    {
        this.field = field;
        this.rubriqueField = rubriqueField;
        this.parametresField = parametresField;
        this.saisiField = saisiField;
        this.nomField = nomField;
        setLayout(new JLayout(JLayout.HORIZONTAL, JLayout.CENTER, 10));
        setOpaque(false);
    }
    
    @Override
    public void setEditable(boolean editable)
    {
        this.editable = editable;
        // textFields is null until the first rebuild; the mode is still stored for that rebuild.
        if(this.textFields==null)
            return;
        for(SmartTextField tf:textFields)
            tf.setEditable(editable);
    }

    // Values are joined with '|', an empty field is written as NULL
    @Override
    public Object getValue()
    {
        // Every child is a SmartTextField, because updateView adds nothing else. Example: texts
        // "1.5", null and "2" give "1.5|NULL|2".
        if(getComponentCount() == 0)
            return null;
        String vals = "";
        for(int i=0;i<getComponentCount();i++)
        {
            String val = ((SmartTextField) getComponent(i)).getText();
            if(i!=0)
                vals += "|";
            vals += val==null?"NULL":val;
        }
        return vals;
    }

    @Override
    public void setValue(Object value)
    {
        // Rebuilds the fields from the current rubrique first, so any typed text is discarded and
        // the parts are matched against fresh fields.
        updateView();
        System.out.println("set val on ValeursVariablesEditor='"+value+"'");
        if(value==null)
            return;
        // Fields without a matching part stay empty; extra parts are ignored.
        String vals [] = Utilities.splitString((String)value,"|");
        for(int i=0;i<getComponentCount() && i<vals.length;i++)
        {
            // The literal part "NULL" is turned back into a null value, which mirrors getValue.
            String v = vals[i].equals("NULL") ? null : vals[i];
            try
            {
                ((SmartTextField) getComponent(i)).setValue(v);
            } 
            catch(Exception e)
            {
                // A part that cannot be set is reported in a dialog, and the loop moves on to the
                // remaining fields.
                UIUtilities.showErrorDialog(this,"Impossible de formatter "+v,e);
            }
        }
    }

    @Override
    public int getBaseline(int w,int h)
    {
        if(getComponentCount() == 0)
            return super.getBaseline(w,h);
        // Uses the first field's baseline so the panel lines up with labels in baseline layouts.
        return getComponent(0).getBaseline(w,h);
    }
    
    private void updateView()
    {
        removeAll();
        textFields = new ArrayList<SmartTextField>();
        if(object == null)
            return;
        // Without a rubrique or with an empty parameter set, no fields are added, and getValue
        // then returns null.
        CObject rubrique = (CObject)object.getCurrentValue(rubriqueField);
        if(rubrique != null && rubrique.getCObjectSet(parametresField).size() > 0)
        {
            SmartNumberField.DoubleFieldFormat f = new SmartNumberField.DoubleFieldFormat(); 
            CObjectSet params = rubrique.getCObjectSet(parametresField);
            for(CObject param:params)
            {
                CEnumValue s = param.getEnum(saisiField);
                if(s.getValue().equals("N"))
                    continue;
                SmartTextField tf = new SmartTextField(10)
                    {
                        @Override
                        public void commitOrRevert()
                        {
                            String txt = getTextImpl(); 
                            // value keeps the raw text, or null for empty text; it is set before
                            // the shown text is changed below.
                            this.value = txt == null || txt.length()==0 ? null : txt;
                            // Only text containing operators is replaced, by the Double that
                            // DoubleFieldFormat parses from it. If parsing fails, the error is
                            // only logged and the typed text stays.
                            if(txt!=null && f.hasOperators(txt))
                            {
                                try
                                {
                                    setTextImpl(String.valueOf((Double)f.parseObject(txt)));
                                } 
                                catch(ParseException e)
                                {
                                    Log.warning("error parsing "+txt);
                                }
                            }
                            // Clears the edit flag so the field counts as committed.
                            edited = false;
                        }
                    };
                textFields.add(tf);
                tf.setEditable(editable);
                String nom = param.getString(nomField);
                tf.setToolTipText(nom);
                tf.setPlaceHolder(nom);
                add(tf);
            }
        }
        // The number of fields has changed, so the enclosing TabPanel2 is laid out again after the
        // current event. This requires the editor to be inside a TabPanel2 by the time the task
        // runs.
        SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    System.out.println("pouet");
                    TabPanel2 p = (TabPanel2)SwingUtilities.getAncestorOfClass(TabPanel2.class,ValeursVariableEditor.this);
                    p.revalidate();
                    p.repaint();
                }
            });
    }
    
    @Override
    public void setObject(CObject object)
    {
        // Detaches from the previous object so that only the current one triggers rebuilds.
        if(this.object!=null)
            this.object.removeObjectListener(this);
        this.object = object;
        object.addObjectListener(this);
        updateView();
    }

    @Override
    public void valueChanged(CObject object,CField field)
    {
        // Only a change of the rubrique rebuilds the fields; a rebuild empties them until setValue
        // is called again.
        if(field.getId().equals(rubriqueField))
            updateView();
    }

    @Override
    public void visibilityChanged(CObject object,CField field)
    {
    }

    @Override
    public void objectChanged(CObject object)
    {
        System.out.println("plan changed");
    }
}

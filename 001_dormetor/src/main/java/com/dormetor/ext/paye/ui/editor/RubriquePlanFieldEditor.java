/*
 * Edits a single object reached through a relation field. The constructor builds an edit view for
 * the relation's target class. setValue loads an object into that view, and getValue returns the
 * object the view's object view currently holds.
 */
package com.dormetor.ext.paye.ui.editor;

import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.field.CRelationField;
import com.dormetor.kit.view.CEditView;
import com.dormetor.kit.view.CFieldView;

@SuppressWarnings("serial")
public class RubriquePlanFieldEditor extends CEditView implements CFieldView
{
    private CField field;
    
    public RubriquePlanFieldEditor( CField field )
    {
        // The cast runs before anything else, so a field that is not a CRelationField fails here
        // with a ClassCastException, and no half-built editor is left behind.
        super( ((CRelationField)field).getTargetClass() );
        
        this.field = field;
        
        setFlat();
    }
    
    public void setEditable( boolean editable )
    {
        super.setEditable( editable );
    }

    public Object getValue()
    {
        return getObjectView().getObject();
    }

    public void setValue( Object value )
    {
        // Any value that is not a CObject throws a ClassCastException.
        setModel( (CObject)value );
    }

    public void setObject( CObject object )
    {
        
    }
}

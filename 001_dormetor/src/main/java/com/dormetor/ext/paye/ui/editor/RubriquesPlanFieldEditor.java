/*
 * Shows the objects of a relation field as a list with a detail editor. The constructor turns off
 * user sorting of the list and removes the edit view's bottom button panel from its parent
 * container. Each time a value is loaded, the resulting set is re-sorted on its "numero" field, if
 * the target class has one.
 */
package com.dormetor.ext.paye.ui.editor;

import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.field.CRelationField;
import com.dormetor.kit.view.CListDetailView;

import javax.swing.JPanel;

/**
 * Editeur (en liste) des rubriques du plan de paie.
 * 
 */
@SuppressWarnings( "serial" )
public class RubriquesPlanFieldEditor extends CListDetailView
{
    public static final String NUMERO = "numero";

    public RubriquesPlanFieldEditor( CField field )
    {
        super( (CRelationField)field );

        JPanel bpanel = getEditView().getEditPanel().getBottomButtonsPanel();

        // With sorting turned off, the list shows the order that setValue sets, not an order the
        // user picks.
        getListView().setSortable( false );

        // This takes the bottom buttons off the screen by detaching their panel, not by hiding it.
        bpanel.getParent().remove( bpanel );
    }

    public void setValue( Object v )
    {
        super.setValue( v );

        // Trie par numero d'ordre
        CObjectSet rubs = getModel();
        // For a target class with no "numero" field, the set stays in the order that
        // super.setValue produced.
        CField f = rubs.getCClass().getField( NUMERO );
        if( f != null )
            rubs.sort( f, false );
    }

    public void setEditable( boolean editable )
    {
        super.setEditable( editable );
    }
}

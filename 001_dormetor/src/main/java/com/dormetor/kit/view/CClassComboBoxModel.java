/*
 * Combo box model over a live CObjectSet of one class, with an optional leading "none" entry. When
 * allowNull is true, index 0 is the none label and every list index is one more than the set
 * index; the listener callbacks apply the same shift when forwarding set events to the combo box.
 * Constructors either query the session with a filter and sort the result, or wrap a given set.
 * All of them register this model as a listener, which dispose removes.
 */
package com.dormetor.kit.view;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CEntity;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.event.CObjectSetEvent;
import com.dormetor.kit.model.event.CObjectSetListener;
import com.dormetor.kit.model.field.CRelationField;
import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.ui.UnselectableComboBoxModel;
import com.dormetor.util.Log;

import javax.swing.DefaultComboBoxModel;

/**
 * ListModel for JComboBox
 */
public class CClassComboBoxModel extends DefaultComboBoxModel implements CObjectSetListener, UnselectableComboBoxModel
{
	/**
	 * Default label of the leading null entry.
	 */
	public final static String NONE = "(Rien)";
	
	private CObjectSet values;
	
	/**
	 * True by default, so a new model shows the none entry first.
	 */
	private boolean allowNull = true;
	private String none = NONE;
	private CClass cclass;

	public CClassComboBoxModel (CRelationField field)
	{
		this (field.getTargetClass (), field.getFilter (), field.getNullValue ());
	}

	public CClassComboBoxModel (CClass cclass, CFilter filter)
	{
		this (cclass, filter, null);
	}

	public CClassComboBoxModel (CClass cclass, CFilter filter, String nullValue)
	{
		this.cclass = cclass;
		values = CSession.getInstance ().query (cclass, filter);
		// Without class sort criteria, the first field tagged NAME decides the order; when no
		// field has that tag, the query order is kept.
		if (cclass.getSortCriteria () == null)
		{
			for (int i=0; i<cclass.getFieldCount (); i++)
				if (cclass.getField (i).hasTag (CEntity.Tag.NAME))
				{
					values.sort (cclass.getField (i), false);
					break;
				}
		}
		else
			values.sort (cclass.getSortCriteria ());
		// A null argument keeps the default label.
		if (nullValue != null)	
			setNoneValue (nullValue);
		values.addListener (this);
	}

	public CClassComboBoxModel (CObjectSet set)
	{
		values = set;
		cclass = set.getCClass ();
		values.addListener (this);
	}

	public CClassComboBoxModel (CObjectSet set, String noneValue)
	{
		this (set);
		setNoneValue (noneValue);
	}

	public void dispose ()
	{
		values.removeListener (this);
	}
	
  public void setNoneValue (String none)
  {
  	this.none = none;
  }

	public int getSize()
	{
		// Example: a set of 3 objects gives size 4 when nulls are allowed.
		if (allowNull)
			return values.size ()+1;
		else
			return values.size ();
	}

	public CObjectSet getCObjectSet ()
	{
		return values;
	}

  public void setAllowNull (boolean allowNull)
  {
  	this.allowNull = allowNull;
  }   
  
	public boolean getAllowNull ()
	{
		return allowNull;
	}
	
	public Object getElementAt (int index)
	{
		if (allowNull)
		{
			// Example: with nulls allowed, index 2 maps to values.get(1).
			if (index == 0)
				return none;
			else
				return values.get (index-1);
		}
		else
			return values.get (index);
	}

	public void setValue (Object value)
	{
		// The search uses equals and picks the element through getElementAt, so the shift is
		// applied. A value not found only logs a warning and leaves the selection as it was. Null
		// selects the none label even when nulls are not allowed.
		if (value != null)
		{
			for (int i=0; i<values.size (); i++)
			{
				CObject obj = values.get (i);
				if (value.equals (obj))
				{
					setSelectedItem (getElementAt (allowNull ? i+1 : i));
					return;
				}
			}
			Log.warning ("CClassComboBoxModel : setValue, val="+value+" not found in list");
 		}
		else
			setSelectedItem (none);
	}

	public void objectAdded (CObjectSetEvent e)
	{
    // Example: an object added at set index 0 is reported at list index 1 when nulls are allowed.
    fireIntervalAdded (this, e.getIndex ()+(allowNull ? 1 : 0),
    		                  e.getIndex ()+(allowNull ? 1 : 0));
	}

	public void objectRemoved (CObjectSetEvent e)
	{
    fireIntervalRemoved (this, e.getIndex ()+(allowNull ? 1 : 0),
		                       e.getIndex ()+(allowNull ? 1 : 0));
	}

	public void objectChanged (CObjectSetEvent e)
	{
		// Events with index -1 fire nothing.
		if (e.getIndex () != -1)
		{
	    fireContentsChanged (this, e.getIndex ()+(allowNull ? 1 : 0),
	                               e.getIndex ()+(allowNull ? 1 : 0));
		}
	}

	public void setChanged (CObjectSetEvent e)
	{
		// TODO : optimise event transmission
    fireContentsChanged (this, 0, getSize ());
	}

	public boolean isIndexSelectable (int index)
	{
		// Every index is selectable, the none entry included.
		return true;
	}

	public String getNullValue ()
	{
		return none;
	}
}

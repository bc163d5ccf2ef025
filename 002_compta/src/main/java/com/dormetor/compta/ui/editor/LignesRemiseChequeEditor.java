/*
 * Checkable list of the unmatched accounting lines of the account chosen on a cheque deposit
 * object. A listener on that object reloads the lines whenever its compteId changes. Each change
 * in the checked lines writes their debit sum to montant and the lines themselves to lignes. The
 * editor writes to the object directly, so getValue, setValue and setEditable do nothing.
 * setObject must be called before any selection, because updateMontant and updateLignes use that
 * object.
 */
package com.dormetor.compta.ui.editor;

import com.dormetor.compta.M;
import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.CSimpleObjectSet;
import com.dormetor.kit.model.event.CObjectAdapter;
import com.dormetor.kit.model.event.CObjectListener;
import com.dormetor.kit.model.field.CEnumValue;
import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.kit.view.CFieldView;
import com.dormetor.ui.CheckableList;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.JLayout;
import com.dormetor.ui.UIUtilities;
import com.dormetor.util.Resources;

import java.awt.Dimension;
import java.awt.Font;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class LignesRemiseChequeEditor extends CheckableList<CObject> implements CFieldView
{
private CObject object;
private CObjectListener listener;

public LignesRemiseChequeEditor(CField field)
  {
  setMaxHeight(200);
  setFont(getFont().deriveFont(Font.PLAIN));
  setEmptyLabel("Sélectionnez un compte pour en afficher les lignes");
  setFont(Graphe.TEXT_FONT);
  setShadowColor(null);
  
  getTogglesPanel().setLayout(new JLayout(JLayout.VERTICAL, JLayout.EXPAND)); 
  setBorder(new CompoundBorder(UIUtilities.createRoundBorder(Graphe.BORDER_COLOR), new EmptyBorder(3, 5, 3, 5)));
  
  // Only a change of compteId reloads the list; changes to other fields are ignored.
  listener = new CObjectAdapter()
  	{
  	public void valueChanged(CObject object, CField field)
  		{
  		if(field.getId().equals("compteId"))
  			{
  			System.out.println("compte modifié");
  			updateLignes();
  			}
  		}
  	};
  }


@Override
public void setEditable(boolean editable)
	{
	}

@Override
public Object getValue()
	{
	return null;
	}

@Override
public void setValue(Object value)
	{
	}

@Override
public void setObject(CObject object)
	{
	// The listener moves to the new object, so an earlier object no longer reloads this list.
	if(this.object!=null)
		this.object.removeObjectListener(listener);
	
	this.object = object;
	
	if(object!=null)
		{
		object.addObjectListener(listener);
		
		// Lines from a previous object are dropped and come back only when compteId changes.
		clear();
		}
	}

@Override
protected JToggleButton createBasicToggle()
	{
	return new JToggleButton()
		{
		@Override
		public Dimension getPreferredSize()
			{
			Dimension d = super.getPreferredSize();
			// Each toggle is 100 wider than its content needs.
			d.width += 100;
			return d;				
			}
		};
	}

@Override
protected JToggleButton createToggle(CObject item)
	{
	JToggleButton t = super.createToggle(item);
	t.setLayout(new JLayout(JLayout.HORIZONTAL, JLayout.CENTER, 5));
	t.setHorizontalAlignment(SwingConstants.LEFT);
	// An empty filler takes the free space and pushes the amount and the debit or credit icon to
	// the right end.
	t.add(new JComponent() {}, JLayout.FILL);
	
	CEnumValue sens = item.getEnum("sens");
	// Each line needs one Ecriture lookup, for its date and piece.
	CObject ecriture = CSession.getInstance().get("Ecriture", item.getValueAsString("ecritureId"));
	
	boolean debit = sens.getId().equals(M.ENUM_DEBIT.getId());
	
	t.add(new JLabel(item.getFormattedValue("montant")));
	t.add(new JLabel(Resources.getIcon(debit ? "img/debit.png" : "img/credit.png")));
	
	// A line named X whose entry has piece 12 reads "<date> - X (12)"; without a piece the
	// brackets are left out.
	String text = ecriture.getFormattedValue("date") + " - " + item.getName();
	
	if(ecriture.getValue("piece")!=null)
		text += " (" + ecriture.getString("piece") + ")";
	
	t.setText(text);

	return t;
	}

@Override
protected void onSelectionChange(List<CObject> selectedItems)
	{
	updateMontant(selectedItems);
	}

protected void updateMontant(List<CObject> items)
	{
	CSimpleObjectSet set = new CSimpleObjectSet(CClass.get("LigneEcriture"));
	
	// The sum comes from ComptaUtils.sumDebit over the checked lines; with none checked, the
	// stored set is empty.
	double sum = ComptaUtils.sumDebit(items);
	
	set.addObjects(items);
	
	object.setValue("montant", sum);
	object.setValue("lignes", set);
	}

private void updateLignes()
	{
	CObject compte = (CObject)object.getCurrentValue("compteId");
	CClass lclass = CClass.get("LigneEcriture");
	
	CFilter f = new CFilter();
	// Only lines of the chosen account that are still marked ENUM_NON_POINTEE are offered.
	f.add(lclass.getField("pointage"), M.ENUM_NON_POINTEE);
	f.add(lclass.getField("compteId"), compte);
	
	CObjectSet set = CSession.getInstance().query(lclass, f);
	
	clear();
	addItems(set.toList());
	
	// A lone line is checked at once; with zero or several lines, toggleAllItems gets false.
	toggleAllItems(set.size()==1);

	revalidate();
	repaint();
	}
}

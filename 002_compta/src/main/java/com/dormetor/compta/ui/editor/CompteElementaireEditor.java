/*
 * Account combo box that lists accounts sorted by ComptesSorter, can restrict them to those whose
 * number starts with a class number, and refuses grouping accounts as a selection. For a
 * LigneEcriture, setObject takes the class from classeCompteId and calls setClasse, which queries
 * the accounts and installs a new model. The model's isIndexSelectable and the override of
 * setSelectedIndex both turn away grouping accounts.
 */
package com.dormetor.compta.ui.editor;

import com.dormetor.compta.M;
import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.compta.misc.ComptesSorter;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.kit.model.filter.CFilterCondition;
import com.dormetor.kit.view.CClassComboBoxModel;
import com.dormetor.ui.look.SmartComboBoxUI;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.ListModel;

public class CompteElementaireEditor extends CompteEditor
{
private String classe;

public CompteElementaireEditor()
  {
  // Without a field, the editor binds to the compteId field of LigneEcriture.
  this(CClass.get("LigneEcriture").getField("compteId"));
  }

public CompteElementaireEditor(CField field)
  {
  super(field);
  }

@Override
public void setObject(CObject obj)
	{
	super.setObject(obj);
	
	if(obj!=null && obj.getCClass().getId().equals("LigneEcriture"))
		{
		
		CObject classeCompte = (CObject)obj.getCurrentValue("classeCompteId");
		
		if(classeCompte!=null)
			setClasse(classeCompte.getString("numero"));
		else
			setClasse(null);
		}
	}


public void setClasse(String classe)
  {
  this.classe = classe;

  CFilter f = new CFilter();

  CClass cclass = CClass.get("Compte");
  
  // With a null class the filter stays empty and every Compte is returned.
  if(classe!=null)
  	f.add(cclass.getField("numero"), CFilterCondition.STARTS_WITH, classe);

  CObjectSet comptes = CSession.getInstance().query(cclass, f);
  
  comptes.sort(new ComptesSorter());
  
  CClassComboBoxModel model = new ComptesComboBoxModel(comptes);
  
  setModel(model);
  }

@Override
protected void updateRenderer(JLabel renderer, Object value, int index)
	{
	// Runs after the parent renderer, so the bold font, transparency and white background set here
	// override what the parent set.
	super.updateRenderer(renderer, value, index);
	
	if(value instanceof CObject && ((CObject)value).getEnum("type").getId().equals(M.Compte.ENUM_REGROUPEMENT.getId()))
		{
		renderer.setFont(renderer.getFont().deriveFont(Font.BOLD));
		renderer.setOpaque(false);
		renderer.setBackground(Color.white);
		}
	
	}

private class ComptesComboBoxModel extends CClassComboBoxModel
	{
	public ComptesComboBoxModel(CObjectSet set)
		{
		super(set);
		}
	
	public boolean isIndexSelectable(int index)
		{
		if(index<0)
			{
			System.out.println("not selectable, index="+index);
			return false;
			}
		
		// Reads the item from the combo box that holds this model.
		Object sel = CompteElementaireEditor.this.getItemAt(index);
		
		if(sel instanceof CObject && ComptaUtils.isCompteRegroupement((CObject)sel))
			{
			System.out.println("not selectable");
			return false;
			}

		return true;
		}
	
	}

@Override
public void setSelectedIndex(int index)
	{
	// An index of -1 clears the selection and is always let through.
	if(index==-1)
		{
		System.out.println("index -1");
		super.setSelectedIndex(index);
		return;
		}
		
	// Looks the item up in the popup list of the SmartComboBoxUI, so this editor needs that UI
	// installed.
	ListModel listModel = ((SmartComboBoxUI)getUI()).getList().getModel();
	Object sel = listModel.getElementAt(index);
	
	// Picking a grouping account is ignored, so the previous selection stays.
	if(sel instanceof CObject && ComptaUtils.isCompteRegroupement((CObject)sel))
		{
		return;
		}

	super.setSelectedIndex(index);
	}

}

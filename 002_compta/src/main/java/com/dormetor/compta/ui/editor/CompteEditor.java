package com.dormetor.compta.ui.editor;

import com.dormetor.compta.M;
import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.field.CRelationField;
import com.dormetor.kit.view.field.CAssociationFieldView;
import com.dormetor.ui.Graphe;

import java.awt.Dimension;

import javax.swing.JLabel;

/**
 * Account combo that draws regroupement accounts in bold with an account icon.
 */
public class CompteEditor extends CAssociationFieldView
{
public CompteEditor(CField field)
  {
  super((CRelationField)field);
  // as wide as the account editors of Saisie, not as the longest account name, so that the forms holding it fit their pane
  setPreferredSize(new Dimension(240,getPreferredSize().height));
  }

@Override
protected void updateRenderer(JLabel renderer, Object value, int index)
	{
	// Every CObject item must carry a "type" enum, since its id is read without a null check.
	if(value instanceof CObject && ((CObject)value).getEnum("type").getId().equals(M.Compte.ENUM_REGROUPEMENT.getId()))
		{
		renderer.setFont(Graphe.TEXT_BOLD_FONT);
		// The icon is sized to the renderer's current height.
		renderer.setIcon(ComptaUtils.createCompteIcon((CObject)value, renderer.getHeight()));
		}

	super.updateRenderer(renderer, value, index);
	}

	
}

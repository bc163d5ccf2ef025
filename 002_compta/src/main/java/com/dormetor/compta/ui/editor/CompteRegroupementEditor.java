/*
 * Account combo box that offers only the grouping accounts from
 * ComptaUtils.getComptesRegroupement, plus an extra entry labelled "Tous (général)".
 */
package com.dormetor.compta.ui.editor;

import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.view.CClassComboBoxModel;

public class CompteRegroupementEditor extends CompteEditor
{
public CompteRegroupementEditor(CField field)
  {
  super(field);
  
  CObjectSet comptes = ComptaUtils.getComptesRegroupement();
  
  
  setModel(new CClassComboBoxModel(comptes, "Tous (général)"));
  }
}

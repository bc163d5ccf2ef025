/*
 * Handles an analytic account-extract form as both a model listener and a view listener. It keeps
 * the inherited date checks and, when typeEdition changes, shows the account range fields only for
 * the general-account edition. Every view callback required by CClassViewListener is empty.
 */
package com.dormetor.compta.listener.etat;

import com.dormetor.compta.M;
import com.dormetor.kit.model.CErrorContext;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.field.CEnumValue;
import com.dormetor.kit.template.CWriter;
import com.dormetor.kit.view.CFieldView;
import com.dormetor.kit.view.CObjectView;
import com.dormetor.kit.view.event.CClassViewListener;

import javax.swing.JLabel;

public class ExtraitDeCompteAnalytiqueListener extends EtatDatesListener implements CClassViewListener
{

  public void checkValues(CObject config, CErrorContext error)
  {
    // Only delegates, so validation is exactly that of EtatDatesListener.
    super.checkValues(config, error);
  }
  
  public void viewUpdated(CObject object, CField field, CFieldView view)
  {
  }

  public void prepareCell(CObject object, CField field, JLabel renderer, boolean composite)
  {

  }

  public void prepareTemplate(CObject object, CWriter writer)
  {

  }

  public void prepareToolTip(CObject object, CField field, boolean composite, StringBuffer toolTips)
  {

  }

  public void configureView(CObject object, CObjectView view)
  {

  }

  public void configureFieldView(CObject object, CField field, CFieldView view)
  {

  }

  public void unconfigureView(CObject object, CObjectView view)
  {

  }

  public void valueChanged(CObject object, CField field)
  {
    if (field.getId().equals("typeEdition"))
    {
      CEnumValue type = (CEnumValue)object.getCurrentValue("typeEdition");
      // Both range bounds share one visibility flag, so they always appear or hide together.
      boolean general = M.ExtraitDeCompteAnalytique.ENUM_COMPTE_GENERAL.equals(type);
      object.setFieldVisible(object.getCClass().getField("compteDebutId"), general);
      object.setFieldVisible(object.getCClass().getField("compteFinId"), general);
    }
  }

}

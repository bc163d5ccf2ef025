/*
 * Validates a balance report's start and end dates, and shows the operating-result field only when
 * the chosen end date closes its fiscal year. checkValues reports the first failing rule and
 * stops. valueChanged reacts to dateFin by looking up, through ComptaUtils, the exercice that
 * contains it.
 */
package com.dormetor.compta.listener.etat;

import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.kit.model.CErrorContext;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CUtilities;
import com.dormetor.kit.model.event.CClassAdapter;
import com.dormetor.util.Utilities;

import java.util.Date;

public class BalanceListener extends CClassAdapter
{

  /**
   * Checks run in order and return after the first error, so the exercice lookup only runs once
   * both dates are set and correctly ordered.
   */
  public void checkValues(CObject config, CErrorContext error)
  {
    Date debut = (Date)config.getCurrentValue("dateDebut");
    Date fin = (Date)config.getCurrentValue("dateFin");
    if (debut == null)
    {
      error.addError(config.getCClass().getField("dateDebut"),"La date de début doit être renseignée");
      return;
    }
    if (fin == null)
    {
      error.addError(config.getCClass().getField("dateFin"),"La date de fin doit être renseignée");
      return;
    }
    // This fails when CUtilities.after reports the start as later than the end.
    if (CUtilities.after(debut,fin))
    {
      error.addError(config.getCClass().getField("dateFin"),"La date de fin doit être après la date de début");
      return;
    }
    if (ComptaUtils.getExercice(debut) == null)
    {
      error.addError(config.getCClass().getField("dateDebut"),"La date de début doit être dans un exercice");
      return;
    }
  }

  public void valueChanged(CObject object, CField field)
  {
    if (field.getId().equals("dateFin"))
    {
      Date fin = (Date)object.getCurrentValue("dateFin");
      if (fin != null)
      {
        CObject exercice = ComptaUtils.getExercice(fin);
        // When no exercice contains the end date, the field's visibility is left as it was.
        if (exercice != null)
        {
          boolean visible = Utilities.isSameDay(fin,exercice.getDate("dateFin"));
          object.setFieldVisible(object.getCClass().getField("resultatExploitation"),visible);
        }
      }
    }
  }
  
  
}

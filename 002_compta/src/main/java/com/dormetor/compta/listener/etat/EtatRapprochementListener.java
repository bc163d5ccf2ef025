/*
 * Validates a reconciliation report form: when a date is entered, it must fall inside an existing
 * exercice looked up through ComptaUtils. An empty date raises no error here.
 */
package com.dormetor.compta.listener.etat;

import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.kit.model.CErrorContext;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.event.CClassAdapter;

import java.util.Date;

public class EtatRapprochementListener extends CClassAdapter
{
  public void checkValues(CObject object, CErrorContext error)
  {
    Date date = (Date)object.getCurrentValue("date");
    if (date != null)
    {
      if (ComptaUtils.getExercice(date) == null)
        error.addError(object.getCClass().getField("date"), "L'exercice de la date de rapprochement doit exister");
    }
  }

  
}

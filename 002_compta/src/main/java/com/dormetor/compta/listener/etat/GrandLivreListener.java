/*
 * Validates a general-ledger request with the same ordered date rules as EtatDatesListener,
 * written out here rather than inherited. When dateDebut changes, it pre-fills dateFin with the
 * last day of that month. A dateFin edited afterwards stays as entered until dateDebut changes
 * again.
 */
package com.dormetor.compta.listener.etat;

import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.kit.model.CErrorContext;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CUtilities;
import com.dormetor.kit.model.event.CClassAdapter;

import java.util.Calendar;
import java.util.Date;

public class GrandLivreListener extends CClassAdapter
{

  /**
   * Stops at the first failure, so at most one error is added per call.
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
    if (field.getId().equals("dateDebut"))
    {
      Date debut = (Date)object.getCurrentValue(field);
      if (debut != null)
      {
        Calendar cal = Calendar.getInstance();
        cal.setTime(debut);
        // Moves to the month's last day while keeping year, month and time, e.g. 15 April becomes
        // 30 April.
        cal.set(Calendar.DAY_OF_MONTH,cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        object.setValue("dateFin", cal.getTime());
      }
    }
  }

  

  
}

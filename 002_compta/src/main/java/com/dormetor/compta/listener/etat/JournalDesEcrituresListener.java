/*
 * Validates a journal-entries request: both dates must be set, and CUtilities.after must not place
 * the start after the end. Only the first problem is reported. Unlike the other date listeners
 * here, it does not require the start date to lie in an exercice.
 */
package com.dormetor.compta.listener.etat;

import com.dormetor.kit.model.CErrorContext;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CUtilities;
import com.dormetor.kit.model.event.CClassAdapter;

import java.util.Date;

public class JournalDesEcrituresListener extends CClassAdapter
{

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

  }

}

/*
 * Validates an income-statement request: both dates must be present and in order, the start must
 * lie in an exercice, and accounts 6 and 7 must exist. Each branch returns, so only the first
 * failing rule is reported.
 */
package com.dormetor.compta.listener.etat;

import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.kit.model.CErrorContext;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CUtilities;
import com.dormetor.kit.model.event.CClassAdapter;

import java.util.Date;

public class CompteDeResultatListener extends CClassAdapter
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
    if (ComptaUtils.getExercice(debut) == null)
    {
      error.addError(config.getCClass().getField("dateDebut"),"La date de début doit être dans un exercice");
      return;
    }
    // This error is not tied to a form field, since it concerns accounts looked up by code rather
    // than any input on the form.
    if (ComptaUtils.getCompte("6") == null || ComptaUtils.getCompte("7") == null)
    {
      error.addError("Les comptes de classe 6 et 7 doivent être définis");
      return;
    }
    
  }
  
}

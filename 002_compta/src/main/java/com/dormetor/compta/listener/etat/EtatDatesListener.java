/*
 * Provides the base date-range validation for report forms that extend it. dateDebut and dateFin
 * must be set, CUtilities.after must not place dateDebut after dateFin, and dateDebut must fall in
 * an exercice known to ComptaUtils.
 */
package com.dormetor.compta.listener.etat;

import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.kit.model.CErrorContext;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CUtilities;
import com.dormetor.kit.model.event.CClassAdapter;

import java.util.Date;

public class EtatDatesListener extends CClassAdapter
{
  /**
   * Returns after the first failure, so at most one date error appears per call, and subclasses
   * calling super can still add their own errors.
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

}

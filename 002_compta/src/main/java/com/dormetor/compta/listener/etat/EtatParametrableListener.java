/*
 * Drives the form of a configurable report. It adds a required etatId to the inherited date
 * checks. As fields change, it fills dateFin with the end of the start month, shows the file field
 * only for Excel output, and proposes an .xls path named after the chosen etat.
 */
package com.dormetor.compta.listener.etat;

import com.dormetor.compta.M;
import com.dormetor.kit.model.CErrorContext;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.field.CEnumValue;
import com.dormetor.util.Utilities;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

public class EtatParametrableListener extends EtatDatesListener
{

  public void checkValues(CObject config, CErrorContext error)
  {
    // The inherited date errors and the etatId error are independent, so both can appear together.
    super.checkValues(config,error);
    if (config.getCurrentValue("etatId") == null)
      error.addError(config.getCClass().getField("etatId"),"L'état doit être renseigné");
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
        // getActualMaximum gives the month's real length, e.g. a start on 10 February of a leap
        // year yields 29 February, and the time of day is kept from the start date.
        cal.set(Calendar.DAY_OF_MONTH,cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        object.setValue("dateFin", cal.getTime());
      }
    }
    else if (field.getId().equals("typeSortie"))
    {
      CEnumValue type = (CEnumValue)object.getCurrentValue("typeSortie");
      // Compared by enum id, so a null or non-Excel type hides the field.
      object.setFieldVisible("fichier", type != null && type.getId().equals(M.EtatParametrable.ENUM_EXCEL.getId()));
    }
    else if (field.getId().equals("etatId"))
    {
      String file = (String)object.getCurrentValue("fichier");
      CObject etat = (CObject)object.getCurrentValue("etatId");
      // Clearing the etat leaves the current file path untouched.
      if (etat == null)
        return;
      File rfile = null;
      // If the current fichier path exists, it (or its folder, when it is a file) becomes the parent
      // of a file named after the etat with .xls. A missing or null path sends the file to the desktop.
      if (file != null)
      {
        rfile = new File(file);
        if (rfile.exists())
          rfile = new File(rfile.isDirectory() ? rfile.getPath() : rfile.getParent(),etat.getName()+".xls");
        else
          rfile = new File(Utilities.getDesktopPath(),etat.getName()+".xls");
      }
      else
        rfile = new File(Utilities.getDesktopPath(),etat.getName()+".xls");
      object.setValue("fichier",rfile.getAbsolutePath());
    }
  }

  
}

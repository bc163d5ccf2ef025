/*
 * Validates and pre-fills the date parameters of an aged-balance report form. checkValues requires
 * date1 and the account. valueChanged proposes each following date one month after the previous
 * one: date1 gives date2, date2 gives date3, and date3 gives date4.
 */
package com.dormetor.compta.listener.etat;

import com.dormetor.kit.model.CErrorContext;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.event.CClassAdapter;

import java.util.Calendar;
import java.util.Date;

public class BalanceAgeeListener extends CClassAdapter
{

  /**
   * Both checks are independent, so a form missing both values gets two errors.
   */
  public void checkValues(CObject object, CErrorContext error)
  {
    if (object.getCurrentValue("date1") == null)
      error.addError(object.getCClass().getField("date1"),"Vous devez renseigner au moins la première date");
    if (object.getCurrentValue("compteId") == null)
      error.addError(object.getCClass().getField("compteId"),"Le compte doit être renseigné");
  }

  public void valueChanged(CObject object, CField field)
  {
    if (field.getId().equals("date1"))
      updateDate(object, "date1", "date2");
    else if (field.getId().equals("date2"))
      updateDate(object, "date2", "date3");
    else if (field.getId().equals("date3"))
      updateDate(object, "date3", "date4");
  }
  
  private void updateDate(CObject object, String sourceField, String targetField)
  {
    Date date = (Date)object.getCurrentValue(sourceField);
    if (date == null)
      return;
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    // Calendar.add clamps to the target month's length, e.g. 31 January becomes 28 or 29 February.
    cal.add(Calendar.MONTH, 1);
    object.setValue(targetField, cal.getTime());
  }

  
  
  
}

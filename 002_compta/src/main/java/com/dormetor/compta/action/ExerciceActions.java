/*
 * Pre-fills the dates of a new fiscal year (exercice) from the stored ones. The new year starts
 * the day after the latest end date and ends on the last day of that calendar year.
 */
package com.dormetor.compta.action;

import com.dormetor.kit.action.CCreateAction;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSession;
import com.dormetor.util.Utilities;

import java.awt.Component;
import java.util.Calendar;
import java.util.Date;

public class ExerciceActions {

	public static class CreerExerciceAction extends CCreateAction {

		@Override
		protected CObject createObject(Component parent, CClass cclass) {
			CObject exercice = super.createObject(parent, cclass);
			CClass eclass = CClass.get("Exercice");
			CObjectSet exercices = CSession.getInstance().query(eclass);
			// With no stored exercice, the object keeps whatever the base creation set.
			if(exercices.size() > 0) {
				// The set is sorted on dateFin, and element 0 is taken as the previous exercice.
				exercices.sort(eclass.getField("dateFin"), true);
				CObject dern = exercices.get(0);
				Date finDern = dern.getDate("dateFin");
				// The end date is cloned before adding a day, so the previous exercice's date
				// object is not touched even if addDay changes its argument.
				Date debut = Utilities.addDay((Date) finDern.clone(), 1);
				Calendar cal = Calendar.getInstance();
				cal.setTime(debut);
				// Month and day are set to their maximums, so a previous year ending mid-year
				// gives a short year running to the end of that calendar year.
				cal.set(Calendar.MONTH, cal.getActualMaximum(Calendar.MONTH));
				cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
				Date fin = cal.getTime();
				exercice.setValue("dateDebut", debut);
				exercice.setValue("dateFin", fin);
			}
			return exercice;
		}
		
	}
	
}

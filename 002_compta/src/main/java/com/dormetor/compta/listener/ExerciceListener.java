/*
 * Validates a fiscal year's entry window against its start and end dates, and names a new fiscal
 * year from those dates.
 */
package com.dormetor.compta.listener;

import com.dormetor.kit.model.CErrorContext;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CUtilities;
import com.dormetor.kit.model.event.CClassAdapter;

import java.util.Date;

public class ExerciceListener extends CClassAdapter{

	@Override
	public void checkValues(CObject object, CErrorContext error) {
		CField dfield = object.getCClass().getField("debutSaisie");
		CField ffield = object.getCClass().getField("finSaisie");
		Date debut = (Date)object.getCurrentValue("dateDebut");
		Date fin = (Date)object.getCurrentValue("dateFin");
		Date debutSaisie = (Date)object.getCurrentValue("debutSaisie");
		Date finSaisie = (Date)object.getCurrentValue("finSaisie");
		
		// The two entry dates must be set together or left empty together.
		if((debutSaisie != null && finSaisie == null) || (debutSaisie == null && finSaisie != null))
			error.addError(dfield, "Les deux dates de saisie doivent être renseignées");
		
		// Each broken rule adds its own error, so one save can report several problems.
		if(debutSaisie != null && finSaisie != null){
			if(!CUtilities.between(debutSaisie, debut, fin)) error.addError(dfield, "La date de début doit être dans l'exercice");
			if(!CUtilities.between(finSaisie, debut, fin)) error.addError(ffield, "La date de fin doit être dans l'exercice");
			if(!CUtilities.before(debutSaisie, finSaisie)) error.addError(dfield, "La date de fin de saisie doit être après celle de début");
		}
	}
	
	@Override
	public void valueChanged(CObject object, CField field) {
		Date debut = (Date)object.getCurrentValue("dateDebut");
		Date fin = (Date)object.getCurrentValue("dateFin");
		
		// The name is filled only while nom is empty, so a name typed by hand is never replaced.
		// Both dates must be set.
		if((field.getId().equals("dateDebut") || field.getId().equals("dateFin")) && object.getCurrentValue("nom") == null && debut != null && fin != null){
			// Date.getYear counts from 1900, hence the offset.
			int adebut = debut.getYear() + 1900;
			int afin = fin.getYear() + 1900;
			// Two dates in the same year give "Exercice " followed by that year. Dates in
			// different years give both years joined by a slash.
			String nom = "Exercice " + (adebut == afin ? String.valueOf(adebut) : adebut + "/"+ afin);
			object.setValue("nom", nom);
		}
	}	
}

/*
 * Drives the editing of a journal entry. Choosing a journal replaces the lines with one line per
 * default account of that journal. Later changes to the label or date are copied down to the lines
 * and their analytic entries. Validation checks that the date lies in an open entry period and
 * that the lines balance. On create and update, lines without an amount are removed before saving.
 */
package com.dormetor.compta.listener;

import com.dormetor.compta.M;
import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CErrorContext;
import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSimpleObjectSet;
import com.dormetor.kit.model.event.CClassAdapter;
import com.dormetor.util.Utilities;

import java.util.Date;

public class EcritureListener extends CClassAdapter{
	
	@Override
	public void valueChanged(CObject object, CField field) {
		// The whole line set is replaced, so lines entered before the journal changes are lost. A
		// null journal leaves the lines as they are.
		if(field.getId().equals("journalId")){
			String libelle = (String)object.getCurrentValue("libelle");
			CObject journal = (CObject)object.getCurrentValue(field);
			if(journal != null){
				CClass lclass = CClass.get("LigneEcriture");
				CObjectSet defaultComptes = journal.getCObjectSet("comptes");
				
				CSimpleObjectSet lignes = new CSimpleObjectSet(lclass);
				lignes.setParent(object);
				for (CObject def : defaultComptes) {
					CObject ligne = new CObject(lclass);
					ligne.setParent(object);
					
					ligne.setValue("compteId", def.getValue("compteId"));
					// Both account fields start from the same default account.
					ligne.setValue("classeCompteId", def.getValue("compteId"));
					ligne.setValue("libelle", libelle);
					
					// The side named by the default's sens gets 0.0, which leaves an empty amount
					// on the right side for the user to fill in.
					if(def.getEnum("sens").getId().equals(M.ENUM_CREDIT.getId()))
						ligne.setValue("credit", 0.0);
					else
						ligne.setValue("debit", 0.0);
					
					// A default that has an analytic account gets one analytic entry with the same
					// label and side.
					if(def.getCObject("compteAnalytiqueId") != null){
						CObject analytique = new CObject(CClass.get("EcritureAnalytique"));
						analytique.setValue("libelle", libelle);
						analytique.setValue("compteAnalytiqueId", def.getCObject("compteAnalytiqueId"));
						if(def.getEnum("sens").getId().equals(M.ENUM_CREDIT.getId()))
							analytique.setValue("credit", 0.0);
						else
							analytique.setValue("debit", 0.0);
						
						ligne.setValue("ecrituresAnalytiques", new CSimpleObjectSet(analytique));
					}
					
					lignes.addObject(ligne);
				}
				object.setValue("lignes", lignes);
			}
		}
		else if(field.getId().equals("libelle")){
			String libelle = (String)object.getCurrentValue("libelle");
			CObjectSet lignes = (CObjectSet)object.getCurrentValue("lignes");
			if(lignes != null){
				for (CObject ligne : lignes) {
					// Every line's libelle is overwritten, including lines the user edited by
					// hand.
					ligne.setValue("libelle", libelle);
				}
			}
		}
		else if(field.getId().equals("date")){
			Date date = (Date)object.getCurrentValue("date");
			CObjectSet lignes = (CObjectSet)object.getCurrentValue("lignes");
			if(lignes != null){
				// Only the analytic entries receive the new date; the lines themselves are not
				// touched here.
				for (CObject ligne : lignes) {
					CObjectSet anal = (CObjectSet)ligne.getCurrentValue("ecrituresAnalytiques");
					if(anal != null){
						for (CObject ecritureAnalytique : anal) ecritureAnalytique.setValue("dateEcriture", date);
					}
				}
			}
		}
	}
	
	@Override
	public void checkValues(CObject object, CErrorContext error) {
		Date date = (Date)object.getCurrentValue("date");
		if(date != null && !ComptaUtils.isDateOk(date))
			error.addError(object.getCClass().getField("date"), "La date '" + Utilities.format(date) +"' n'est pas dans une période de saisie valide");
		
		// A null result means the entry balances. Otherwise the returned text becomes the error
		// message.
		String msg = ComptaUtils.isEcritureEquilibree(object);
		if(msg != null)
			error.addError(object.getCClass().getField("lignes"), msg);
	}
	
	@Override
	public void create(CClass c, CObject object) throws CException {
		removeEmptyLines(object);
	}
	
	@Override
	public void update(CClass c, CObject object) throws CException {
		removeEmptyLines(object);
	}
	
	private void removeEmptyLines(CObject ecriture) {
		CObjectSet lignes = (CObjectSet)ecriture.getNewValue("lignes");
		if(lignes != null){
			// Walks backwards so that removing index i does not shift the lines still to be
			// visited.
			for(int i = lignes.size()-1 ; i >= 0 ; i--){
				CObject ligne = lignes.get(i);
				if(isLigneVide(ligne)){
					lignes.removeObject(i);
				}
			}
		}
	}
	
	private boolean isLigneVide(CObject ligne) {
		Double montant = (Double) ligne.getCurrentValue("montant");
		// A line whose montant is still null or 0 counts as empty and is dropped on save.
		if(montant == null || montant == 0) return true;
		return false;
	}
}

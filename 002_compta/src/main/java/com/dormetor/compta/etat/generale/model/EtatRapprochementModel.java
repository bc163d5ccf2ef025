/*
 * Builds a reconciliation statement for an account at a date. It starts from a given balance and
 * lists the account's entry lines that are not yet reconciled up to that date, sorted by date. It
 * then compares the resulting theoretical balance with the ledger balance, which comes from a
 * GrandLivreModel running from the start of that date's fiscal year to the date. The gap is only
 * set once getLignesTableSource has run.
 */
package com.dormetor.compta.etat.generale.model;

import com.dormetor.compta.M;
import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.field.CEnumValue;
import com.dormetor.kit.template.element.table.CBasicTableSource;
import com.dormetor.kit.template.element.table.CTableSource;
import com.dormetor.util.Utilities;
import com.dormetor.util.progress.ProgressHandler;

import java.util.Date;
import java.util.List;

public class EtatRapprochementModel
{
	private double solde;
	private List<CObject> lignes;
	private GrandLivreModel recapCompte;
	
	private String ecart;
	
	public EtatRapprochementModel(CObject compte, double solde, Date date, ProgressHandler progress)
	{
		this.solde = solde;
		
		CClass lclass = CClass.get("LigneEcriture");
		CObjectSet set = ComptaUtils.getLignesEcritures(compte, null, date, M.ENUM_NON_POINTEE);
		ComptaUtils.sortLignes(set, lclass.getField("lienDate"), false);
		this.lignes = set.toList();
		set.dispose();
		
		CObject exercice = ComptaUtils.getExercice(date);
		
		this.recapCompte = new GrandLivreModel(compte, null, exercice.getDate("dateDebut"), date, null, progress); 
	}
	
	public CTableSource getLignesTableSource()
	{
		CBasicTableSource src = new CBasicTableSource();
		double solde = this.solde;
		
		// A positive balance goes in the last column. A zero or negative balance goes in the
		// fourth column as its absolute value, so -150 prints 150.00 there.
		src.addBoldRow("", "Solde initial", "", solde <= 0 ? Utilities.format2(solde * -1) : "", solde > 0 ? Utilities.format2(solde) : "");
		
		src.addBoldRow("", "Ecritures non rapprochées", "", "", "");
		
		for (CObject ligne : this.lignes)
		{
			double montant = ligne.getDouble("montant");
			CEnumValue sens = ligne.getEnum("sens");
			// Debit lines add their amount and every other sense subtracts it.
			solde += sens.equals(M.ENUM_DEBIT) ? montant : montant * -1;
			
			src.addRow(ligne.getFormattedValue("lienDate"), ligne.getFormattedValue("libelle"), ligne.getFormattedValue("lienPiece"), ligne.getFormattedValue("credit"), ligne.getFormattedValue("debit"));
		}
		
		src.addBoldRow("", "Solde théorique calculé", "", solde > 0 ? Utilities.format2(solde) : "", solde <= 0 ? Utilities.format2(solde * -1) : "");
		
		src.addBoldRow("", "Solde dans les livres", "", this.recapCompte.getDebitCreditFinPeriode().getSoldeDebitAsString(), this.recapCompte.getDebitCreditFinPeriode().getSoldeCreditAsString());
		
		// Only magnitudes are compared, so the sign is ignored. A theoretical balance of 1200
		// against a ledger balance of -1200 gives a gap of zero, and ecart becomes null.
		double diff = Math.abs(Utilities.round(Math.abs(solde) - Math.abs(this.recapCompte.getDebitCreditFinPeriode().getSolde())));
		this.ecart = diff == 0 ? null : Utilities.format2(diff);
		
		return src;
	}
	
	/**
	 * Returns null before getLignesTableSource has been called, and also when the two balances
	 * match after rounding.
	 */
	public String getEcart()
	{
		return this.ecart;
	}

}

/*
 * Builds a trial-balance table under one root account. Each added RecapCompte becomes a row with
 * period debit and credit, end-of-period debit and credit, and the end balance split into its
 * debit or credit side. Totals build up only from elementary accounts, so parent rows do not
 * double the sums, and addTotal appends them as a bold row for the root. The comptes list records
 * the account behind each printed row, so getCompte(row) maps a table row back to its account, as
 * long as rows are added only through addCompte.
 */
package com.dormetor.compta.etat.generale.model;

import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.template.element.table.CBasicTableSource;
import com.dormetor.util.Utilities;

import java.util.ArrayList;
import java.util.List;

public class RecapBalance extends CBasicTableSource
{
	private CObject compte;
	private List<CObject> comptes;
	protected DebitCredit totalPeriode;
	private DebitCredit totalFinPeriode;
	private boolean ignorerComptesSansMouvements;
	private boolean avecAuxiliarisation;
	
	public RecapBalance(CObject compte)
	{
		// By default, accounts with no end-of-period movement are skipped and auxiliarised
		// accounts are still printed.
		this(compte, true, false);
	}
	
	public RecapBalance(CObject compte, boolean ignorerComptesSansMouvements, boolean avecAuxiliarisation)
	{
		this.compte = compte;
		this.comptes = new ArrayList<CObject>();
		this.totalPeriode = new DebitCredit();
		this.totalFinPeriode = new DebitCredit();
		this.ignorerComptesSansMouvements = ignorerComptesSansMouvements;
		this.avecAuxiliarisation = avecAuxiliarisation;
	}
	
	public CObject getCompte(int row)
	{
		// Any row of an empty table maps to null.
		if (this.comptes.size() == 0)
		{
			System.out.println("hop");
			return null;
		}
		
		return this.comptes.get(row);
	}
	
	public void addCompte(RecapCompte recap)
	{
		CObject compte = recap.getCompte();
		if (compte == null)
		{
			System.out.println("erf");
		}
		boolean elementaire = ComptaUtils.isCompteElementaire(compte);
		
		DebitCredit periode = recap.getDebitCreditPeriode();
		DebitCredit finPeriode = recap.getDebitCreditFinPeriode();
		// Totals are updated before the skip test, so an account left out of the table still
		// contributes its figures to the totals.
		if (elementaire)
		{
			this.totalPeriode.add(periode);
			this.totalFinPeriode.add(finPeriode);
		}
		
		if (finPeriode.debit == 0 && finPeriode.credit == 0 && this.ignorerComptesSansMouvements == true)
		{
			return;
		}
		
		// Non-elementary accounts are printed in bold.
		addCompte(compte, periode, finPeriode, ! elementaire);
	}
	
	public void addTotal()
	{
		addCompte(this.compte, this.totalPeriode, this.totalFinPeriode, true);
	}
	
	private void addCompte(CObject c, DebitCredit periode, DebitCredit finPeriode, boolean bold)
	{
		boolean print = true;
		// With auxiliarisation on, auxiliarised elementary accounts get no row and no entry in
		// comptes, although their amounts stay in the totals.
		if (this.avecAuxiliarisation && ComptaUtils.isCompteElementaire(c) && ComptaUtils.isAuxiliarise(c))
		{
			print = false;
		}
		
		if (print)
		{
			this.comptes.add(c);
			addRowCompte(c.getString("numero"), c.getString("intitule"), periode, finPeriode, bold);
		}
	}
	
	public void addRowCompte(String numero, String intitule, DebitCredit periode, DebitCredit finPeriode, boolean bold)
	{
		// Zero amounts print as empty cells, and the last two columns show the end balance on its
		// debit or credit side.
		addRowMaybeBold(bold, 
		new Object[] {
				numero,
				intitule,
				periode.debit == 0 ? "" : Utilities.format2(periode.debit),
				periode.credit == 0 ? "" : Utilities.format2(periode.credit),
				finPeriode.debit == 0 ? "" : Utilities.format2(finPeriode.debit),
				finPeriode.credit == 0 ? "" : Utilities.format2(finPeriode.credit),
				finPeriode.getSoldeDebitAsString(),
				finPeriode.getSoldeCreditAsString()});
	}
	
	public DebitCredit getDebitCreditPeriode()
	{
		return totalPeriode;
	}
	
	public DebitCredit getDebitCreditFinPeriode()
	{
		return totalFinPeriode;
	}

	public boolean isIgnorerComptesSansMouvements()
	{
		return ignorerComptesSansMouvements;
	}

	public void setIgnorerComptesSansMouvements(boolean ignorerComptesSansMouvements)
	{
		this.ignorerComptesSansMouvements = ignorerComptesSansMouvements;
	}

	public String getTitre()
	{
		return "Compte " + this.compte.getString("numero") + " : " + this.compte.getString("intitule");
	}
	
}

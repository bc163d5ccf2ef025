/*
 * Builds general-ledger recaps for elementary accounts between two dates, optionally filtered by
 * reconciliation status, and works out which accounts to print. The constructor first builds one
 * RecapCompte per elementary account while reporting progress, then selects the printable
 * accounts. Next it rolls the elementary recaps up into their auxiliarised parents, and finally
 * drops accounts with nothing to show. Period and end-of-period totals are summed from the
 * elementary recaps only, so the parent recaps are not counted twice.
 */
package com.dormetor.compta.etat.generale.model;

import com.dormetor.compta.M;
import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.field.CEnumValue;
import com.dormetor.kit.template.element.table.CBasicTableSource;
import com.dormetor.util.Utilities;
import com.dormetor.util.progress.ProgressHandler;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class GrandLivreModel
{
	private List<CObject> comptes;
	private List<CObject> comptesElementaires;
	private HashMap<CObject, RecapCompte> recaps;
	
	/**
	 * An end account other than the root limits the ledger to the elementary accounts from the
	 * root to the end account, both included.
	 */
	public GrandLivreModel(CObject compteRacine, CObject compteFin, Date debut, Date fin, CEnumValue pointage, ProgressHandler progress)
	{
		// A range applies only when the end account differs from the root, so an end account equal
		// to the root behaves like no end account.
		boolean plage = compteFin != null && !compteFin.equals(compteRacine);
		this.comptesElementaires = plage ? ComptaUtils.getComptesElementaires(compteRacine, compteFin) : ComptaUtils.getComptesElementaires(compteRacine);
		this.recaps = new HashMap<CObject, RecapCompte>();
		
		// Progress advances once for each elementary account built.
		progress.setMax(this.comptesElementaires.size());
		
		for (int i = 0; i < this.comptesElementaires.size(); i++)
		{
			CObject compte = comptesElementaires.get(i);
			this.recaps.put(compte, new RecapCompte(compte, debut, fin, pointage, true));
			progress.setProgress(i);
			if (progress.isCancelled())
			{
				// On cancellation the constructor stops here, before the account list is built and
				// before parents are rolled up.
				return;
			}
		}
		
		progress.setMax(-1);
		
		// With a range, the account list is not limited to the root's subtree.
		this.comptes = ComptaUtils.getComptes(plage ? null : compteRacine, false);
		
		if (plage || ! ComptaUtils.isCompteElementaire(compteRacine))
		{
			// The loop runs backwards so that removing index i does not shift the entries still to
			// be visited.
			for (int i = this.comptes.size() - 1; i >= 0; i--)
			{			
				CObject compte = comptes.get(i);
				
				if (compte.getString("numero").equals("41501"))
				{
					System.out.println("poet");
				}
				
				boolean elementaire = ComptaUtils.isCompteElementaire(compte);
				boolean auxiliarise = !elementaire && compte.getEnum("auxiliarisation").equals(M.ENUM_OUI);
				// This keeps elementary accounts that are not auxiliarised and non-elementary
				// accounts whose auxiliarisation is OUI. It removes every other non-elementary
				// account and every auxiliarised elementary account.
				if ((elementaire || auxiliarise) == false || (elementaire && ComptaUtils.isAuxiliarise(compte)))
				{
					this.comptes.remove(i);
				}
			}
		}
		
		
		for (CObject compte : this.comptesElementaires)
		{
			List<CObject> parentsAuxiliarises = ComptaUtils.getParentsAuxiliarises(compte);
			for (CObject p : parentsAuxiliarises)
			{
				// A parent recap is created the first time it is needed, with its last flag set to
				// false, and then each child's recap is added into it.
				if (this.recaps.containsKey(p) == false)
				{
					this.recaps.put(p, new RecapCompte(p, debut, fin, pointage, false));
				}
				this.recaps.get(p).addRecap(recaps.get(compte));
			}
		}
		
		if (plage || ! ComptaUtils.isCompteElementaire(compteRacine))
		{
			for (int i = this.comptes.size() - 1; i >= 0; i--)
			{			
				CObject compte = comptes.get(i);
				RecapCompte recap = recaps.get(compte);
				// Accounts with no recap or an empty recap leave both the printed list and the
				// map.
				if (recap == null || recap.isEmpty())
				{
					if (recap != null)
					{
						this.recaps.remove(compte);
					}
					this.comptes.remove(i);
				}
			}
		}
	}
	
	public List<CObject> getComptes()
	{
		return comptes;
	}
	
	public RecapCompte getRecap(CObject compte)
	{
		return this.recaps.get(compte);
	}

	public CBasicTableSource getRecapTableSource(CObject compte, boolean sansSoldes)
	{
		return this.getRecap(compte).getTableSource(sansSoldes);
	}
	
	/**
	 * Only elementary accounts are summed, because parent recaps already contain their children's
	 * figures.
	 */
	public DebitCredit getDebitCreditPeriode()
	{
		DebitCredit periode = new DebitCredit();
		for (CObject compte : this.comptesElementaires)
		{
			RecapCompte recap = this.recaps.get(compte);
			if (recap != null)
			{
				periode.add(recap.getDebitCreditPeriode());
			}
		}
		return periode;
	}
	
	public DebitCredit getDebitCreditFinPeriode()
	{
		DebitCredit finPeriode = new DebitCredit();
		for (CObject compte : this.comptesElementaires)
		{
			RecapCompte recap = this.recaps.get(compte);
			if (recap != null)
			{
				finPeriode.add(recap.getDebitCreditFinPeriode());
			}
		}
		return finPeriode;
	}
	
	public CBasicTableSource getTotaux()
	{
		CBasicTableSource totaux = new CBasicTableSource();
		
		DebitCredit periode = this.getDebitCreditPeriode();
		DebitCredit finPeriode = this.getDebitCreditFinPeriode();
		
		totaux.addRow("Période", Utilities.format2(periode.debit), Utilities.format2(periode.credit), "");
		totaux.addRow("Fin de période", Utilities.format2(finPeriode.debit), Utilities.format2(finPeriode.credit), "");
		
		return totaux;
	}
}

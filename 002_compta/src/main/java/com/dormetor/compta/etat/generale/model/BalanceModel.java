/*
 * Builds a trial balance over a period, either for every account or for one root account with its
 * sub-accounts and class account. Ledger lines of the period, and of the exercise before the
 * period for carried balances, are fetched and optionally stripped of result entries. Each line is
 * then handed to every account whose number is a prefix of the line's account. One RecapCompte per
 * account is grouped into a RecapBalance per one-digit class, and charge and product totals are
 * kept apart for getCharges, getProduits and getResultat. All computation happens in the
 * constructor; the getters only read its state.
 */
package com.dormetor.compta.etat.generale.model;

import com.dormetor.compta.M;
import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.compta.misc.ReverseComptesSorter;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.CSimpleObjectSet;
import com.dormetor.kit.model.CUtilities;
import com.dormetor.kit.model.field.CEnumValue;
import com.dormetor.kit.template.element.table.CBasicTableSource;
import com.dormetor.kit.template.element.table.CTableSource;
import com.dormetor.util.Utilities;
import com.dormetor.util.progress.ProgressHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class BalanceModel
{
	private CObject compteRacine;
	private List<CObject> comptes;
	private List<CObject> comptesCharges;
	private RecapBalance recapCharges;
	private List<CObject> comptesProduits;
	private RecapBalance recapProduits;
	private CObject compteGlobal;
	private RecapBalance recapGlobal;
	/**
	 * Class-level groups keyed by the one-character account number; getRecap looks them up here.
	 */
	private LinkedHashMap<String, RecapBalance> recaps;
	/**
	 * RecapCompte for every processed account, read by the charge and product tables and by the
	 * empty-account pass.
	 */
	private HashMap<CObject, RecapCompte> recapsComptes;

	public BalanceModel(Date debut, Date fin, CObject compteRacine, boolean ignorerComptesSansMouvements,
			boolean avecResultatExploitation, ProgressHandler progress)
	{
		this.compteRacine = compteRacine;

		comptes = new ArrayList<CObject>();
		comptesCharges = new ArrayList<CObject>();
		comptesProduits = new ArrayList<CObject>();
		// Totals of the elementary class-6 accounts; getCharges and getResultat read its balances.
		recapCharges = new RecapBalance(null) {
			private List<CObject> comptes = new ArrayList<CObject>();
			@Override
			public void addCompte(RecapCompte recap)
			{
				super.addCompte(recap);
				this.comptes.add(recap.getCompte());
			}
			public DebitCredit getDebitCreditPeriode() {
				return super.getDebitCreditPeriode();
			}
		};
		recapProduits = new RecapBalance(null);
		recaps = new LinkedHashMap<String, RecapBalance>();
		recapsComptes = new HashMap<CObject, RecapCompte>();

		// on classe par compte de 1 char (classe), pour chaque compte :
		//		si le compte est de longueur 1 => on l'ajoute et on lui associe un nouveau regroupement
		// 		sinon on l'ajoute dans le regroupement de sa classe
		List<CObject> allComptes = null;
		// With a root deeper than a class, its class account is put first. Every multi-digit
		// account below needs its one-digit group in recaps, otherwise the loop throws.
		if (compteRacine == null)
			allComptes = CSession.getInstance().query(CClass.get("Compte")).toList();
		else
		{
			allComptes = ComptaUtils.getComptes(compteRacine, false);
			String numRacine = compteRacine.getString("numero");
			if (numRacine.length() > 1)
			{
				CObject compteClasse = ComptaUtils.getCompte(numRacine.substring(0, 1));
				allComptes.add(0, compteClasse);
			}
		}

		// The exercise containing debut sets where the carried-forward lines start; without one
		// the balance cannot be built.
		CObject exercice = ComptaUtils.getExercice(debut);
		if (exercice == null)
			throw new NullPointerException(
					"Impossible de déterminer l'exercice de " + debut);

		Date debutExercice = exercice.getDate("dateDebut");

		// Récupérer toutes les écritures :
		// 1/ les écritures de l'exercice avant le début de période
		// 2/ les écritures dans la période
		progress.setMax(-1);
		progress.setText("Détermine les écritures");

		CObjectSet allLignesAnte = null;
		// When the period starts on the exercise's first day there is nothing to carry, so
		// allLignesAnte stays null and dispatchLignes gives each account an empty set.
		if (!Utilities.isSameDay(debutExercice, debut))
		{
			Date davant = (Date) debut.clone();
			Utilities.addDay(davant, -1);
			allLignesAnte = ComptaUtils.getLignesEcritures(compteRacine, debutExercice, davant, null);
		}
		CObjectSet allLignes = ComptaUtils.getLignesEcritures(compteRacine, debut, fin, null);

		// Enlève les lignes résultat exploitation, si l'option est set.
		if (!avecResultatExploitation)
		{
			// Both sets are filtered in place; the helper skips a null set.
			removeEcrituresResultatExploitation(allLignesAnte);
			removeEcrituresResultatExploitation(allLignes);
		}

		// tri les comptes du plus long au plus court
		CUtilities.sort(allComptes, new CObjectSet.SortCriteria[] { new ReverseComptesSorter() });

		// Répartit les lignes d'écritures par compte
		HashMap<CObject, CSimpleObjectSet> mapAnte = dispatchLignes(allComptes, allLignesAnte);
		HashMap<CObject, CSimpleObjectSet> map = dispatchLignes(allComptes, allLignes);

		progress.setMax(allComptes.size());
		progress.setText("Calcul...");
		for (int i = 0; i < allComptes.size(); i++)
		{
			CObject compte = allComptes.get(i);
			progress.setProgress(i);
			// Cancelling returns with the model half built: later accounts, the empty-account
			// cleanup and the totals are all skipped.
			if (progress.isCancelled())
				return;

			CObjectSet lignesAnte = mapAnte.get(compte);
			CObjectSet lignes = map.get(compte);

			String numero = compte.getString("numero");
			if (numero.equals("40"))
				System.out.println("hoooop");
			RecapCompte r = new RecapCompte(compte, debut, fin, null,
						lignesAnte, lignes, true);
			recapsComptes.put(compte, r);
			// ajoute le compte dans le bon groupe
			if (numero.length() == 1)
			{
				// One-digit accounts open a group; the third argument is true only for the
				// all-accounts balance.
				comptes.add(compte);
				recaps.put(numero, new RecapBalance(compte, ignorerComptesSansMouvements, compteRacine == null));
			} else
			{
				String prefix = numero.substring(0, 1);
				// A sub-account must find its class group already created by an earlier iteration,
				// so the order of allComptes matters here.
				if (recaps.get(prefix) == null)
				{
					throw new IllegalArgumentException("Le compte " + compte.getName() +
							" n'a pas de compte de regroupement");
				}
				recaps.get(prefix).addCompte(r);

				// Only elementary accounts feed the charge and product totals. A child's lines
				// also sit in its parents' sets, so adding both would count lines more than once.
				// Non-elementary accounts are listed instead as rows for getCharges and
				// getProduits.
				if (ComptaUtils.isCompteElementaire(compte))
				{
					if (prefix.startsWith("6"))
						recapCharges.addCompte(r);
					else if (prefix.startsWith("7"))
						recapProduits.addCompte(r);
				} else
				{
					if (prefix.startsWith("6"))
						comptesCharges.add(compte);
					else if (prefix.startsWith("7"))
						comptesProduits.add(compte);
				}
			}
		}

		// on enléve les comptes vides
		for (int i = comptes.size() - 1; i >= 0; i--)
		{
			CObject compte = comptes.get(i);
			if (recapsComptes.get(compte).isEmpty())
			{
				recapsComptes.remove(compte);
				comptes.remove(i);
			}
		}

		// on calcule le recap global
		if (compteRacine == null)
		{
			// compteGlobal is a fresh, unsaved Compte used only as a marker: getRecap matches it
			// by identity to return this total. It is appended last so the total renders after all
			// classes.
			recapGlobal = new RecapBalance(null) {
				@Override public String getTitre() { return "Total"; } };
			compteGlobal = new CObject(CClass.get("Compte"));
			DebitCredit totalPeriode = new DebitCredit();
			DebitCredit totalFinPeriode = new DebitCredit();
			// Sums every class group's period and end-of-period figures before addTotal has run on
			// any group.
			for (RecapBalance recap : recaps.values())
			{
				totalPeriode.add(recap.getDebitCreditPeriode());
				totalFinPeriode.add(recap.getDebitCreditFinPeriode());
			}
			recapGlobal.addRowCompte("", "Total", totalPeriode, totalFinPeriode, true);
			comptes.add(compteGlobal);
		}

		// calcul des total pour chaque groupe de comptes
		for (RecapBalance recap : recaps.values())
		{
			// Totals are added only after every account is grouped and the global recap is summed,
			// so each group's total covers its full set of accounts.
			recap.addTotal();
		}
	}

	private void removeEcrituresResultatExploitation(CObjectSet lignes)
	{
		if (lignes != null)
		{
			// Iterates backwards because removeObject(i) shifts the later elements; lines without
			// an entry are reported and kept.
			for (int i = lignes.size()-1; i >= 0; i--)
			{
				CObject ecriture = lignes.get(i).getCObject("ecriture");
				if (ecriture == null)
				{
					System.out.println("ligne sans ecriture ! : " + lignes.get(i));
					continue;
				}
				CEnumValue type = ecriture.getEnum("type");
				if (type != null && type.equals(M.Ecriture.ENUM_RESULTAT))
					lignes.removeObject(i);
			}
		}
	}

	// pour chaque ligne d'écritures :
	//  on compare le numero de son compte avec la liste des comptes, et on range la ligne
	//  dans l'ensemble de chaque compte dont le numero est un préfixe.
	private HashMap<CObject, CSimpleObjectSet> dispatchLignes(List<CObject> comptes, CObjectSet lignes)
	{
		// The map is seeded with an empty set for every account, so get never returns null for a
		// listed account, even when lignes is null. Example: a line on 6011, with accounts 6, 60
		// and 6011 listed, goes into all three sets. Each line's compteId must be set, and the
		// cost grows with lines times accounts.
		CClass ligneClass = CClass.get("LigneEcriture");
		HashMap<CObject, CSimpleObjectSet> map = new HashMap<CObject, CSimpleObjectSet>();
		for (CObject compte : comptes)
		{
			map.put(compte, new CSimpleObjectSet(ligneClass));
		}
		if (lignes == null)
			return map;
		for (CObject l : lignes)
		{
			CObject compte = l.getCObject("compteId");
			for (CObject c : comptes)
			{
				if (compte.getString("numero").startsWith(c.getString("numero")))
				{
					map.get(c).addObject(l);
				}
			}
		}
		return map;
	}

	public List<CObject> getComptes()
	{
		return comptes;
	}

	public RecapBalance getRecap(CObject compte)
	{
		// Identity check against the marker account. Any other account is looked up by its number,
		// so only class accounts return a group and others give null.
		if (compte != compteGlobal)
			return recaps.get(compte.getString("numero"));
		else
			return recapGlobal;
	}

	public CTableSource getCharges()
	{
		CBasicTableSource src = new CBasicTableSource();
		// Rows are the non-elementary class-6 accounts in allComptes order, with two-digit ones in
		// bold. Balances are debit minus credit, so charges show as positive.
		for (CObject compte : comptesCharges)
		{
			RecapCompte recap = recapsComptes.get(compte);

			double periode = recap.getDebitCreditPeriode().getSolde();
			double finPeriode = recap.getDebitCreditFinPeriode().getSolde();
			src.addRowMaybeBold(compte.getString("numero").length() == 2,
					new Object[] { compte.getFormattedValue("numero"), compte.getFormattedValue("intitule"),
									Utilities.format2(periode), Utilities.format2(finPeriode) });
		}
		src.addBoldRow(new Object[] { "", "Total charges",
				Utilities.format2(recapCharges.getDebitCreditPeriode().getSolde()),
				Utilities.format2(recapCharges.getDebitCreditFinPeriode().getSolde()) });
		return src;
	}

	public CTableSource getProduits()
	{
		CBasicTableSource src = new CBasicTableSource();
		for (CObject compte : comptesProduits)
		{
			RecapCompte recap = recapsComptes.get(compte);

			// Products sit on the credit side, so credit minus debit makes a normal product
			// balance positive.
			double periode = recap.getDebitCreditPeriode().getSoldeCredit();
			double finPeriode = recap.getDebitCreditFinPeriode().getSoldeCredit();
			src.addRowMaybeBold(compte.getString("numero").length() == 2,
					new Object[] { compte.getFormattedValue("numero"), compte.getFormattedValue("intitule"),
									Utilities.format2(periode), Utilities.format2(finPeriode) });
		}
		src.addBoldRow(new Object[] { "", "Total produits",
				Utilities.format2(recapProduits.getDebitCreditPeriode().getSoldeCredit()),
				Utilities.format2(recapProduits.getDebitCreditFinPeriode().getSoldeCredit()) });
		return src;
	}

	public String getResultat()
	{
		// Uses end-of-period balances. Example: products of 1000 and charges of 1200 give −200,
		// reported as a perte of 200; a result of exactly 0 also reads as a perte.
		double produit = recapProduits.getDebitCreditFinPeriode().getSoldeCredit();
		double charge = recapCharges.getDebitCreditFinPeriode().getSolde();
		double resultat = produit - charge;
		if (resultat > 0)
			return "bénéfice de " + Utilities.format2(resultat) + " €";
		else
			return "perte de " + Utilities.format2(Math.abs(resultat * -1)) + " €";
	}
}

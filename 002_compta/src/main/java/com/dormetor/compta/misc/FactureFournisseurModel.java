/*
 * Records payment of supplier invoices. passerEcritures decides whether to split the invoices into
 * one payment per supplier, and passerEcriture builds each payment ecriture: a credit on the
 * journal's bank account for the total, balanced either by expense and VAT debits computed with
 * creerValeurs and updateValeurs, or by supplier debits that also mark the matching purchase lines
 * as pointée. The same transaction marks the invoices as settled and, for cheques, stores the
 * cheque number on the bank record.
 */
package com.dormetor.compta.misc;

import com.dormetor.compta.M;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.CSimpleObjectSet;
import com.dormetor.kit.model.CTransaction;
import com.dormetor.kit.model.field.CEnumValue;
import com.dormetor.util.Utilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

public class FactureFournisseurModel
	{
	/**
	 * Without a beneficiary and with several invoices, each supplier group gets its own payment
	 * numbered from noReglement upward: "120" with three groups gives 120, 121 and 122. Otherwise
	 * one payment covers all invoices and keeps noReglement as given.
	 */
	public static void passerEcritures(List<CObject> factures,boolean isDirect,CEnumValue modeReglement,CObject journal,Date date,String noReglement,CObject beneficiaire,boolean regrouper)
		{
		if (beneficiaire==null&&factures.size()>1)
			{
			List<Factures> dispatch=dispatchFactures(factures,regrouper);
			// The split path needs a numeric noReglement; parseInt throws on anything else.
			int numero=Integer.parseInt(noReglement);
			for (Factures f:dispatch)
				{
				passerEcriture(f.factures,isDirect,modeReglement,journal,date,String.valueOf(numero),f.fournisseur);	
				numero++;
				}
			}
		else
			{
			passerEcriture(factures,isDirect,modeReglement,journal,date,noReglement,beneficiaire);		
			}
		}
	
	/**
	 * With regrouper false each invoice is its own group; otherwise invoices are grouped by
	 * supplier in order of first appearance.
	 */
	private static List<Factures> dispatchFactures(List<CObject> factures,boolean regrouper)
		{
		List<Factures> dispatch=new ArrayList<Factures>();
		for (CObject facture:factures)
			{
			CObject fournisseur=facture.getCObject("fournisseurId");
			Factures nf=new Factures(fournisseur,facture);
			if (!regrouper)
				{
				dispatch.add(nf);
				continue;
				}
			// contains and indexOf rely on Factures.equals, which compares suppliers, so this
			// finds the existing group for the same supplier.
			if (dispatch.contains(nf))
				{
				int index=dispatch.indexOf(nf);
				dispatch.get(index).factures.add(facture);
				}
			else
				{
				dispatch.add(nf);
				}
			}
		return dispatch;
		}
	
	/**
	 * A supplier with the invoices paid together; equality and hash depend only on the supplier.
	 */
	private static class Factures
		{
		CObject fournisseur;
		List<CObject> factures;
		
		public Factures(CObject fournisseur,CObject facture)
			{
			this.fournisseur=fournisseur;
			factures=new ArrayList<CObject>();
			factures.add(facture);
			}
		
		@Override
		public boolean equals(Object object)
			{
			return fournisseur.equals(((Factures)object).fournisseur);
			}
		
		@Override
		public int hashCode()
			{
			return fournisseur.hashCode();
			}
		}
	
	/**
	 * Expects at least one invoice and a journal carrying a compteBanque; everything is queued in
	 * t and run at the end.
	 */
	private static void passerEcriture(List<CObject> factures,boolean isDirect,CEnumValue modeReglement,CObject journal,Date date,String noReglement,CObject beneficiaire)
		{
		String libelle=modeReglement.getName()+" "+factures.get(0).getName();
		for (int i=1;i<factures.size();i++)
			{
			libelle+=", "+factures.get(i).getName();
			}
		CObject compteBanque=journal.getCObject("compteBanque");
		
		// creer l'ecriture de reglement unique
		CTransaction t=new CTransaction();
		CObject ecriture=new CObject(CClass.get("Ecriture"));
		t.addCreate(ecriture);
		ecriture.setValue("journalId",journal);
		ecriture.setValue("date",date);
		ecriture.setValue("piece",noReglement);
		ecriture.setValue("libelle",libelle);

		((CSimpleObjectSet)ecriture.getCurrentValue("lignes")).removeAll();
		
		// The TTC total is summed unrounded and rounded once when it is set on the bank line.
		double montantTotal=0;
		for (CObject facture:factures)
			{
			montantTotal+=facture.getDouble("totalTTC");
			}
		
		// pour l'ecriture unique, on stocke 
		// dans le libelle le mode de reglement et le nom du beneficiaire
		String libelleb=modeReglement.getName()+" "+beneficiaire.getName();
		
		ecriture.setValue("libelle", libelleb);
		
		CObject ligneBanque=new CObject(CClass.get("LigneEcriture"));
		ligneBanque.setValue("compteId",compteBanque);
		ligneBanque.setValue("montant",Double.valueOf(Utilities.round(montantTotal)));
		ligneBanque.setValue("sens",M.ENUM_CREDIT);
		ligneBanque.setValue("libelle",libelleb);
		((CSimpleObjectSet)ecriture.getCurrentValue("lignes")).addObject(ligneBanque);
		
		if (isDirect)
			{
			for (int i=0;i<factures.size();i++)
				{
				CObject facture=factures.get(i);
				// Example: elements (prix 100, tva 20, accounts A and T) and (prix 50, tva 0,
				// account B) give bank 170, A 100, T 20, B 50; the debits 100, 20 and 50 balance
				// the 170 credit.
				LinkedHashMap<CObject,Double> valeurs=FactureFournisseurModel.creerValeurs(facture,compteBanque);
				for (CObject compte:valeurs.keySet())
					{
					// The bank key only holds the accumulated total, already booked on
					// ligneBanque.
					if (compte==compteBanque)continue;
					CObject ligne=new CObject(CClass.get("LigneEcriture"));
					ligne.setValue("compteId",compte);
					ligne.setValue("montant",valeurs.get(compte));
					ligne.setValue("sens",compte==compteBanque?M.ENUM_CREDIT:M.ENUM_DEBIT);
					String lligne=facture.getFormattedValue("intitule");
					String ref=facture.getString("reference");
					// Line label is the invoice title, followed by " (reference)" when a reference
					// exists.
					if (ref!=null)lligne+=" ("+ref+")";
					ligne.setValue("libelle",lligne);
					((CSimpleObjectSet)ecriture.getCurrentValue("lignes")).addObject(ligne);
					}
				}
			}
		else
			{
			for (CObject facture:factures)
				{
				// Non-direct mode debits the supplier account for each invoice's TTC amount
				// against its earlier purchase entry.
				CObject ecritureAchat=facture.getCObject("ecritureAchatId");
				CObject fournisseur=facture.getCObject("fournisseurId");
				CObject compteFournisseur=fournisseur.getCObject("compteId");
				
				CObject ligne=new CObject(CClass.get("LigneEcriture"));
				ligne.setValue("compteId", compteFournisseur);
				ligne.setValue("montant", Double.valueOf(facture.getDouble("totalTTC")));
				ligne.setValue("sens", M.ENUM_DEBIT);
				ligne.setValue("libelle", libelleb);
				ligne.setValue("pointage", M.ENUM_POINTEE);
				((CSimpleObjectSet)ecriture.getCurrentValue("lignes")).addObject(ligne);
				
				CObjectSet lignesAchat=ecritureAchat.getCObjectSet("lignes");
				for (CObject lachat:lignesAchat)
					{
					// Only purchase lines on the same supplier account object are marked pointée
					// and queued for update.
					if (lachat.getCObject("compteId")==compteFournisseur)
						{
						lachat.setValue("pointage", M.ENUM_POINTEE);
						t.addUpdate(lachat);
						}
					}
				}
			}
		
		// For cheque and lettre-cheque payments, the payment number is stored as the bank's
		// numeroCheque when a bank is found.
		if (modeReglement.equals(M.ENUM_CHEQUE)||modeReglement.equals(M.ENUM_LETTRECHEQUE))
			{
			CObject banque=ComptaUtils.getBanque(journal);
			if (banque!=null)
				{
				banque.setValue("numeroCheque", noReglement);
				t.addUpdate(banque);
				}
			}
		for (CObject facture:factures)
			{
			// mettre a jour les factures
			facture.setValue("etat", M.ENUM_REGLEE);
			facture.setValue("dateReglement", date);
			facture.setValue("modeReglement", modeReglement);
			facture.setValue("numeroReglement", noReglement);
			facture.setValue("ecritureReglementId", ecriture);
			facture.setValue("beneficiaire", beneficiaire);
			t.addUpdate(facture);
			}
		CSession.getInstance().runTransaction(t);
		}
	
	// creer la bonne valeur pour chaque ecriture
	// compte => montant
	public static LinkedHashMap<CObject,Double> creerValeurs(CObject facture,CObject compte)
		{
		// The given account is inserted first with 0, and LinkedHashMap keeps first-seen order,
		// which fixes the order of the generated lines.
		LinkedHashMap<CObject,Double> valeurs=new LinkedHashMap<CObject,Double>();
		valeurs.put(compte,0.0);
		updateValeurs(facture, compte, valeurs);
		return valeurs;
		}
	
	/**
	 * For each element, adds HT plus VAT to compte, HT to the charge account and VAT to the VAT
	 * account; a VAT account is added only for a nonzero VAT.
	 */
	public static void updateValeurs(CObject facture,CObject compte,LinkedHashMap<CObject,Double> valeurs)
		{
		CObjectSet produits=facture.getCObjectSet("elements");
		for (CObject produit:produits)
			{
			// total ht et tva
			double ht=produit.getDouble("prix");
			double tva=produit.getDoubleNotNull("tva");

			// compte de charge
			CObject cpteCharge=produit.getCObject("compteId");
			CObject cpteTva=produit.getCObject("compteTvaId");


			if (!valeurs.containsKey(cpteCharge))
				{
				valeurs.put(cpteCharge,0.0);
				}
			if (tva!=0&&!valeurs.containsKey(cpteTva)) // le compte de tva n'est pris en compte que si la tva est non nulle
				{
				valeurs.put(cpteTva,0.0);
				}
			// Each sum is rounded as it grows: adding prix 10.005 and tva 2.001 to 0 stores
			// Utilities.round(12.006).
			valeurs.put(compte,Utilities.round(valeurs.get(compte)+ht+tva));
			valeurs.put(cpteCharge,Utilities.round(valeurs.get(cpteCharge)+ht));
			if (tva!=0)valeurs.put(cpteTva,Utilities.round(valeurs.get(cpteTva)+tva));
			}

		}
	}

/*
 * Collects supplier invoices flagged as fees whose payment date falls inside a fiscal year, groups
 * them by beneficiary, and can drop beneficiaries whose total does not exceed a threshold. The
 * constructor does all the querying, grouping and exclusion, so the accessors only read the
 * resulting map. Each RecapFournisseur holds one beneficiary's invoices and renders them as a
 * table ending in a bold total row.
 */
package com.dormetor.compta.etat.generale.model;

import com.dormetor.compta.M;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.CUtilities;
import com.dormetor.kit.model.field.CEnumValue;
import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.kit.model.filter.CFilterCondition;
import com.dormetor.kit.template.element.table.CBasicTableSource;
import com.dormetor.util.Utilities;
import com.dormetor.util.progress.ProgressHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class DeclarationHonorairesModel
{
	private CObject exercice;
	private boolean detail;
	/**
	 * LinkedHashMap keeps beneficiaries in the order their first invoice comes back from the
	 * query, and getFournisseurs returns them in that order.
	 */
	private LinkedHashMap<CObject, RecapFournisseur> recaps;

	public DeclarationHonorairesModel(CObject exercice, CEnumValue detail, Integer seuilExclusion, ProgressHandler progress)
	{
		this.exercice = exercice;
		this.detail = detail.equals(M.ENUM_OUI);
		
		this.recaps = new LinkedHashMap<CObject, RecapFournisseur>();
		
		List<CObject> factures = getFactures();
		
		for (CObject facture : factures)
		{
			CObject fournisseur = facture.getCObject("beneficiaire");
			if (!this.recaps.containsKey(fournisseur))
			{
				this.recaps.put(fournisseur, new RecapFournisseur(fournisseur));
			}
			this.recaps.get(fournisseur).addFacture(facture);
		}
		
		if (seuilExclusion != null)
		{
			// The keys are copied into a new list first, because removing entries while iterating
			// the map's own key set would throw ConcurrentModificationException.
			List<CObject> fournisseurs = getFournisseurs();
			for (CObject fournisseur : fournisseurs)
			{
				// The test is inclusive. With a threshold of 1000, a beneficiary totalling exactly
				// 1000 is removed and one totalling 1000.01 is kept.
				if (this.recaps.get(fournisseur).getTotal() <= seuilExclusion)
				{
					this.recaps.remove(fournisseur);
				}
			}
		}
	}
	
	private List<CObject> getFactures()
	{
		CClass fclass = CClass.get("FactureFournisseur");
		
		CFilter f = new CFilter();
		f.add(fclass.getField("honoraires"), M.ENUM_OUI);
		// The payment date is bounded by the fiscal year's dateDebut and dateFin.
		f.add(fclass.getField("dateReglement"), CFilterCondition.COMPRISE_IN, this.exercice.getDate("dateDebut"), this.exercice.getDate("dateFin"));
		
		CObjectSet factures = CSession.getInstance().query(fclass, f);
		factures.dispose();
		
		System.out.println(factures.size() + " factures");
		
		return factures.toList();
	}
	
	public List<CObject> getFournisseurs()
	{
		return new ArrayList<CObject>(this.recaps.keySet());
	}
	
	public class RecapFournisseur
	{
		private CObject fournisseur;
		private List<CObject> factures;
	
		private RecapFournisseur(CObject fournisseur)
		{
			this.fournisseur = fournisseur;
			this.factures = new ArrayList<CObject>();
		}
		
		private void addFacture(CObject facture)
		{
			this.factures.add(facture);
		}
		
		public double getTotal()
		{
			// The sum of totalTTC is recomputed on every call, so the threshold check, the table's
			// total row and getTotalHonoraires each sum the invoices again.
			return CUtilities.sum(this.factures, "totalTTC");
		}
		
		public Object getTableSource()
		{
			CBasicTableSource src = new CBasicTableSource();
			
			for (CObject facture : this.factures)
			{
				src.addRow(facture.getFormattedValue("intitule"), facture.getFormattedValue("dateReglement"), facture.getFormattedValue("totalTTC"));
			}
			src.addBoldRow("Total", "", Utilities.format2(getTotal()));
			
			return src;
		}
	}
	
	/**
	 * Pass a beneficiary returned by getFournisseurs, because excluded or unknown beneficiaries
	 * have no entry in the map.
	 */
	public Object getFacturesTableSource(CObject fournisseur)
	{
		return this.recaps.get(fournisseur).getTableSource();
	}

	public RecapFournisseur getRecap(CObject fournisseur)
	{
		return this.recaps.get(fournisseur);
	}
	
	/**
	 * Only beneficiaries left after the threshold exclusion are summed.
	 */
	public double getTotalHonoraires()
	{
		double total = 0;
		for (RecapFournisseur recap : this.recaps.values())
		{
			total += recap.getTotal();
		}
		return total;
	}
}

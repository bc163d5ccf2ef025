/*
 * Static helpers shared by the analytical reports: they build the sub-title that states the chosen
 * account ranges, cut ordered lists of analytical and general accounts down to an inclusive range,
 * and query EcritureAnalytique entries filtered by type, dates and accounts. The range methods
 * find each bound by its position in a sorted list. The second entry query sorts its result with
 * the same account sorters.
 */
package com.dormetor.compta.etat.analytique;

import com.dormetor.compta.M;
import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.compta.misc.ComptesAnalytiquesSorter;
import com.dormetor.compta.misc.ComptesSorter;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.kit.model.filter.CFilterCondition;

import java.util.Date;
import java.util.List;

public class AnalytiqueUtils
{
	/**
	 * Each range yields a phrase from whichever bounds are set: both give "du … au …", the start
	 * alone gives "depuis", the end alone gives "jusqu'au". For analytical bounds 100 and 200 and
	 * a general start 601 alone, the result is "Comptes analytiques du 100 au 200<br/>Comptes
	 * généraux depuis 601". With all four null the result is null.
	 */
	public static String buildTitle(CObject compteAnalytiqueDebut, CObject compteAnalytiqueFin, CObject compteDebut, CObject compteFin) {
		String ana = "";
		if ( compteAnalytiqueDebut != null && compteAnalytiqueFin != null)
			ana = "Comptes analytiques du "+compteAnalytiqueDebut.getString("numero")+" au "+compteAnalytiqueFin.getString("numero");			
		else if ( compteAnalytiqueDebut != null )
			ana = "Comptes analytiques depuis "+compteAnalytiqueDebut.getString("numero");
		else if ( compteAnalytiqueFin != null )
			ana = "Comptes analytiques jusqu'au "+compteAnalytiqueFin.getString("numero");
		// An empty phrase becomes null so the joining step below can tell a missing range from a
		// present one.
		ana = ana.length() == 0 ? null : ana;
		
		String gene = "";
		if ( compteDebut != null && compteFin != null)
			gene += "Comptes généraux du "+compteDebut.getString("numero")+" au "+compteFin.getString("numero");			
		else if ( compteDebut != null )
			gene += "Comptes généraux depuis "+compteDebut.getString("numero");
		else if ( compteFin != null )
			gene += "Comptes généraux jusqu'au "+compteFin.getString("numero");
		gene = gene.length() == 0 ? null : gene;

		String titre2 = null;
		// When both phrases exist they are joined with an HTML line break; a single phrase is
		// returned on its own.
		if ( ana != null && gene != null ) titre2 = ana+"<br/>"+gene;
		else if ( ana != null ) titre2 = ana;
		else if ( gene != null ) titre2 = gene;
		
		return titre2;		
	}
	
	/**
	 * Retourne les ecritures pour le compte analytique passe entre 2 dates données
	 * 
	 * @param compteAnalytique
	 * @param debut
	 * @param fin
	 * @param comptes filtre sur les comptes (si pas nul)
	 * @return
	 */
	public static List<CObject> getEcritures(CObject compteAnalytique, Date debut, Date fin, List<CObject> comptes, boolean isBudget)
	{
		CClass eaclass = CClass.get("EcritureAnalytique");
		CFilter f = new CFilter();
		// The type condition always applies: budget entries when isBudget is true, actual entries
		// otherwise.
		f.add(eaclass.getField("type"),isBudget ? M.ENUM_BUDGET : M.ENUM_REEL); 
		// Each date bound is optional and inclusive; a null bound leaves that side of the period
		// open.
		if ( debut != null )
			f.add(eaclass.getField("dateEcriture"), CFilterCondition.AFTER_OR_EQUAL, debut);
		if ( fin != null )
			f.add(eaclass.getField("dateEcriture"), CFilterCondition.BEFORE_OR_EQUAL, fin);
		f.add(eaclass.getField("compteAnalytiqueId"), compteAnalytique);
		// A null list means no filter on general accounts. Otherwise an entry must match one of
		// the listed accounts, expressed as a nested OR filter inside the main filter.
		if ( comptes != null )
		{
			CFilter of = new CFilter( CFilter.CFilterType.OR_FILTER );
			f.add(of);
			for (CObject compte : comptes)
				of.add(eaclass.getField("compteId"), compte);
		}

		CObjectSet ecritures = CSession.getInstance().query(eaclass, f);
		// Sorting on compteId places the entries of the same general account next to each other.
		ecritures.sort(eaclass.getField("compteId"));
		return ecritures.toList();				
	}
	

	/**
	 * Retourne tous les comptes analytiques compris entre start et end inclus.
	 * Si start ou end sont nulls, ils ne sont pas pris en compte.
	 */
	public static List<CObject> getComptesAnalytiques(CObject compteDebut, CObject compteFin)
	{
		CObjectSet set = CSession.getInstance().query("CompteAnalytique");
		set.dispose();
		// The sort must come before the range is cut, because the bounds select accounts by their
		// position in this order.
		set.sort(new ComptesAnalytiquesSorter());
		List<CObject> comptes = set.toList();
		// Each given bound must be in the list and the start must not come after the end;
		// otherwise indexOf gives -1 or the indices cross, and subList throws.
		int fromIndex = compteDebut == null ? 0 : comptes.indexOf(compteDebut);
		// Adding 1 makes the end bound inclusive: with the bounds at positions 2 and 5, positions
		// 2 to 5 are returned.
		int toIndex = compteFin == null ? comptes.size() : comptes.indexOf(compteFin)+1;
		return comptes.subList(fromIndex, toIndex);
	}
	
	/**
	 * Retourne tous les comptes généraux compris entre start et end inclus.
	 * Si start ou end sont nulls, ils ne sont pas pris en compte.
	 * Retourne que les comptes élémentaires
	 */	
	public static List<CObject> getComptes(CObject compteDebut, CObject compteFin)
	{
		// Uses the same inclusive positional range as getComptesAnalytiques, taken from the chart
		// of accounts in the order it is returned.
		List<CObject> comptes = ComptaUtils.getPlanComptable();
		int fromIndex = compteDebut == null ? 0 : comptes.indexOf(compteDebut);
		int toIndex = compteFin == null ? comptes.size() : comptes.indexOf(compteFin)+1;
		List<CObject> list = comptes.subList(fromIndex, toIndex);
		// Walking backwards means each removal leaves the indices of the elements not yet visited
		// unchanged; only elementary accounts remain.
		for ( int i = list.size() - 1; i >= 0; i-- )
			if ( !ComptaUtils.isCompteElementaire(list.get(i)) ) 
				list.remove(i);
		return list;
	}	
	
	/**
	 * Retourne toutes les écritures correspondants au filtre sur les comptes analytiques et généraux passés en paramètre.
	 */
	public static CObjectSet getEcritures(List<CObject> comptesAnalytiques, List<CObject> comptes, boolean sortGeneral)
	{
		CClass eclass = CClass.get("EcritureAnalytique");
		CFilter f = new CFilter();
		// Entries lacking either account are excluded, since both sorters below read both
		// references.
		f.add(eclass.getField("compteId"), CFilterCondition.DIFFERENT, (Object) null);
		f.add(eclass.getField("compteAnalytiqueId"), CFilterCondition.DIFFERENT, (Object) null);
		
		// An entry must match one of the analytical accounts and one of the general accounts; each
		// list becomes its own OR group.
		CFilter af = new CFilter( CFilter.CFilterType.OR_FILTER ); 
		for (CObject c : comptesAnalytiques)
			af.add(eclass.getField("compteAnalytiqueId"), c);
		f.add(af);
			
		CFilter gf = new CFilter( CFilter.CFilterType.OR_FILTER ); 
		for (CObject c : comptes)
			gf.add(eclass.getField("compteId"), c);
		f.add(gf);
			
		CObjectSet ecritures = CSession.getInstance().query(eclass, f);
		ecritures.dispose();		
		
		// The base sorters compare accounts, so these subclasses apply them to the account each
		// entry references.
		ComptesSorter cgs = new ComptesSorter(){
			public int compare(CObject o1, CObject o2) {
				return super.compare(o1.getCObject("compteId"),o2.getCObject("compteId"));
			}			
		};
		
		ComptesAnalytiquesSorter cas = new ComptesAnalytiquesSorter(){
			public int compare(CObject o1, CObject o2) {
				return super.compare(o1.getCObject("compteAnalytiqueId"),o2.getCObject("compteAnalytiqueId"));
			}			
		};

		// sortGeneral decides which comparator is passed first: general then analytical, or
		// analytical then general.
		if ( sortGeneral )
			ecritures.sort( cgs, cas);
		else ecritures.sort( cas, cgs);
		
		return ecritures;		
	}
}

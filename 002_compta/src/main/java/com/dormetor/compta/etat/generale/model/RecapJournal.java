/*
 * Builds a journal's table rows from the ecritures dated between debut and fin, in one of three
 * layouts chosen by typeEdition. The detailed layout lists every ligne under its ecriture. The
 * centralising layout sums lignes per account. Any other value sums them per date and account and
 * adds a daily total row. Every layout collects all lignes into one list, which feeds the closing
 * totals row, getTotal and the row shading in isOdd.
 */
package com.dormetor.compta.etat.generale.model;

import com.dormetor.compta.M;
import com.dormetor.compta.misc.ComptesSorter;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class RecapJournal extends CBasicTableSource {
	
	private CObject journal ;
	private CObjectSet ecritures ;
	/**
	 * Filled in ecriture order by each layout; in the detailed layout its index matches the table
	 * row index, which isOdd depends on.
	 */
	private List<CObject> lignes ;
	/**
	 * Created only in the centralising layout; dispatch uses it whenever parDate is null.
	 */
	private HashMap<CObject, DebitCredit> parCompte ;
	/**
	 * Created only in the per-date layout; dispatch relies on its non-null value to pick this
	 * layout.
	 */
	private HashMap<Date, HashMap<CObject, DebitCredit>> parDate ;
	
	public RecapJournal(CObject journal, Date debut, Date fin, CEnumValue typeEdition) {
		super() ;

		this.journal = journal ;
		
		lignes = new ArrayList<CObject>() ; //initializes

		CClass eclass = CClass.get("Ecriture") ;
		CFilter filter = new CFilter() ;
		// Both date bounds are inclusive, so ecritures dated exactly debut or fin are kept.
		filter.add(eclass.getField("journalId"), journal) ;
		filter.add(eclass.getField("date"), CFilterCondition.AFTER_OR_EQUAL, debut) ;
		filter.add(eclass.getField("date"), CFilterCondition.BEFORE_OR_EQUAL, fin) ;
		
		ecritures = CSession.getInstance().query(eclass, filter) ;
		ecritures.dispose() ;
		// Sorting by date fixes the row order and the index used for shading in isOdd.
		ecritures.sort(eclass.getField("date")) ;
		
		if (typeEdition.getId().equals(M.JournalDesEcritures.ENUM_DETAILLEE.getId())) {
			for(CObject ecriture : ecritures) {
				addEcriture(ecriture) ;
			}
			
			// The totals sum every collected ligne, so they equal the sum of the rows above; the
			// label sits in the fifth of seven columns to line up with the account title.
			addRow(new Object[] {"", "", "", "", "<b>Totaux "+journal.getName()+"</b>", Utilities.bold(Utilities.format2(CUtilities.sum(lignes, "debit"))),  Utilities.bold(Utilities.format2(CUtilities.sum(lignes, "credit")))}) ;
		} else if (typeEdition.getId().equals(M.JournalDesEcritures.ENUM_CENTRALISATEUR.getId())) {
			parCompte = new HashMap<CObject, DebitCredit>() ;
			
			for(CObject ecriture : ecritures) {
				List<CObject> lignesEcriture = ecriture.getCObjectSet("lignes").toList() ;
				lignes.addAll(lignesEcriture) ;

				for(CObject ligne : lignesEcriture) {
					dispatch(ligne) ;
				}
			}	

			// Accounts are ordered with ComptesSorter so the output does not depend on HashMap
			// iteration order.
			List<CObject> comptes = new ArrayList<CObject>(parCompte.keySet()) ;
			Collections.sort(comptes, new ComptesSorter()) ;
			for(CObject compte : comptes) {
				DebitCredit dc = parCompte.get(compte) ;
				addRow(new Object[] {compte.getString("numero"), compte.getString("intitule"), (dc.debit == 0.0 ? "" : Utilities.format2(dc.debit)), (dc.credit == 0.0 ? "" : Utilities.format2(dc.credit))}) ;
			}

			addRow(new Object[] {"", "<b>Totaux "+journal.getName()+"</b>", Utilities.bold(Utilities.format2(CUtilities.sum(lignes, "debit"))),  Utilities.bold(Utilities.format2(CUtilities.sum(lignes, "credit")))}) ;
		} else {
			parDate = new HashMap<Date, HashMap<CObject, DebitCredit>>() ;
			
			for(CObject ecriture : ecritures) {
				List<CObject> lignesEcriture = ecriture.getCObjectSet("lignes").toList() ;
				lignes.addAll(lignesEcriture) ;

				for(CObject ligne : lignesEcriture) {
					dispatch(ligne) ;
				}
			}	

			List<Date> dates = new ArrayList<Date>(parDate.keySet()) ;
			// Dates are sorted chronologically; the grouping key is each ligne's lienDate, not the
			// ecriture date.
			Collections.sort(dates) ;
			for(int i=0 ; i<dates.size() ; i++) {
				Date date = dates.get(i) ;
				
				//initialise le DebitCredit du total journalier
				DebitCredit totalJour = new DebitCredit() ;
				
				HashMap<CObject, DebitCredit> pc = parDate.get(date) ;
				List<CObject> comptes = new ArrayList<CObject>(pc.keySet()) ;
				
				Collections.sort(comptes, new ComptesSorter()) ;
				for(int c=0 ; c<comptes.size() ; c++) {
					CObject compte = comptes.get(c) ;
					DebitCredit dc = pc.get(compte) ;
					// The date is printed in bold only on the first account row of each day; zero
					// amounts show as blank cells.
					addRow(new Object[] {(c == 0 ? Utilities.bold(Utilities.format(date)) : ""), compte.getString("numero"), compte.getString("intitule"), (dc.debit == 0.0 ? "" : Utilities.format2(dc.debit)), (dc.credit == 0.0 ? "" : Utilities.format2(dc.credit))}) ;
					totalJour.add(dc) ;
				}
				//ligne du total journee
				addRow(new Object[] {"", "", "<b>Total journée</b>", Utilities.bold((totalJour.debit == 0.0 ? "" : Utilities.format2(totalJour.debit))), Utilities.bold((totalJour.credit == 0.0 ? "" : Utilities.format2(totalJour.credit)))}) ;
			}
			addRow(new Object[] {"", "", "<b>Totaux "+journal.getName()+"</b>", Utilities.bold(Utilities.format2(CUtilities.sum(lignes, "debit"))),  Utilities.bold(Utilities.format2(CUtilities.sum(lignes, "credit")))}) ;
		}
	}
	
	/**
	 * Adds one ligne's amounts to the bucket for its account, or for its lienDate and account. For
	 * example, two lignes on one account and day with debits of 100 and 50 yield one bucket of
	 * 150.
	 */
	private void dispatch(CObject ligne) {
		Date date = ligne.getDate("lienDate") ;
		CObject compte = ligne.getCObject("compteId") ;
		double debit= ligne.getDoubleNotNull("debit") ;
		double credit= ligne.getDoubleNotNull("credit") ;
		
		if (parDate != null) {
			if (!parDate.containsKey(date)) parDate.put(date, new HashMap<CObject, DebitCredit>()) ;
			if (!parDate.get(date).containsKey(compte)) parDate.get(date).put(compte, new DebitCredit()) ;
			parDate.get(date).get(compte).add(new DebitCredit(debit, credit)) ;
		} else {
			if (!parCompte.containsKey(compte)) parCompte.put(compte, new DebitCredit()) ;
			parCompte.get(compte).add(new DebitCredit(debit, credit)) ;
		}	
	}
	
	/**
	 * Date and piece appear only on the first ligne of each ecriture, so its lignes read as one
	 * block.
	 */
	private void addEcriture(CObject ecriture) {
		List<CObject> lignesEcriture = ecriture.getCObjectSet("lignes").toList() ;
		lignes.addAll(lignesEcriture) ;

		for(int i=0 ; i<lignesEcriture.size() ; i++) {
			CObject ligne = lignesEcriture.get(i) ;
			
			addRow(new Object[] {
					(i == 0 ? ecriture.getFormattedValue("date") : ""),
					(i == 0 ? ecriture.getFormattedValue("piece") : ""),
					ligne.getFormattedValue("libelle"),
					ligne.getCObject("compteId").getFormattedValue("numero"),
					ligne.getCObject("compteId").getFormattedValue("intitule"),
					ligne.getFormattedValue("debit"),
					ligne.getFormattedValue("credit")} ) ;
		}
	}

	/**
	 * The last row (totals) and any row past the lignes list return true. Other rows take the
	 * parity of their ecriture's position in ecritures, so shading alternates by ecriture; for
	 * example, rows of the first ecriture (index 0) return true.
	 */
	public boolean isOdd(int row) {
		if (row == getRowCount()-1) return(true) ;
		
		if (row >= lignes.size()) return(true) ;
			
		CObject ligne = lignes.get(row) ;
		CObject ecriture = ligne.getCObject("ecriture") ;
		int indexEcriture = ecritures.indexOf(ecriture) ;

		if (indexEcriture %2 == 0) return(true) ;
		return(false) ;
	}

	/**
	 * Sums only the credit of lignes whose ecriture date falls between debut and fin inclusive,
	 * reusing the ecritures already loaded.
	 */
	public double getTotal(Date debut, Date fin) {
		double total = 0.0 ;

		for(CObject ecriture : ecritures) {
			Date date = ecriture.getDate("date") ;
						
			if (CUtilities.afterOrEquals(date, debut) &&
				CUtilities.beforeOrEquals(date, fin)) {
				total += ecriture.getCObjectSet("lignes").sum("credit") ;
			}
		}
		return(total) ;
	}

	public CObjectSet getEcritures() {
		return(ecritures) ;
	}

	/**
	 * Totals both sides over all collected lignes, whatever the layout.
	 */
	public DebitCredit getTotal() {
		DebitCredit dc = new DebitCredit() ;
		
		dc.debit = CUtilities.sum(lignes, "debit") ;
		dc.credit = CUtilities.sum(lignes, "credit") ;
	
		return(dc) ;
	}
}

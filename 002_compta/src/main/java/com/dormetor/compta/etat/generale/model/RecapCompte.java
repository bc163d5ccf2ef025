/*
 * Builds an account's debit and credit totals for a period and renders them as table rows. The
 * constructor finds the exercice that contains debut. When compute is true it then loads the
 * carried-over balance, sums the lignes from the exercice start to the day before debut, and sums
 * the lignes of the period itself. These three DebitCredit buckets feed getDebitCreditFinPeriode,
 * getSolde and both table builders. add and addRecap fold another recap's buckets into this one to
 * build totals across accounts.
 */
package com.dormetor.compta.etat.generale.model;

import com.dormetor.compta.M;
import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.field.CEnumValue;
import com.dormetor.kit.template.element.table.CBasicTableProvider;
import com.dormetor.kit.template.element.table.CBasicTableSource;
import com.dormetor.kit.template.element.table.CTableProvider;
import com.dormetor.kit.template.style.CAlign;
import com.dormetor.util.Utilities;

import java.util.Date;

public class RecapCompte {
	
	private CObject compte ;
	private DebitCredit report ;
	private DebitCredit periodeAnterieure ; //écritures entre l'ouverture de l'exercice et la date de debut
	private DebitCredit periode ;
	private Date debut ;
	private Date fin ;
	private CObject exercice ;
	/**
	 * Start date of the exercice. When it falls on the same day as debut there are no earlier
	 * lignes, so periodeAnterieure stays zero and the intermediate rows are skipped.
	 */
	Date debutExercice ;
	/**
	 * Stays null when compute is false; getTableSource then lists no lignes and counts zero
	 * écritures.
	 */
	private CObjectSet lignes ;
	
	/**
	 * Shared across calls: getTableSource appends to it each time, so rows from earlier calls
	 * remain.
	 */
	CBasicTableSource src ;
	
	public RecapCompte(CObject compte, Date debut, Date fin) {
		this(compte, debut, fin, null, true) ;
	}
	
	public RecapCompte(CObject compte, Date debut, Date fin, CEnumValue pointage, boolean compute) {
		this(compte, debut, fin, pointage, null, null, compute) ;
	}
	
	/**
	 * Creates an empty recap with no account and no computation, used as a target for add or
	 * addRecap; the exercice must still resolve from debut or the constructor throws.
	 */
	public RecapCompte(Date debut, Date fin) {
		this(null, debut, fin, null, null, null, false) ;
	}
	
	/**
	 * Caller-supplied lignesAnte and lignes are summed as they are, so they must already match the
	 * account, the dates and the pointage filter; only sets created here are disposed.
	 */
	public RecapCompte(CObject compte, Date debut, Date fin, CEnumValue pointage, CObjectSet lignesAnte, CObjectSet lignes, boolean compute) {
		this.compte = compte ;
		this.debut = debut ;
		this.fin = fin ;
		report = new DebitCredit() ;
		periodeAnterieure = new DebitCredit() ;
		periode = new DebitCredit() ;
		src = new CBasicTableSource() ;
		
		exercice = ComptaUtils.getExercice(debut) ;
		if (exercice == null) throw new NullPointerException("Impossible de déterminer l'exercice de "+debut) ;
		debutExercice = exercice.getDate("dateDebut") ;
		
		// With compute false the three buckets stay as freshly created zero DebitCredit objects
		// and lignes stays null.
		if (!compute) return ; //on se contente de ne pas remplir les champs qui se remplissent dans le calcul
				
		//report de l'exercice précédent
		report = ComptaUtils.getReport(exercice, compte) ;
		
		//lignes de l'exercice antérieures à la période demandée
		if (!Utilities.isSameDay(debutExercice, debut)) {
			// The query range ends the day before debut, so these lignes never overlap the period
			// lignes summed below.
			if (lignesAnte == null) {
				Date ddebut = (Date)debut.clone() ;
				Utilities.addDay(ddebut, -1) ; //la date exclue
				
				lignesAnte = ComptaUtils.getLignesEcritures(compte, debutExercice, ddebut, pointage) ;
				lignesAnte.dispose() ; //on ne vide que si la liste vient d'etre cree. Sinon c'est la responsabilite de l'appelant
			}
			for(CObject ligne : lignesAnte) {
				periodeAnterieure.debit = periodeAnterieure.debit +ligne.getDoubleNotNull("debit") ;
				periodeAnterieure.credit = periodeAnterieure.credit +ligne.getDoubleNotNull("credit") ;
			}
		}

		//lignes demandees
		if (lignes == null) {
			this.lignes = ComptaUtils.getLignesEcritures(compte, debut, fin, pointage) ;
			this.lignes.dispose() ; //on ne vide que si la liste vient d'etre cree. Sinon c'est la responsabilite de l'appelant
		} else this.lignes = lignes ;
		
		// Example: lignes of 100/0 and 0/40 leave periode at debit 100 and credit 40.
		for(CObject ligne : this.lignes) {
			periode.debit = periode.debit +ligne.getDoubleNotNull("debit") ;
			periode.credit = periode.credit +ligne.getDoubleNotNull("credit") ;
		}
	}
	
	public DebitCredit getReport() {
		return(report) ;
	}

	public DebitCredit getDebitCreditPeriode() {
		return(periode) ;
	}

	/**
	 * Returns a new object, so changing it does not touch the stored buckets.
	 */
	public DebitCredit getDebitCreditFinPeriode() {
		DebitCredit dc = new DebitCredit() ;

		dc.add(report) ;
		dc.add(periodeAnterieure) ;
		dc.add(periode) ;
		return(dc) ;
	}

	/**
	 * Only the three buckets are merged; compte, the dates and the lignes of this recap are
	 * unchanged, so tables built afterwards show this recap's own lignes with the merged totals.
	 */
	public void addRecap(RecapCompte recap) {
		report.add(recap.report) ;
		periodeAnterieure.add(recap.periodeAnterieure) ;
		periode.add(recap.periode) ;
	}

	private void addRow(String label, double debit, double credit) {
		addRow(null, label, debit, credit) ;
	}

	/**
	 * A zero amount renders as an empty cell; the nine columns match the layout of the ligne rows
	 * built in getTableSource.
	 */
	private void addRow(String piece, String label, double debit, double credit) {
		src.addRow(new Object[] {
						"", //date
						"", //journal
						(piece != null ? Utilities.bold(piece) : ""), //piece
						Utilities.bold(label), //libelle
						(debit != 0.0 ? Utilities.bold(Utilities.format2(debit)) : ""), //debit
						(credit != 0.0 ? Utilities.bold(Utilities.format2(credit)) : ""), //credit
						"", //lien
						"", //lettrage
						""} ); //pointage
	}
	

	/**
	 * Example: report 1000/0, earlier lignes 200/300 and period 50/400 give 1250 minus 700, a
	 * solde of 550.
	 */
	public double getSolde() {
		return(getDebitCreditFinPeriode().debit- getDebitCreditFinPeriode().credit) ;
	}
	public boolean isEmpty() {
		if (report.isEmpty() && 
			periodeAnterieure.isEmpty() &&
			periode.isEmpty()) {
			return(true) ;
		} else return(false) ;
	}
	public CObject getCompte() {
		return(compte) ;
	}

	/**
	 * With sansSoldes true only the ligne rows and the period total row are added; otherwise
	 * opening, intermediate, cumul and solde rows surround them.
	 */
	public CBasicTableSource getTableSource(boolean sansSoldes) {
		if (!sansSoldes) {
			// The carried-over row appears only when report is not empty.
			if (!report.isEmpty()) addRow("Solde au "+exercice.getFormattedValue("dateDebut"), report.debit, report.credit) ;
			if (!Utilities.isSameDay(debutExercice, debut)) {
				addRow("Ecritures du "+exercice.getFormattedValue("dateDebut")+" au "+Utilities.format(Utilities.addDay(new Date(debut.getTime()), -1)), periodeAnterieure.debit, periodeAnterieure.credit) ;
				addRow("Solde au "+Utilities.format(Utilities.addDay(new Date(debut.getTime()), -1)), report.debit+periodeAnterieure.debit, report.credit+periodeAnterieure.credit) ;
			}
		}

		if (lignes != null) {
			for(CObject ligne : lignes) {
				CObject ecriture = ligne.getCObject("ecriture") ;
				CEnumValue p = ligne.getEnum("pointage") ;
				// Only the M.ENUM_POINTEE value marks the pointage column; a null or other value
				// leaves it blank.
				boolean pointee = p != null && p.equals(M.ENUM_POINTEE) ;

			    src.addRow(new Object[]{
			    	ecriture.getFormattedValue("date"),
			    	ecriture.getCObject("journalId").getFormattedValue("numero"),
			    	ecriture.getFormattedValue("piece"),
			    	ligne.getFormattedValue("libelle"),
			    	ligne.getFormattedValue("debit"),
			    	ligne.getFormattedValue("credit"),
			    	ligne.getFormattedValue("lienEcheance"),
			    	ligne.getFormattedValue("lettrage"),
			    	(pointee ? "X" : "")} ) ;
			}
		}
		int count = lignes != null ? lignes.size() : 0 ;
		// For instance, 3 lignes label the period row with 3 écritures.
		String strCount = (count == 0 ? "aucune écriture" : (lignes.size() == 1 ? "1 écriture" : count+" écritures")) ;
		addRow(strCount, "Ecritures du "+Utilities.format(debut)+" au "+Utilities.format(fin), periode.debit, periode.credit) ;
		
		if (!sansSoldes) {
			double debit = periode.debit +report.debit +periodeAnterieure.debit ;
			double credit = periode.credit +report.credit +periodeAnterieure.credit ;
			DebitCredit dc = new DebitCredit(debit, credit) ;
			addRow("Cumul au "+Utilities.format(fin), debit, credit) ;
			// A non-negative solde is shown on the debit side and a negative one is negated onto
			// the credit side, so only one side carries an amount; for example, a solde of minus
			// 120 shows 120 as credit.
			addRow("Solde au "+Utilities.format(fin), dc.getSolde() >= 0.0 ? dc.getSolde() : 0.0, (dc.getSolde() < 0.0) ? dc.getSolde()*-1 : 0.0) ;
		}

		return(src) ;
	}
	
	/**
	 * Builds a new three-column provider on each call instead of using src. Unlike getTableSource
	 * it always emits the period, cumul and solde rows and formats every amount, zeros included.
	 */
	public CTableProvider getSimpleTableSource() {
		CBasicTableProvider src = new CBasicTableProvider(new String[] {"Période", "Débit", "Crédit"}, new float[] {80f, 10f, 10f}, new CAlign[] {CAlign.LEFT, CAlign.RIGHT, CAlign.RIGHT}) ;
		if (!report.isEmpty()) src.addRow(new Object[] {"Solde au "+exercice.getFormattedValue("dateDebut"), Utilities.format2(report.debit), Utilities.format2(report.credit)}) ;
		if (!Utilities.isSameDay(debutExercice, debut)) {
			src.addRow(new Object[] {"Ecritures du "+exercice.getFormattedValue("dateDebut")+" au "+Utilities.format(Utilities.addDay(new Date(debut.getTime()), -1)), Utilities.format2(periodeAnterieure.debit), Utilities.format2(periodeAnterieure.credit)}) ;
			src.addRow(new Object[] {"Solde au "+Utilities.format(Utilities.addDay(new Date(debut.getTime()), -1)), Utilities.format2(report.debit+periodeAnterieure.debit), Utilities.format2(report.credit+periodeAnterieure.credit)}) ;
		}
		src.addRow(new Object[] {"Ecritures du "+Utilities.format(debut)+" au "+Utilities.format(fin), Utilities.format2(periode.debit), Utilities.format2(periode.credit)}) ;
		double debit = periode.debit +report.debit +periodeAnterieure.debit ;
		double credit = periode.credit +report.credit +periodeAnterieure.credit ;
		DebitCredit dc = new DebitCredit(debit, credit) ;
		src.addRow(new Object[] {"Cumul au "+Utilities.format(fin), Utilities.format2(debit), Utilities.format2(credit)}) ;
		src.addRow(new Object[] {"Solde au "+Utilities.format(fin), dc.getSoldeDebitAsString(), dc.getSoldeCreditAsString()}) ;
		
		return(src) ;
	}
	public Date getDateDebut() {
		return(debut) ;
	}
	public Date getDateFin() {
		return(fin) ;
	}
	/**
	 * Performs the same merge as addRecap.
	 */
	public void add(RecapCompte recap) {
		report.add(recap.report) ;
		periodeAnterieure.add(recap.periodeAnterieure) ;
		periode.add(recap.periode) ;
	}
}

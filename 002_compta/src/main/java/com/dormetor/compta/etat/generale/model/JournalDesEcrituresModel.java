/*
 * Builds one RecapJournal per journal for a period and edition type, then drops journals that have
 * no entries, keeping the recap map and the list in step. The caller's list is modified in place,
 * and getJournaux returns that same list. getTotalTableSource adds a row per remaining journal and
 * a bold grand total row.
 */
package com.dormetor.compta.etat.generale.model;

import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.field.CEnumValue;
import com.dormetor.kit.template.element.table.CBasicTableSource;
import com.dormetor.kit.template.element.table.CTableSource;
import com.dormetor.util.Utilities;
import com.dormetor.util.progress.ProgressHandler;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class JournalDesEcrituresModel
{
	private List<CObject> journaux;
	private HashMap<CObject, RecapJournal> recaps;

	public JournalDesEcrituresModel(List<CObject> journaux, Date debut, Date fin, CEnumValue typeEdition, ProgressHandler progress)
	{
		this.journaux = journaux;
		
		progress.setMax(this.journaux.size());
		
		this.recaps = new HashMap<CObject, RecapJournal>();
		for (int i = 0; i < journaux.size(); i++)
		{
			CObject journal = journaux.get(i);
			this.recaps.put(journal, new RecapJournal(journal, debut, fin, typeEdition));
			progress.setProgress(i);
			if (progress.isCancelled())
			{
				// On cancellation the constructor stops here, before empty journals are removed.
				return;
			}
		}
		
		progress.setMax(-1);
		
		// The loop runs backwards so that removing index i keeps the remaining indices valid.
		for (int i = this.journaux.size()-1; i >= 0; i--)
		{
			CObject journal = journaux.get(i);
			if (this.recaps.get(journal).getEcritures().size() == 0)
			{
				this.recaps.remove(journal);
				this.journaux.remove(i);
			}
		}
	}
	
	public RecapJournal getRecap(CObject journal)
	{
		return this.recaps.get(journal);
	}
	
	public List<CObject> getJournaux()
	{
		return this.journaux;
	}
	
	public CTableSource getTotalTableSource()
	{
		// With exactly one journal no summary table is built and null is returned.
		if (this.journaux.size() == 1)
		{
			return null;
		}
		
		DebitCredit total = new DebitCredit();
		
		CBasicTableSource src = new CBasicTableSource();
		for (CObject journal : journaux)
		{
			RecapJournal recap = this.recaps.get(journal);
			DebitCredit rj = recap.getTotal();
			src.addRow(journal.getName(), Utilities.format2(rj.debit), Utilities.format2(rj.credit));
			total.add(rj);
		}
		
		src.addBoldRow("Totalisation journaux", Utilities.format2(total.debit), Utilities.format2(total.credit));
		
		return src;
	}
}

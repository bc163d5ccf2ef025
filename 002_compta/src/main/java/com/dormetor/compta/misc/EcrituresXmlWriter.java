/*
 * Writes accounting entries as nested XML through XmlWriter: a comptabilite root with one exercice
 * carrying the closing date, then journal elements, each listing its ecritures and their lines
 * with account, label and a debit or credit amount. Callers build it on a file, call
 * writeEcritures, then close.
 */
package com.dormetor.compta.misc;

import com.dormetor.compta.M;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CUtilities;
import com.dormetor.util.Utilities;
import com.dormetor.util.XmlWriter;
import com.dormetor.util.progress.ProgressHandler;

import java.io.File;
import java.util.Date;
import java.util.List;

public class EcrituresXmlWriter
	{
	private XmlWriter xml;
	
	public EcrituresXmlWriter(File file) throws Exception
		{
		xml=new XmlWriter(file);
		}
	
	public void close()
		{
		xml.close();
		}
	
	public void writeEcritures(List<CObject> ecritures,Date dateCloture,ProgressHandler handler)
		{
		// Sorting by journal makes each journal's entries adjacent; the loop opens a new journal
		// element whenever the journal changes, so unsorted input would repeat a journal.
		CUtilities.sort(ecritures, CClass.get("Ecriture").getField("journalId"), false);
		CObject journal=null;
		// One root for the file: the journals are written in the exercice, after its closing
		// date; close() ends them.
		xml.open("comptabilite");
		xml.open("exercice");
		xml.add("DateCloture",Utilities.format(dateCloture,"yyyy-MM-dd"));
		
		for (int i=0;i<ecritures.size();i++)
			{	
			CObject e=ecritures.get(i);
			// Progress is reported before the cancellation check; on cancel the writer is closed
			// and nothing more is written.
			handler.setProgress(i);
			if (handler.isCancelled())
				{
				close();
				return;
				}

			// Journals are compared by reference, so the change is detected on the same CObject
			// instance from the sort.
			if (e.getValue("journalId")!=journal)
				{
				if (journal!=null)
					{
					xml.close("journal");
					}
				journal=(CObject)e.getValue("journalId");
				xml.open("journal");
				xml.add("JournalCode",journal.getString("numero"));
				xml.add("JournalLib",journal.getString("nom"));
				}
			xml.open("ecriture");
			xml.add("EcritureNum",e.getInt("ecritureId"));
			xml.add("EcritureDate",Utilities.format(e.getDate("date"),"yyyy-MM-dd"));
			xml.add("PieceRef",e.getFormattedValue("piece"));
			xml.add("PieceDate",Utilities.format(e.getDate("date"),"yyyy-MM-dd"));
			CObjectSet lignes=e.getCObjectSet("lignes");
			for (CObject ligne:lignes)
				{
				xml.open("ligne");
				xml.add("CompteNum",ligne.getCObject("compteId").getString("numero"));
				xml.add("CompteLib",ligne.getCObject("compteId").getString("intitule"));
				xml.add("EcritureLib",ligne.getString("libelle"));
				if (ligne.getEnum("sens").equals(M.ENUM_DEBIT))
					{
					// Amounts use a decimal comma: "12.5" is written as "12,5".
					xml.add("Debit",ligne.getValueAsString("debit").replace(".",","));
					}
				else
					{
					xml.add("Credit",ligne.getValueAsString("credit").replace(".",","));
					}
				xml.close("ligne");
				}
			xml.close("ecriture");
			}
		}
	}

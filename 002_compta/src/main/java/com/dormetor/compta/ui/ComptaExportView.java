/*
 * Export screen for the accounting classes listed by getCClasses, with custom handlers for
 * LigneEcriture and EcritureAnalytique. Each handler supplies its own settings panel, a filter, a
 * readiness check before writing, and text for association fields. When LigneEcriture is chosen
 * with the second format, the view leaves the base export path: getObjects loads Ecriture objects
 * between the chosen dates, and exportData writes them with EcrituresXmlWriter. In that case
 * updateFieldsVisibility also hides the field panel; it runs on class selection and on each change
 * of format.
 */
package com.dormetor.compta.ui;

import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.compta.misc.EcrituresXmlWriter;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.kit.model.filter.CFilterCondition;
import com.dormetor.kit.model.filter.CJoinFilter;
import com.dormetor.kit.view.CClassComboBoxModel;
import com.dormetor.kit.view.CExportView;
import com.dormetor.kit.view.PeriodChooser;
import com.dormetor.kit.view.field.CAssociationFieldView;
import com.dormetor.ui.Dialogs;
import com.dormetor.ui.FieldPanel2;
import com.dormetor.ui.UIUtilities;
import com.dormetor.util.progress.ProgressHandler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;

public class ComptaExportView extends CExportView
{
	public ComptaExportView()
	{
		// lignesExportHandler is assigned by its field initializer, which Java runs before this
		// constructor body, so it is already built here. The same instance is read later by
		// getObjects, exportData and updateFieldsVisibility.
		addExportHandler(lignesExportHandler);
		addExportHandler(new EcritureAnalytiqueExportHandler());
	}
	
	protected String[] getCClasses()
	{
		return new String[]
		{
			"Compte",
			"LigneEcriture",
			"EcritureAnalytique",
			"Journal",
			"CompteAnalytique",
			"Exercice",
			"ReportANouveau"
		};
	}

	protected void onCClassSelected()
	{
		super.onCClassSelected();
		updateFieldsVisibility();
	}
	
	private class LigneEcritureExportHandler implements CClassExportHandler
	{
		private FieldPanel2 lignesConfigView;
		private CAssociationFieldView journal = new CAssociationFieldView(CSession.getInstance().query(CClass.get("Journal")));
		private PeriodChooser dates;
		private JComboBox format;
		
		public LigneEcritureExportHandler()
		{
			((CClassComboBoxModel)journal.getModel()).setNoneValue("Tous");
			// The none value Tous sits at index 0, so index 0 means every journal and any higher
			// index means a single journal; isReady relies on this.
			journal.setSelectedIndex(0);
			dates = new PeriodChooser(false);
			
			format = new JComboBox(new String[] { "Par défaut (Excel)", "Contrôle fiscal (xml)" });
			// Each format change re-runs updateFieldsVisibility, which hides the field panel for
			// the XML format.
			format.addActionListener(new ActionListener()
			{

				@Override
				public void actionPerformed(ActionEvent e)
				{
					updateFieldsVisibility();
				}
				
			});
			
			lignesConfigView = new FieldPanel2();
			lignesConfigView.addField("Journal", journal);
			lignesConfigView.addField("Ecritures du", dates);
			lignesConfigView.addField("Format", format);
			lignesConfigView.setBorder(UIUtilities.createUnderlineBorder("Paramètres"));
		}
		
		@Override
		public CClass getCClass()
		{
			return CClass.get("LigneEcriture");
		}

		@Override
		public JComponent getView()
		{
			return lignesConfigView;
		}
		
		/**
		 * Conditions are set on Ecriture fields and applied to the lines through a join on
		 * ecritureId. For example, journal index 0 with both dates null leaves the filter empty,
		 * so null is returned.
		 */
		@Override
		public CFilter getFilter()
		{
			CClass cclass = getCClass();
			CClass eclass = CClass.get("Ecriture");
			CFilter f = new CFilter();
			
			if (journal.getSelectedItem() instanceof CObject)
			{
				f.add (eclass.getField("journalId"), journal.getSelectedItem());
			}
			if (dates.getStartDate() != null)
				f.add(eclass.getField("date"), CFilterCondition.AFTER_OR_EQUAL, dates.getStartDate());
			if (dates.getEndDate() != null)
				f.add(eclass.getField("date"), CFilterCondition.BEFORE_OR_EQUAL, dates.getEndDate());

			if (f.getElementCount() > 0)
			{
				return new CJoinFilter(cclass, "ecritureId", f);
			}
			return null;
		}

		@Override
		public boolean isReady(File file)
		{
			// Index 1 is the XML format for a tax audit. It is refused unless all journals are
			// selected and ComptaUtils.isExercice accepts the dates as a complete exercice, and
			// each refusal is shown as a toast.
			if (format.getSelectedIndex() == 1) // contrôle fiscal (xml)
			{
				System.out.println("Journal index=" + journal.getSelectedIndex());
				if (journal.getSelectedIndex() > 0)
				{
					Dialogs.toaster(lignesConfigView, "L'export pour le contrôle fiscal doit inclure tous les journaux");
					return false;
				}
				if (!ComptaUtils.isExercice(dates.getStartDate(), dates.getEndDate()))
				{
					Dialogs.toaster(lignesConfigView, "L'export pour le contrôle fiscal doit porter sur un exercice complet");
					return false;
				}
				
			}
			
			return true;
		}

		@Override
		public boolean hasCustomFieldValue(CField field)
		{
			if (!field.getId().equals("compteId") &&
				!field.getId().equals("lienJournal"))
				return false;
			return true;
		}

		@Override
		public String getFieldValue(CObject object, CField field)
		{
			// A line without an account exports an empty string instead of a number.
			if (field.getId().equals("compteId"))
				return object.getCObject("compteId") == null ? "" : object.getCObject("compteId").getString("numero");
			
			if (field.getId().equals("lienJournal"))
			{
				// This branch expects lienJournal to hold a CObject and returns that journal's
				// numero.
				CObject journal = (CObject)object.getValue("lienJournal");
				return journal.getString("numero");
			}
			
			return null;
		}
	}
	
	private class EcritureAnalytiqueExportHandler implements CClassExportHandler
	{
		private FieldPanel2 fp;
		private CAssociationFieldView compte;
		private PeriodChooser dates;

		@Override
		public CClass getCClass()
		{
			return CClass.get("EcritureAnalytique");
		}

		/**
		 * The panel and its controls are created on the first call only; getFilter reads compte
		 * and dates, so getView must have been called before it.
		 */
		@Override
		public JComponent getView()
		{
			if (fp == null)
			{
				compte = new CAssociationFieldView(CSession.getInstance().query(CClass.get("CompteAnalytique")));
				((CClassComboBoxModel)compte.getModel()).setNoneValue("Tous");
				compte.setSelectedIndex(0);
				dates = new PeriodChooser(false);
				
				fp = new FieldPanel2();
				fp.addField("Compte", compte);
				fp.addField("Ecritures du", dates);
			}
			return fp;
		}

		@Override
		public CFilter getFilter()
		{
			// Unlike the line handler, this one returns the filter even when it is empty. The
			// dates bound dateEcriture, and a chosen account restricts compteAnalytiqueId.
			CFilter f = new CFilter();
			if (dates.getStartDate() != null)
				f.add(getCClass().getField("dateEcriture"), CFilterCondition.AFTER_OR_EQUAL, dates.getStartDate());
			if (dates.getEndDate() != null)
				f.add(getCClass().getField("dateEcriture"), CFilterCondition.BEFORE_OR_EQUAL, dates.getEndDate());
			if (compte.getValue() != null)
				f.add(getCClass().getField("compteAnalytiqueId"), compte.getValue());
			return f;
		}

		@Override
		public boolean isReady(File file)
		{
			return true;
		}

		@Override
		public boolean hasCustomFieldValue(CField field)
		{
			if (!field.getId().equals("compteAnalytiqueId") &&
					!field.getId().equals("compteId") &&
					!field.getId().equals("journalId"))
				return false;
			return true;
		}

		@Override
		public String getFieldValue(CObject object, CField field)
		{
			// All three association fields are exported as the numero of the linked object.
			if (field.getId().equals("compteAnalytiqueId"))
				return object.getCObject("compteAnalytiqueId").getString("numero");
			
			if (field.getId().equals("compteId"))
				return object.getCObject("compteId").getString("numero");
			
			if (field.getId().equals("journalId"))
				return object.getCObject("journalId").getString("numero");
			
			return null;
		}

	}

	
	private LigneEcritureExportHandler lignesExportHandler = new LigneEcritureExportHandler();
	
	@Override
	protected List<CObject> getObjects()
	{
		// In the XML format the export works on Ecriture objects rather than lines, restricted to
		// the chosen period. The query result is copied into a list before the set is disposed.
		if (getCClass().getId().equals("LigneEcriture") && lignesExportHandler.format.getSelectedIndex() == 1)
		{
			// Export XML pour le contrôle fiscal : on récupère ce qui nous intéresse
			CClass eclass = CClass.get("Ecriture");
			CFilter f = new CFilter();
			f.add(eclass.getField("date"), CFilterCondition.AFTER_OR_EQUAL, lignesExportHandler.dates.getStartDate());
			f.add(eclass.getField("date"), CFilterCondition.BEFORE_OR_EQUAL, lignesExportHandler.dates.getEndDate());
			CObjectSet ecritures = CSession.getInstance().query(eclass, f);
			List<CObject> list = ecritures.toList();
			ecritures.dispose();
			return list;
		}
		else if (getCClass().getId().equals("LigneEcriture"))
		{
		
		}
		return super.getObjects();
	}
	
	@Override
	protected void exportData(File file, List<CObject> objects, ProgressHandler handler) throws Exception
	{
		CClass cclass = getCClass();
		if (cclass.getId().equals("LigneEcriture") && lignesExportHandler.format.getSelectedIndex() == 1)
		{
			// Export XML pour le contrôle fiscal
			EcrituresXmlWriter writer = new EcrituresXmlWriter(file);
			// The writer receives the period end date along with the objects and is closed after
			// writing.
			writer.writeEcritures(objects, lignesExportHandler.dates.getEndDate(), handler);
			writer.close();
		}
		else
			super.exportData(file, objects, handler);
	}

	private void updateFieldsVisibility()
	{
		// The field panel is hidden only for LigneEcriture in the XML format and is shown in every
		// other case.
		boolean hide = getCClass().getId().equals("LigneEcriture") && lignesExportHandler.format.getSelectedIndex() == 1;
		fieldsPanel.setVisible(!hide);
	}
}

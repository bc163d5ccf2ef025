/*
 * Renders the selected suppliers as a PDF list through the supplier list template, giving the
 * template the company, a title and a table with one row per supplier.
 */
package com.dormetor.compta.action;

import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.kit.action.CEditTemplateAction;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.template.CTemplateAdapter;
import com.dormetor.kit.template.CTemplateListener;
import com.dormetor.kit.template.element.table.CBasicTableSource;

import java.util.List;

public class FournisseurActions
{
	public static class EditFournisseurAction extends CEditTemplateAction
	{
		public EditFournisseurAction()
		{
			super(new TemplateConfig[]{new TemplateConfig("Fournisseurs", "templates/pdf/fournisseur-list.xml")});
		}
		
		/**
		 * The property names must match those read by the template.
		 */
		protected CTemplateListener createTemplateHelper(TemplateConfig template, List<CObject> objects)
		{
			CTemplateAdapter helper = new CTemplateAdapter();
			helper.setProperty("societe", ComptaUtils.getSociete());
			helper.setProperty("titre", "Liste des fournisseurs");
			helper.setProperty("fournisseurs", createFournisseursTableSource(objects));
			return helper;
		}
		
		private Object createFournisseursTableSource(List<CObject> fournisseurs)
		{
			CBasicTableSource src = new CBasicTableSource();
			for (CObject fournisseur: fournisseurs)
				src.addRow(new Object[]{fournisseur.format("{nom}"), fournisseur.format("{categorieFournisseurId}"), fournisseur.format("{adresse1} {adresse2}\n{cp} {ville}"), fournisseur.format("{mail}\n{tel}"), fournisseur.format("{compteId}")});
			return src;
		}
	};
}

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
		 * Fills the list template with the company, a fixed title and a table of the given
		 * suppliers.
		 */
		protected CTemplateListener createTemplateHelper(TemplateConfig template, List<CObject> objects)
		{
			CTemplateAdapter helper = new CTemplateAdapter();
			helper.setProperty("societe", ComptaUtils.getSociete());
			helper.setProperty("titre", "Liste des fournisseurs");
			helper.setProperty("fournisseurs", createFournisseursTableSource(objects));
			return helper;
		}
		
		/**
		 * One row per supplier, with five columns: name, category, two-line address, mail and
		 * phone, and account.
		 */
		private Object createFournisseursTableSource(List<CObject> clients)
		{
			CBasicTableSource src = new CBasicTableSource();
			for (CObject client: clients)
				src.addRow(new Object[]{client.format("{nom}"), client.format("{categorieFournisseurId}"), client.format("{adresse1} {adresse2}\n{cp} {ville}"), client.format("{mail}\n{tel}"), client.format("{compteId}")});
			return src;
		}
	};
}

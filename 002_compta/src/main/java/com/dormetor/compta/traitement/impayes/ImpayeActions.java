/*
 * Provides two actions for unpaid direct debits: one fills the impayes.xml PDF template with a
 * title and the company name, and the other imports a SEPA unpaid-items file. The import action
 * shows a dialog with a file field and an error label. Its listener checks the chosen file, calls
 * importerFichier and reports the outcome through that label, whose final text is shown as a toast
 * once the dialog returns Importer. importerFichier parses the file with ImpayesParser, stores the
 * resulting message in the session and appends its notifications to the action's list view.
 */
package com.dormetor.compta.traitement.impayes;

import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.kit.action.CEditTemplateAction;
import com.dormetor.kit.model.CAction;
import com.dormetor.kit.model.CActionContext;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.template.pdf.CPdfWriter;
import com.dormetor.kit.view.CListDetailView;
import com.dormetor.kit.view.ui.CLabel;
import com.dormetor.ui.Dialogs;
import com.dormetor.ui.FieldPanel2;
import com.dormetor.ui.FilePanel;
import com.dormetor.ui.SmartDialog;
import com.dormetor.ui.SmartDialogListener;
import com.dormetor.util.Resources;

import java.io.File;
import java.util.List;

import javax.swing.JOptionPane;

public class ImpayeActions
{
	public static class EditImpayesAction extends CEditTemplateAction
	{
		public EditImpayesAction()
		{
			super("templates/pdf/impayes.xml");
		}
		
		/**
		 * Only the two template properties are set here; the selected objects passed in are not
		 * read.
		 */
		@Override
		protected void prepareWriter(CPdfWriter writer, CEditTemplateAction.TemplateConfig template, List<CObject> objects)
		{
			writer.setProperty("titre", "Impayés");
			writer.setProperty("societe", ComptaUtils.getSociete());
		}
	}
	
	public static class ImportImpayesAction extends CAction
	{
		public ImportImpayesAction()
		{
			super("importImpayes", "Importer un fichier...", "img/add.png");
			setMinArgs (-1);
			setMaxArgs(-1);
		}

		public void doAction(final CActionContext context) throws RuntimeException
		{
			FieldPanel2 fp = new FieldPanel2();

			final FilePanel file = new FilePanel(60);
			file.setEditable(true);
			final CLabel error = new CLabel(" ");
			error.setState(CLabel.CLabelState.ERROR);
			
			fp.addField("Fichier", file);
			fp.addComponent(error);

			// Returns true for Annuler or after a successful import, and false after writing a
			// failure reason into the error label, so each refusal leaves a message the user can
			// read.
			SmartDialogListener listener = new SmartDialogListener()
			{
				@Override
				public boolean buttonClicked(JOptionPane dialog, String action)
				{
					if (action.equals("Annuler"))
					{
						return true;
					}
					else
					{
						// A missing file, a path that does not exist and a directory are each
						// rejected before any parsing is attempted.
						File f = file.getFile();
						if (f == null)
						{
							error.setText("Vous devez sélectionner un fichier");
							return false;
						}
						else if (!f.exists() || f.isDirectory())
						{
							error.setText("Impossible de lire le fichier");
							return false;
						}
						else
						{
							// On success the label is overwritten with the confirmation; on
							// failure importerFichier has already shown an error dialog and the
							// label keeps its previous text.
							boolean ok = importerFichier(context, file.getFile());
							if (ok)
								error.setText("Import effectué");
							return ok;
						}
					}
				}
			};
			Object ret = SmartDialog.showDialog(context.getView(), 
					"Import SEPA", 
					Resources.getIcon("img/import.png"),
					"Import d'un fichier d'impayés", 
					"Renseignez ci-dessous le fichier que vous désirez importer", 
					fp, listener, new String[] { "Importer", "Annuler" });
			
			// The toast reuses the label text, so after a successful import it shows the
			// confirmation.
			if ("Importer".equals(ret))
				Dialogs.toaster(context.getView(), error.getText());
		}
		
		/**
		 * Any exception from parsing, storing or updating the view is caught, shown in an error
		 * dialog and turned into false, so the caller only ever sees a boolean.
		 */
		final boolean importerFichier(final CActionContext context, File file)
		{
			try
			{
				ImpayesParser parser = new ImpayesParser();
				CObject message = parser.parse(file);
				CSession.getInstance().create(message);
				
				// The action's view must be a CListDetailView, because its model receives the
				// imported notifications.
				CListDetailView view = (CListDetailView)context.getView();
				CObjectSet notifs = (CObjectSet)message.getCurrentValue("notifications");
				CObjectSet model = view.getModel();
				for (CObject n : notifs)
					model.addObject(n);
				System.out.println ("size after=" + view.getModel().size());
				view.setModel(model);
				return true;
			}
			catch (Exception e)
			{
				Dialogs.error(context.getView(), "Erreur lors de l'import", e);
				return false;
			}
		}
	}
}

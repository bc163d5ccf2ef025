/*
 * Groups the actions on quotes (devis). A new quote needs a value in the company's "dernierDevis"
 * counter, and deleting quotes resets that counter to the highest numero still stored. Editing
 * builds a PDF from a template and feeds it a table of products and VAT rows. Transfer turns one
 * quote into an invoice and marks it transferred. Mailing attaches that same PDF and marks the
 * quote sent. Duplication clones quotes as new ones.
 */
package com.dormetor.compta.action;

import com.dormetor.compta.M;
import com.dormetor.compta.OmniCompta;
import com.dormetor.compta.listener.ElementFactureListener;
import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.kit.action.CCreateAction;
import com.dormetor.kit.action.CDeleteAction;
import com.dormetor.kit.action.CEditTemplateAction;
import com.dormetor.kit.action.CMailAction;
import com.dormetor.kit.misc.report.CReportHelper;
import com.dormetor.kit.model.CAction;
import com.dormetor.kit.model.CActionContext;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CErrorContext;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.CTransaction;
import com.dormetor.kit.template.CTemplateAdapter;
import com.dormetor.kit.template.CTemplateListener;
import com.dormetor.kit.template.CWriter;
import com.dormetor.kit.template.element.table.CBasicTableSource;
import com.dormetor.kit.template.element.table.CTableSource;
import com.dormetor.kit.template.pdf.CPdfWriter;
import com.dormetor.kit.view.CListDetailView;
import com.dormetor.ui.Dialogs;
import com.dormetor.ui.MailView;
import com.dormetor.ui.UIUtilities;
import com.dormetor.util.Utilities;
import com.dormetor.util.mail.Mail;
import com.dormetor.util.progress.ProgressHandler;

import java.awt.Image;
import java.io.File;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.JComponent;

public class DevisActions {

	/**
	 * Creation stops with a toaster when the company's "dernierDevis" counter is null, so the base
	 * creation never runs without a counter value.
	 */
	public static class CreateDevisAction extends CCreateAction {
	
		@Override
		public void doAction(CActionContext context) {
			CObject societe = ComptaUtils.getSociete();
			if(societe.getValue("dernierDevis") == null) {
				Dialogs.toaster("Le compteur de devis doit avoir une valeur (paramètre société)");
				return;
			}
			super.doAction(context);
		}
		
	}
	
	/**
	 * Deletes through the base action, then rewrites the company counter from the quotes that
	 * remain.
	 */
	public static class DeleteDevisAction extends CDeleteAction {

		@Override
		protected void deleteObjects(CActionContext context, List<CObject> args) {
			super.deleteObjects(context, args);
			// The counter becomes the largest remaining numero. With quotes 1 to 5, deleting quote
			// 5 sets "dernierDevis" back to 4, while deleting quote 3 leaves it at 5.
			CObjectSet devis = CSession.getInstance().query("Devis");
			int max = devis.maxInt("numero");
			CObject societe = ComptaUtils.getSociete();
			societe.setValue("dernierDevis", max);
			CSession.getInstance().update(societe);
		}
		
	}

	/**
	 * Renders quotes with templates/pdf/devis.xml. The template helper gives each rendered object
	 * a "produits" table property.
	 */
	public static class EditDevisAction extends CEditTemplateAction implements
			CReportHelper {

		public EditDevisAction() {
			this(new TemplateConfig("Devis", "templates/pdf/devis.xml"));
		}

		protected EditDevisAction(TemplateConfig config) {
			super(config);
		}

		@Override
		protected String getBasename(List<CObject> objects, TemplateConfig template) {
			// A single quote names the file after the object: accents are removed and spaces
			// become underscores, so "Devis client A" becomes "Devis_client_A". Several quotes
			// fall back to the base name.
			if(objects.size() == 1) {
				String name = objects.get(0).getName();
				name = Utilities.unaccent(name).replace(" ", "_");
				return name;
			}
			return super.getBasename(objects, template);
		}
		
		@Override
		protected CTemplateListener createTemplateHelper(TemplateConfig template, List<CObject> objects) {
			CTemplateAdapter helper = new CTemplateAdapter() {
				@Override
				public void prepareObject(CWriter writer, CObject object) {
					super.prepareObject(writer, object);
					// A "produits" table is only built for a non-null object, before the template
					// writes it.
					if (object != null) {
						CTableSource produits = createProduitsSource(object);
						writer.setProperty("produits", produits);
					}
				}
			};
			return helper;
		}

		protected void prepareWriter(CPdfWriter writer, TemplateConfig template, List<CObject> objects) {
			
		}
		
		/**
		 * Builds one row per element: the product name in bold, a newline and the description,
		 * then the price with a euro suffix. After these come Total HT, one VAT row per distinct
		 * rate and Total TTC. The HT and TTC totals are the quote's stored formatted values and
		 * are not summed here.
		 */
		final CTableSource createProduitsSource(CObject object) {
			String devise = " €";
			CBasicTableSource src = new CBasicTableSource();
			CObjectSet produits = object.getCObjectSet("elements");
			// The linked map keeps VAT rates in the order they first appear, so the VAT rows
			// follow the order of the elements.
			LinkedHashMap<Double, Double> tvas = new LinkedHashMap<Double, Double>();
			for(CObject produit : produits) {
				String nom = produit.getFormattedValue("produit");
				String desc = produit.getFormattedValue("description");
				Double prix = produit.getDouble("prix");
				// The rate is read through the element's category and then its tva object.
				Double taux = produit.getCObject("categorieId").getCObject("tva").getDouble("taux");
				if(!tvas.containsKey(taux)) {
					tvas.put(taux, 0d);
				}
				// Each rate accumulates prix/100*taux. Elements at 100 and 50 with rate 20, plus
				// 30 at rate 5.5, give a 20 % row of 30.00 and a 5.5 % row of 1.65.
				tvas.put(taux, tvas.get(taux) + prix/100.*taux);
				src.addRow(new Object[] {"<b>" + nom + "</b>\n" + desc, Utilities.format2(prix) + devise});
			}
			src.addRow(new Object[] {"<b>Total HT</b>", Utilities.bold(object.getFormattedValue("totalHT") + devise)});
			for(Double taux : tvas.keySet()) {
				src.addRow(new Object[] {"<b>TVA " + Utilities.format2(taux) + " %</b>", Utilities.format2(tvas.get(taux)) + devise});
			}
			src.addRow(new Object[] {"<b>Total TTC</b>", Utilities.bold(object.getFormattedValue("totalTTC") + devise)});
			return src;
		}

		@Override
		public String getDescription() {
			return "Edition";
		}
	
		@Override
		public String getActionName() {
			return getId();
		}
	
		@Override
		public Image getPreview() {
			return null;
		}
		
		@Override
		public JComponent getConfigView() {
			return null;
		}
	
	
		@Override
		public boolean isRunnable() {
			return false;
		}
		
		public void edit(List<CObject> objects, ProgressHandler progress) {
			
		}
		
		@Override
		public CClass getConfigClass() {
			return null;
		}
	
		@Override
		public CErrorContext checkConfig(CObject config, List<CObject> objects) {
			return null;
		}
	
		/**
		 * Ignores the config and renders the first template for the given objects. Any exception
		 * makes the method return null instead of a file.
		 */
		@Override
		public File edit(CObject config, List<CObject> objects,
				ProgressHandler progress) {
			try {
				return createPdf(objects, templates.get(0));
			} catch (Exception e) {
				return null;
			}
		}
	
	}

	/**
	 * Works on exactly one quote, because min and max arguments are both 1.
	 */
	public static class TransfererDevisAction extends CAction {

		public TransfererDevisAction() {
			super("transfererDevis", "Créer une facture depuis ce devis", "img/transfer.png");
			setMaxArgs(1);
			setMinArgs(1);
		}
		
		public void doAction(CActionContext context) throws RuntimeException {
			CObject devis = context.getContext().get(0);
			// A quote already in the transferred state is refused before any confirmation is
			// asked.
			if(M.Devis.ENUM_TRANSFERE.getId().equals(devis.getEnum("etat").getId())) {
				Dialogs.toaster(context.getView(), "Ce devis a déjà été transféré");
				return;
			}
			boolean confirm = UIUtilities.showTwoButtonsDialog(context.getView(), "Voulez-vous créer une facture depuis ce devis ?", "Transférer le devis", "Créer la facture", "Annuler");
			if(!confirm) return;
			// The new invoice takes the client, the intitule and today's date. Each quote element
			// is copied into a new ElementFacture with its description, category, price and
			// product.
			CObject facture = new CObject(CClass.get("Facture"));
			facture.setValue("client", devis.getValue("client"));
			facture.setValue("date", new Date());
			facture.setValue("intitule", devis.getValue("intitule"));
			CObjectSet elemsDevis = devis.getCObjectSet("elements");
			CObjectSet elemsFacture = ((CObjectSet) facture.getCurrentValue("elements"));
			for(CObject e : elemsDevis) {
				CObject ef = new CObject(CClass.get("ElementFacture"));
				elemsFacture.addObject(ef);
				ef.setValue("description", e.getValue("description"));
				ef.setValue("categorieId", e.getValue("categorieId"));
				ef.setValue("prix", e.getValue("prix"));
				ef.setValue("produit", e.getValue("produit"));
			}
			// The invoice totals are computed from the copied elements before anything is saved.
			ElementFactureListener.updateTotalFacture(facture);
			// The previous state is kept so the in-memory quote can be restored if the transaction
			// fails.
			Object etatAvant = devis.getValue("etat");
			devis.setValue("etat", M.Devis.ENUM_TRANSFERE);
			// The invoice creation and the quote update run in one transaction, so neither is
			// saved without the other.
			try {
				CTransaction t = new CTransaction();
				t.addCreate(facture);
				t.addUpdate(devis);
				CSession.getInstance().runTransaction(t);
				Dialogs.toaster(context.getView(), "La facture a été créée");
			} catch (Exception e) {
				devis.setValue("etat", etatAvant);
				Dialogs.error(context.getView(), "Erreur lors de la création de la facture", e);
			}
		}
		
	}
	
	/**
	 * Sends one quote to its client's mail address, with the quote's PDF attached.
	 */
	public static class MailFactureAction extends CMailAction {

		public MailFactureAction() {
			setMaxArgs(1);
			setMinArgs(1);
			setTip("Envoyer ce devis par mail");
			setSenderVisible(false);
		}
		
		@Override
		public void doAction(CActionContext ac) {
			// Stops unless mail is configured from the SMTP fields of the first Societe object.
			if(!OmniCompta.configureMail(ac.getView(), CSession.getInstance().query("Societe").get(0), "serveurSmtp", "userSmtp", "passwordSmtp", "secureModeSmtp")) return;
			super.doAction(ac);
		}
		
		@Override
		public String getMail(CObject obj) {
			return obj.getCObject("client").getString("mail");
		}
		
		@Override
		protected void prepareMailView(MailView view, List<CObject> recipients) {
			super.prepareMailView(mailView, recipients);
			// The subject and the window title use the quote's and the client's names. The PDF
			// comes from a new EditDevisAction run without opening the file, and its output file
			// is attached.
			view.setSubject("Devis : " + ac.getContext().get(0).getName());
			CEditTemplateAction pdf = new EditDevisAction();
			pdf.setOpenFile(false);
			pdf.doAction(ac);
			view.addAttachment(pdf.getFile());
			view.setTitle("Message à " + ac.getContext().get(0).getCObject("client").getName());
		}
		
		@Override
		protected void didSendMails(List<Mail> mails) {
			CObject devis = ac.getContext().get(0);
			devis.setValue("etat", M.Devis.ENUM_ENVOYE);
			CSession.getInstance().update(devis);
		}
		
	}
	
	/**
	 * Accepts any number of quotes.
	 */
	public static class DupliquerDevisAction extends CAction {

		public DupliquerDevisAction() {
			super("dupliquerDevis", "img/clone.png", false);
			setName("Dupliquer");
			setMaxArgs(Integer.MAX_VALUE);
		}

		@Override
		public void doAction(CActionContext ac) {
			CTransaction t = new CTransaction();
			// Each clone gets today's date, the new state and recomputed totals. All clones are
			// created in a single transaction.
			for(CObject devis : ac.getContext()) {
				CObject dup = devis.clone(null, true);
				dup.setValue("date", new Date());
				dup.setValue("etat", M.Devis.ENUM_NOUVEAU);
				ElementFactureListener.updateTotalFacture(dup);
				t.addCreate(dup);
			}
			try {
				CSession.getInstance().runTransaction(t);
				// With exactly one duplicate, the newly created object is selected in the list.
				// This casts the view to CListDetailView and takes the first transaction unit,
				// which is the only create.
				boolean one = ac.getContext().size() == 1;
				if(one) {
					((CListDetailView) ac.getView()).getListView().select(t.getTransactionUnit(0).getObject());
				}
				Dialogs.toaster(ac.getView(), ac.getContext().size() == 1 ? "Le devis a été dupliqué" : "Les " + ac.getContext().size() + " devis ont été dupliquées");
			} catch (Exception e) {
				Dialogs.error(ac.getView(), "Erreur lors de la duplication", e);
			}
		}
		
		
	}
	
}

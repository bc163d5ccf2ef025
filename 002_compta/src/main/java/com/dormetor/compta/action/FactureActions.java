/*
 * Groups the invoice actions: delete, PDF edition, posting to accounting, mailing and duplication.
 * Deleting invoices recomputes the company's last invoice number from those left. Posting builds
 * one unsaved accounting entry per selected invoice, with the invoice PDF attached, shows them for
 * confirmation, then submits the entries and the invoices' new state in a single transaction.
 * Mailing and posting both reuse EditFactureAction with file opening turned off, to render the
 * invoice PDF in the background.
 */
package com.dormetor.compta.action;

import com.dormetor.compta.M;
import com.dormetor.compta.OmniCompta;
import com.dormetor.compta.listener.ElementFactureListener;
import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.compta.ui.EcritureView;
import com.dormetor.kit.action.CDeleteAction;
import com.dormetor.kit.action.CEditTemplateAction;
import com.dormetor.kit.action.CMailAction;
import com.dormetor.kit.model.CAction;
import com.dormetor.kit.model.CActionContext;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.CSimpleObjectSet;
import com.dormetor.kit.model.CTransaction;
import com.dormetor.kit.model.field.CEnumValue;
import com.dormetor.kit.view.CListDetailView;
import com.dormetor.ui.Dialogs;
import com.dormetor.ui.JLayout;
import com.dormetor.ui.MailView;
import com.dormetor.ui.SmartDialog;
import com.dormetor.ui.UIUtilities;
import com.dormetor.util.Resources;
import com.dormetor.util.ThumbGenerator;
import com.dormetor.util.Utilities;

import java.awt.Dimension;
import java.awt.Image;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

public class FactureActions
{
	public static class DeleteFactureAction extends CDeleteAction
	{
		/*
			Quand on supprime une facture, on met a jour le numero de la derniere facture de la societe
		*/
		@Override
		protected void deleteObjects(CActionContext context, List<CObject> args)
		{
			// The parent deletion runs first so that maxInt only sees the remaining invoices; e.g.
			// with numbers 10, 11 and 12, deleting 12 stores 11 as derniereFacture.
			super.deleteObjects(context, args);
			CObjectSet factures = CSession.getInstance().query("Facture");
			int max = factures.maxInt("numero");
			CObject societe = ComptaUtils.getSociete();
			societe.setValue("derniereFacture", max);
			CSession.getInstance().update(societe);
		}
	};

	public static class EditFactureAction extends DevisActions.EditDevisAction
	{
		public EditFactureAction()
		{
			// Same edition logic as for quotes, but with the invoice name and the invoice PDF
			// template.
			super(new TemplateConfig("Facture", "templates/pdf/facture.xml"));
		}
	};

	/*
	 * Action qui génère une ecriture pour une facture (ou plusieurs)
	 */
	public static class ComptabiliserFactureAction extends CAction
	{
		public ComptabiliserFactureAction()
		{
			super("comptabiliserFacture");
			setName("Comptabiliser");
			setTip("Passer les écritures correspondant à cette facture");
			setIcon("img/comptabiliser.png");
			setMinArgs(1);
			// Accepts one or more invoices at once.
			setMaxArgs(Integer.MAX_VALUE);
		}

		@Override
		public void doAction(CActionContext ac)
		{
			List<CObject> factures = ac.getContext();
			// Les factures peuvent etre comptabilisées quelquesoit leur etat, mais on avertit l'utilisateur
			// si une facture a déjà été comptabilisée
			int bad = 0;
			// Counts the invoices whose state is anything other than "nouvelle"; if the user
			// cancels the confirmation, nothing has been built yet.
			for (CObject facture: factures)
				if (!facture.getEnum("etat").getId().equals(M.ENUM_NOUVELLE.getId()))
					bad++;
			if (bad > 0)
			{
				String msg = bad == 1 ? "La facture a déjà été comptabilisée, voulez-vous poursuivre ?" : "Certaines factures ont déjà été comptabilisées, voulez-vous poursuivre ?";
				if (!UIUtilities.showTwoButtonsDialog(ac.getView(), msg, "Confirmer", "Comptabiliser", "Annuler"))
					return;
			}
			String badc = null;
			// Stops at the first invoice whose client has no account or no sales journal and
			// reports only that one; creerEcriture needs both for the client line and for the
			// entry's journal.
			for (CObject facture: factures)
				if (facture.getCObject("client").getValue("compteId") == null)
				{
					badc = "Le compte du client '" + facture.getFormattedValue("client") + "' n'est pas renseigné";
					break;
				}
				else if (facture.getCObject("client").getValue("journalId") == null)
				{
					badc = "Le journal de vente du client '" + facture.getFormattedValue("client") + "' n'est pas renseigné";
					break;
				}
			if (badc != null)
			{
				UIUtilities.showErrorDialog(ac.getView(), badc);
				return;
			}
			
			// Entries are only built in memory here; nothing is stored until the user confirms in
			// the preview dialog.
			List<CObject> ecritures = new ArrayList<CObject>();

			for (CObject facture: factures)
			{
				try
				{
					// A failure on any invoice shows the error and ends the action before the
					// preview, so none of the built entries is stored.
					ecritures.add(creerEcriture(facture));
				}
				catch (Exception e)
				{
					UIUtilities.showErrorDialog(ac.getView(), "Erreur lors des écritures", e);
					return;
				}
			}

			// Preview
			JPanel p = new JPanel(new JLayout(JLayout.VERTICAL, JLayout.LEFT, 5));
			p.setOpaque(false);
			for (CObject ecriture: ecritures)
			{
				EcritureView view = new EcritureView();
				view.setEcriture(ecriture);
				p.add(view);
			}
			JScrollPane scroll = new JScrollPane(p)
			{
				// A fixed height of 400 keeps the dialog from growing with the number of entries;
				// the vertical scroll bar takes the rest.
				public Dimension getPreferredSize()
				{
					Dimension d = super.getPreferredSize();
					d.height = 400;
					return d;
				}
			};
			scroll.setBorder(new EmptyBorder(0, 0, 0, 0));
			scroll.setOpaque(false);
			scroll.getViewport().setOpaque(false);
			scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			
			Object ret = SmartDialog.showDialog(ac.getView(), "Comptabiliser les écritures", Resources.getIcon("img/ecriture.png"), "Comptabiliser les factures", "Les écritures suivantes vont être passées", scroll, null, new String[]{"Passer les écritures","Annuler"});
			// The dialog returns the clicked label; "Annuler" or closing the dialog leaves every
			// entry and invoice unsaved.
			if ("Passer les écritures".equals(ret))
			{
				try
				{
					// Entry creations and invoice updates go into one transaction, so they are
					// submitted together by runTransaction.
					CTransaction t = new CTransaction();
					for (CObject ecriture: ecritures)
						t.addCreate(ecriture);
					// On change l'etat des factures qui ont été comptabilisées de "nouvelle" à "comptabilisée"
					for (CObject facture: factures)
					{
						// Every selected invoice is set to "comptabilisée", including those the
						// user was warned about.
						facture.setValue("etat", M.ENUM_COMPTABILISEE);
						t.addUpdate(facture);
					}
					CSession.getInstance().runTransaction(t);
					Dialogs.toaster(ac.getView(), ecritures.size() == 1 ? "L'écriture a été passée" : "Les " + ecritures.size() + " écritures ont été passées");
				}
				catch (CException e)
				{
					UIUtilities.showErrorDialog(ac.getView(), "Erreur lors des écritures", e);
				}
			}
		}
		
		/**
		 * Builds an unsaved entry for one invoice and sums amounts per account: the client account
		 * gets price plus VAT, each category's sales account the price, and its VAT account the
		 * VAT. E.g. one product at 100 with a 20 rate gives client 120 debit, sales 100 credit and
		 * VAT 20 credit. Accounts with a zero total get no line, and a negative total flips the
		 * side. The invoice is also linked to the entry through ecritureId.
		 */
		private CObject creerEcriture(CObject facture) throws Exception
		{
			// On crée une nouvelle écriture
			CObject ecriture = new CObject(CClass.get("Ecriture"));
			ecriture.setValue("libelle", facture.getString("intitule"));
			ecriture.setValue("date", facture.getValue("date"));
			ecriture.setValue("piece", "Facture " + facture.getFormattedValue("reference"));
			
			// On crée un PDF a partir du document, sans l'ouvrir
			EditFactureAction editAction = new EditFactureAction();
			editAction.setOpenFile(false);
			// The context has no view and holds only this invoice; with file opening off, the PDF
			// is only written, and getFile returns it afterwards.
			editAction.doAction(new CActionContext(null, facture));
			File file = editAction.getFile();
			
			// On crée l'apercu du PDF 
			Image img = ThumbGenerator.pdfToImage(file, 100);

			// On joint le PDF a l'écriture
			CObject piece = new CObject(CClass.get("PieceEcriture"));
			// The piece stores the whole PDF bytes, a 100-wide preview image of it and the file
			// name.
			piece.setValue("image", Utilities.readFileData(file));
			piece.setValue("thumb", UIUtilities.getImageContent(img));
			piece.setValue("nom", file.getName());
			((CObjectSet)ecriture.getCurrentValue("pieces")).addObject(piece);
			
			// On crée le table des produits, avec les comptes respectif
			CObjectSet produits = facture.getCObjectSet("elements");
			// Compte et journal du client
			CObject cpteClient = facture.getCObject("client").getCObject("compteId");
			CObject journal = facture.getCObject("client").getCObject("journalId");
			LinkedHashMap<CObject,Double> valeurs = new LinkedHashMap<CObject,Double>();
			// The client account is inserted first, so its line comes first; LinkedHashMap keeps
			// insertion order for the later loop.
			valeurs.put(cpteClient, 0.0);
			for (CObject produit: produits)
			{
				double ht = produit.getDouble("prix");
				CObject cat = produit.getCObject("categorieId");
				CObject cpteVente = cat.getCObject("compteId");
				CObject cpteTva = cat.getCObject("compteTvaId");
				double txTva = cat.getCObject("tva").getDouble("taux");
				// VAT is computed per product from its category rate, e.g. 100 / 100 * 20 = 20,
				// then passed through Utilities.round.
				double tva = Utilities.round(ht / 100 * txTva);
				// On force le journal avec celui du client
				ecriture.setValue("journalId", journal);
				
				// Products sharing a sales or VAT account add up into a single line for that
				// account.
				if (!valeurs.containsKey(cpteVente))
					valeurs.put(cpteVente, 0.0);
				if (!valeurs.containsKey(cpteTva))
					valeurs.put(cpteTva, 0.0);
				
				// Each running total is rounded after every addition.
				valeurs.put(cpteClient, Utilities.round(valeurs.get(cpteClient) + ht + tva));
				valeurs.put(cpteVente, Utilities.round(valeurs.get(cpteVente) + ht));
				valeurs.put(cpteTva, Utilities.round(valeurs.get(cpteTva) + tva));
			}
			((CSimpleObjectSet)ecriture.getCurrentValue("lignes")).removeAll();
			for (CObject compte: valeurs.keySet())
			{
				// Lines hold the absolute amount; the sign only chooses the debit or credit side
				// below.
				Double montant = Math.abs(valeurs.get(compte));
				if (montant != 0)
				{
					CObject ligne = new CObject(CClass.get("LigneEcriture"));
					ligne.setValue("compteId", compte);
					ligne.setValue("libelle", facture.getString("intitule"));
					ligne.setValue("montant", montant);
					
					// A positive total debits the client and credits sales and VAT; a negative
					// total, as with negative prices, inverts both.
					CEnumValue sensClient = valeurs.get(compte) < 0 ? M.ENUM_CREDIT : M.ENUM_DEBIT;
					CEnumValue sensProduit = valeurs.get(compte) < 0 ? M.ENUM_DEBIT : M.ENUM_CREDIT;
					
					// Identity comparison is enough because the map keys are the very objects read
					// from the client and categories.
					ligne.setValue("sens", compte == cpteClient ? sensClient : sensProduit);
					((CSimpleObjectSet)ecriture.getCurrentValue("lignes")).addObject(ligne);
				}
			}
			// The link is stored when the invoice update in doAction's transaction runs.
			facture.setValue("ecritureId", ecriture);
			return ecriture;
		}
	};

  /*************************************************************************************************
   * Envoi de la facture par mail
   *************************************************************************************************/
	public static class MailFactureAction extends CMailAction
	{
		public MailFactureAction()
		{
			setMaxArgs(1);
			// Exactly one invoice per mail.
			setMinArgs(1);
			setTip("Envoyer cette facture par mail");
		}
		
		@Override
		public void doAction(CActionContext ac)
		{
			// Mailing stops if the company's SMTP settings are not configured or the user cancels
			// their setup.
			if (!OmniCompta.configureMail(ac.getView(), ComptaUtils.getSociete(), "serveurSmtp", "userSmtp", "passwordSmtp", "secureModeSmtp"))
				return;
			super.doAction(ac);
		}
		
		public String getMail(CObject obj)
		{
			// The recipient is the invoice client's mail field.
			return obj.getCObject("client").getString("mail");
		}
		
		protected boolean checkMails(CActionContext ac)
		{
			// The first invoice with an invalid address shows a toaster and blocks the send.
			if (ac.getContext().size() > 0)
				for (CObject facture: ac.getContext())
				{
					String userMail = getMail(facture);
					// Only checks that an address exists and contains "@".
					if (userMail == null || !userMail.contains("@"))
					{
						CObject client = facture.getCObject("client");
						Dialogs.toaster(ac.getView(), "Le mail du destinataire " + client.getName() + " n'est pas correctement renseigné");
						return false;
					}
				}
			return true;
		}
		
		@Override
		protected MailView createMailView()
		{
			MailView view = super.createMailView();
			view.removeSenderChooser();
			return view;
		}
		
		@Override
		protected void prepareMailView(MailView view, List<CObject> recipients)
		{
			super.prepareMailView(mailView, recipients);
			CEnumValue etat = ac.getContext().get(0).getEnum("etat");
			// Invoices already in the "réglée" state are sent as a duplicate; the subject ends
			// with the invoice's name.
			view.setSubject((etat.getId().equals(M.ENUM_REGLEE.getId()) ? "Duplicata de facture : " : "Facture : ") + ac.getContext().get(0).getName());
			// On lance l'edition de la facture, en arriere plan et on l'ajoute au mail
			CEditTemplateAction pdf = new EditFactureAction();
			// The PDF is rendered without opening it and then attached to the message.
			pdf.setOpenFile(false);
			pdf.doAction(ac);
			view.addAttachment(pdf.getFile());
			view.setTitle("Message à " + ac.getContext().get(0).getCObject("client").getName());
		}
	};

  /*************************************************************************************************
   * Duplication de factures
   *************************************************************************************************/
	public static class DupliquerFactureAction extends CAction
	{
		public DupliquerFactureAction()
		{
			super("dupliquerFacture", "img/clone.png", false);
			setName("Dupliquer");
			setMaxArgs(Integer.MAX_VALUE);
		}
		
		public void doAction(CActionContext ac)
		{
			CTransaction t = new CTransaction();
			for (CObject facture: ac.getContext())
			{
				// The clone gets today's date and a "nouvelle" state, and has its payment fields
				// and entry link cleared, so it can be paid and posted on its own.
				CObject dup = facture.clone(null, true);
				dup.setValue("date", new Date());
				dup.setValue("etat", M.ENUM_NOUVELLE);
				dup.setValue("modeReglement", null);
				dup.setValue("dateReglement", null);
				dup.setValue("numeroReglement", null);
				dup.setValue("ecritureId", null);
				// Recomputes the copy's total from its cloned elements before it is created.
				ElementFactureListener.updateTotalFacture(dup);
				t.addCreate(dup);
			}
			try
			{
				CSession.getInstance().runTransaction(t);
				boolean one = ac.getContext().size() == 1;
				// With a single duplicate, the new object is selected in the list through the
				// first transaction unit; this cast needs the view to be a CListDetailView.
				if (one)
					((CListDetailView)ac.getView()).getListView().select(t.getTransactionUnit(0).getObject());
				Dialogs.toaster(ac.getView(), ac.getContext().size() == 1 ? "La facture a été dupliquée" : "Les " + ac.getContext().size() + " factures ont été dupliquées");
			}
			catch (Exception e)
			{
				Dialogs.error(ac.getView(), "Erreur lors de la duplication", e);
			}
		}
	};
}

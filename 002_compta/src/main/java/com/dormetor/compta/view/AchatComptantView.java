/*
 * Form for a cash purchase that turns the entered amounts into two journal entries when creation
 * ends. The purchase entry goes into the supplier's purchase journal: supplier account credited
 * with TTC, expense account debited with HT, and VAT account debited when VAT is positive. The
 * payment entry goes into the supplier's bank journal: bank account credited and supplier account
 * debited, both with TTC. Attached documents are copied onto the purchase entry only. The E
 * shortcut fills in whichever of the three amounts is missing.
 */
package com.dormetor.compta.view;

import com.dormetor.compta.M;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CErrorContext;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.CSimpleObjectSet;
import com.dormetor.kit.model.CTransaction;
import com.dormetor.kit.view.CEditView;
import com.dormetor.kit.view.event.CEditViewAdapter;
import com.dormetor.ui.Dialogs;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.NavigationPanel;
import com.dormetor.ui.UIUtilities;
import com.dormetor.util.Utilities;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;

public class AchatComptantView extends NavigationPanel
{
	private CEditView editView;
	
	public AchatComptantView()
	{
		editView = new CEditView(CClass.get("AchatComptant"));
		setComponent(editView);
		setTitle("Achat comptant");
		
		editView.installShortcuts(editView);

		AbstractAction equilibrer = new AbstractAction("equilibrer")
		{
			public void actionPerformed(ActionEvent e)
			{
				equilibrer();
			}
		};
		// The shortcut fires while focus is anywhere in the edit view.
		UIUtilities.registerShortcut(equilibrer, "E", editView, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		
		if (Graphe.FLAT) editView.setFlat();
	}
	
	/**
	 * Reads the current, possibly unsaved, values from the form, and writes back at most one
	 * recomputed amount.
	 */
	private void equilibrer()
	{
		CObject achat = editView.getModel();
		Double ttc = (Double)achat.getCurrentValue("montantTTC");
		Double ht = (Double)achat.getCurrentValue("montantHT");
		Double tva = (Double)achat.getCurrentValue("montantTVA");
		// Counts the empty amounts; at least two must be present to derive the third.
		int countNull = (ttc == null ? 1 : 0) + (ht == null ? 1 : 0) + (tva == null ? 1 : 0);
		if (countNull >= 2)
		{
			Dialogs.toaster(editView, "Il faut au moins 2 montants pour équilibrer");
		}
		else
		{
			// An empty amount is recomputed; otherwise the first zero amount, checked in the order TTC, HT, TVA.
			// Example: HT 100, TVA 20, TTC empty gives TTC 120. If all three are set and non-zero,
			// nothing changes.
			if (ttc == null || (ttc == 0 && ht != null && tva != null))
			{
				achat.setValue("montantTTC", Utilities.round(ht + tva));
			}
			else if (ht == null || (ht == 0 && tva != null))
			{
				achat.setValue("montantHT", Utilities.round(ttc - tva));
			}
			else if (tva == null || tva == 0)
			{
				achat.setValue("montantTVA", Utilities.round(ttc - ht));
			}
		}
	}

	public JComponent getLeftComponent()
	{
		return (JComponent)editView.getLeftPanel();
	}

	public void setEcriture(CObject ecriture)
	{
		editView.setModel(ecriture);
	}

	public CEditView getEditView()
	{
		return editView;
	}

	/**
	 * Starts a new, empty AchatComptant in create mode. The adapter accepts the edit
	 * unconditionally; the real checks happen in creerEcritures when creation ends. On error a
	 * dialog is shown and the form stays open; on success the panel is popped.
	 */
	public void startCreate()
	{
		editView.setModel(new CObject(CClass.get("AchatComptant")));
		getEditView().create(new CEditViewAdapter() {
			@Override
			public boolean confirmEdit(CObject obj)
			{
				return true;
			}
			
			@Override
			public void cancelCreate(CObject obj) {
				getNavigationView().pop();
			}

			@Override
			public void endCreate(CObject obj) {
				CErrorContext error = creerEcritures(obj, true);
				if (error != null)
				{
					Dialogs.error(editView, error.getMessage());
				}
				else
				{
					getNavigationView().pop();
				}
			}
		});
		getEditView().transferFocus();
	}
	
	/**
	 * Validates the purchase, builds both entries, validates them, and runs the transaction only
	 * when create is true. Returns null on success, or the error context from the first stage that
	 * failed.
	 */
	private CErrorContext creerEcritures(CObject achat, boolean create)
	{
		String libelle = (String)achat.getCurrentValue("libelle");
		
		CErrorContext error = new CErrorContext();
		achat.checkValues(error);
		// Returning here, before the supplier is read, is what keeps the lookups below away from
		// an invalid purchase.
		if (error.hasError()) return error;
		
		// The supplier supplies both journals and every account; the bank account comes from the
		// bank journal.
		CObject fournisseur = (CObject)achat.getCurrentValue("fournisseurId");
		
		CObject journalAchat = fournisseur.getCObject("journalAchatId");
		CObject journalBanque = fournisseur.getCObject("journalBanqueId");
		CObject compteFournisseur = fournisseur.getCObject("compteId");
		CObject compteCharge = fournisseur.getCObject("compteAchatId");
		CObject compteTva = fournisseur.getCObject("compteTvaId");
		CObject compteBanque = journalBanque.getCObject("compteBanque");
		
		Double ttc = (Double)achat.getCurrentValue("montantTTC");
		Double ht = (Double)achat.getCurrentValue("montantHT");
		Double tva = (Double)achat.getCurrentValue("montantTVA");
		
		// Création de l'écriture et de ses lignes
		
		CObject ecriture = new CObject(CClass.get("Ecriture"));
		ecriture.setValue("date", achat.getCurrentValue("date"));
		ecriture.setValue("journalId", journalAchat);
		ecriture.setValue("lignes", new CSimpleObjectSet(CClass.get("LigneEcriture")));
		ecriture.setValue("libelle", libelle);
		ecriture.setValue("piece", achat.getCurrentValue("piece"));
		
		// Compte fournisseur au crédit (TTC)
		{
			CObject ligne = new CObject(CClass.get("LigneEcriture"));
			ligne.setValue("compteId", compteFournisseur);
			ligne.setValue("libelle", libelle);
			ligne.setValue("montant", ttc);
			ligne.setValue("sens", M.ENUM_CREDIT);
			ecriture.addToRelation("lignes", ligne);
		}
		
		// Compte de charge au débit (HT)
		{
			CObject ligne = new CObject(CClass.get("LigneEcriture"));
			ligne.setValue("compteId", compteCharge);
			ligne.setValue("libelle", libelle);
			ligne.setValue("montant", ht);
			ligne.setValue("sens", M.ENUM_DEBIT);
			ecriture.addToRelation("lignes", ligne);
		}
		
		// Compte de TVA au débit, seulement si la TVA est positive
		if (tva > 0)
		{
			CObject ligne = new CObject(CClass.get("LigneEcriture"));
			ligne.setValue("compteId", compteTva);
			ligne.setValue("libelle", libelle);
			ligne.setValue("montant", tva);
			ligne.setValue("sens", M.ENUM_DEBIT);
			ecriture.addToRelation("lignes", ligne);			
		}
		
		// Création de l'écriture et de ses lignes (règlement)
		
		String libelleReglement = "Règlement " + libelle;
		
		// The payment entry gets no piece value and no attached documents.
		CObject ecritureb = new CObject(CClass.get("Ecriture"));
		ecritureb.setValue("date", achat.getCurrentValue("date"));
		ecritureb.setValue("journalId", journalBanque);
		ecritureb.setValue("lignes", new CSimpleObjectSet(CClass.get("LigneEcriture")));
		ecritureb.setValue("libelle", libelleReglement);

		// Compte de banque au crédit
		{
			CObject ligne = new CObject(CClass.get("LigneEcriture"));
			ligne.setValue("compteId", compteBanque);
			ligne.setValue("libelle", libelleReglement);
			ligne.setValue("montant", ttc);
			ligne.setValue("sens", M.ENUM_CREDIT);
			ecritureb.addToRelation("lignes", ligne);
		}

		// Compte fournisseur au débit
		{
			CObject ligne = new CObject(CClass.get("LigneEcriture"));
			ligne.setValue("compteId", compteFournisseur);
			ligne.setValue("libelle", libelleReglement);
			ligne.setValue("montant", ttc);
			ligne.setValue("sens", M.ENUM_DEBIT);
			ecritureb.addToRelation("lignes", ligne);
		}

		// Each document becomes a new PieceEcriture carrying the same image, thumbnail and name.
		CObjectSet pieces = (CObjectSet)achat.getCurrentValue("pieces");
		for (CObject pieceFacture : pieces)
		{
			CObject piece = new CObject(CClass.get("PieceEcriture"));
			piece.setValue("image", pieceFacture.getCurrentValue("image"));
			piece.setValue("thumb", pieceFacture.getCurrentValue("thumb"));
			piece.setValue("nom", pieceFacture.getCurrentValue("nom"));
			ecriture.addToRelation("pieces", piece);
		}

		// Both entries are checked with the same error context before anything is saved, so
		// neither is created if either one fails.
		ecriture.checkValues(error);
		if (error.hasError()) return error;

		ecritureb.checkValues(error);
		if (error.hasError()) return error;
		
		if (create)
		{
			// Both entries are created in one transaction run.
			CTransaction t = new CTransaction();
			t.addCreate(ecriture);
			t.addCreate(ecritureb);
			CSession.getInstance().runTransaction(t);
		}
		
		return null;
	}

}

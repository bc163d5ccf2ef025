/*
 * Runs the cheque-deposit screen, an edit view on a RemiseCheque object that becomes accounting
 * data once the user confirms. startCreate installs a fresh object and a CEditViewAdapter. When
 * creation ends, creerRemise builds an Ecriture with a bank line, an optional adjustment line and
 * a third-party line. It marks the selected third-party lines and their invoices as settled and
 * records a ChequeARemettre, all queued in one CTransaction. The transaction runs only if the
 * Ecriture passes checkValues. Otherwise the error is toasted and the screen stays open; on
 * success the screen is popped from the navigation view.
 */
package com.dormetor.compta.view;

import com.dormetor.compta.M;
import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CErrorContext;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.CSimpleObjectSet;
import com.dormetor.kit.model.CTransaction;
import com.dormetor.kit.view.CEditView;
import com.dormetor.kit.view.event.CEditViewAdapter;
import com.dormetor.kit.view.field.CAssociationFieldView;
import com.dormetor.ui.Dialogs;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.NavigationPanel;
import com.dormetor.ui.UIUtilities;
import com.dormetor.util.Log;

import javax.swing.JComponent;

public class RemiseChequesView extends NavigationPanel {

    private CEditView editView;

    /**
     * Metadata for RemiseCheque, looked up once per view; it types every model given to the editor
     * and is used to find the journalId field view.
     */
    private CClass rclass = CClass.get("RemiseCheque");

    public RemiseChequesView() {
        editView = new CEditView(rclass);

        setComponent(editView);
        setTitle("Remise de chèque");
        editView.installShortcuts(editView);

        if (Graphe.FLAT) {
            editView.setFlat();
        }
    }

    @Override
    public JComponent getLeftComponent() {
        return (JComponent) editView.getLeftPanel();
    }

    public CEditView getEditView() {
        return editView;
    }

    /**
     * Each call replaces the model with a new empty RemiseCheque, discarding whatever was entered
     * before, then re-arms the editor with a new adapter, so callers run it before pushing the
     * view.
     */
    public void startCreate() {

        // éditeur d'écriture
        editView.setModel(new CObject(rclass));

        // préselectionne le journal de banque
        CAssociationFieldView jview = (CAssociationFieldView) editView.getObjectView().getFieldView(rclass.getField("journalId"));
        if (jview.getModel().getSize() >= 2) {
            jview.setSelectedIndex(1);
        }

        // l'appel à create durne le tour de vis : l'objet est édité et l'interface configurée
        getEditView().create(new CEditViewAdapter() {
            @Override
            public boolean confirmEdit(CObject obj) {
                CObjectSet lignes = (CObjectSet) obj.getCurrentValue("lignes");
                if ((lignes != null) && (lignes.size() != 0)) {
                    return true;
                }
                if (UIUtilities.showTwoButtonsDialog(editView, "Vous n'avez sélectionné aucune ligne à rapprocher avec le règlement.", "Confirmation", "Continuer sans rapprocher", "Annuler")) {
                    return true;
                }

                return false;
            }

            @Override
            public void cancelCreate(CObject obj) {
                getNavigationView().pop();
            }

            @Override
            public void endCreate(CObject obj) {
                CErrorContext error = creerRemise(obj);
                if (error != null) {
                    Dialogs.toaster(editView, error.getMessage());
                } else {
                    getNavigationView().pop();
                }
            }
        });

        getEditView().transferFocus();
    }

    /**
     * Returns null once the transaction has run, or the checkValues error context without running
     * anything. montant is unboxed directly so it must be set, while a missing difference counts
     * as 0.
     */
    private CErrorContext creerRemise(CObject remise) {
        double montant = ((Double) remise.getCurrentValue("montant")).doubleValue();
        Double diffAcceptee = (Double) remise.getCurrentValue("difference");
        diffAcceptee = diffAcceptee == null ? new Double(0) : diffAcceptee;
        CObject journal = (CObject) remise.getCurrentValue("journalId");
        String libelle = (String) remise.getCurrentValue("libelle");

        // recupere les lignes
        CObjectSet lignesTiers = (CObjectSet) remise.getCurrentValue("lignes");
        if (lignesTiers == null) {
            lignesTiers = new CSimpleObjectSet(CClass.get("LigneEcriture"));
        }

        // calcule la différence
        double sum = ComptaUtils.sumDebit(lignesTiers.toList());
        double diff = montant - sum;

        // ecriture
        CObject compteBanque = (CObject) journal.getValue("compteBanque");
        CObject compteTiers = (CObject) remise.getCurrentValue("compteId");
        String texte = "";

        CTransaction t = new CTransaction();

        // créé l'écriture
        CObject ecriture = new CObject(CClass.get("Ecriture"));
        // The Ecriture is registered for creation before it is filled; its lines are not added to
        // the transaction separately but travel inside it through its lignes value.
        t.addCreate(ecriture);
        ecriture.setValue("libelle", libelle);
        ecriture.setValue("journalId", journal);
        ecriture.setValue("date", remise.getCurrentValue("date"));
        ecriture.setValue("piece", remise.getCurrentValue("piece")); // reprend la pièce du chèque

        // ajoute la ligne de banque
        CObjectSet lignes = new CSimpleObjectSet(CClass.get("LigneEcriture"));
        ecriture.setValue("lignes", lignes);
        CObject lineBanque = new CObject(CClass.get("LigneEcriture"));
        lineBanque.setValue("debit", new Double(montant)); // debit en banque
        lineBanque.setValue("compteId", compteBanque);
        lineBanque.setValue("libelle", libelle);
        lignes.addObject(lineBanque);

        // ajoute une régul éventuelle
        if (diffAcceptee.doubleValue() != 0) {
            Log.trace("on passe une regul");
            boolean isProduit = diffAcceptee.doubleValue() > 0;
            CObject compteRegul = (CObject) remise.getCurrentValue(isProduit ? "compteProduitId" : "compteChargeId");
            CObject line1 = new CObject(CClass.get("LigneEcriture"));
            line1.setValue("credit", remise.getCurrentValue("montant"));
            line1.setValue("compteId", compteRegul);
            line1.setValue("libelle", libelle);
            line1.setValue(isProduit ? "credit" : "debit", new Double((Math.abs(diffAcceptee.doubleValue()))));
            lignes.addObject(line1);
        }

        // ajoute la ligne client/fournisseur
        CObject lineTiers = new CObject(CClass.get("LigneEcriture"));
        // The third-party credit is the amount net of the accepted difference; with no difference
        // it equals the bank debit.
        lineTiers.setValue("credit", new Double(montant - diffAcceptee.doubleValue()));
        lineTiers.setValue("compteId", compteTiers);
        lineTiers.setValue("libelle", libelle);
        lineTiers.setValue("pointage", diff == 0 ? M.ENUM_POINTEE : M.ENUM_NON_POINTEE);
        lineTiers.setValue("lettrage", "règl. " + remise.getCurrentValue("piece"));
        lignes.addObject(lineTiers);

        // pointe les lignes sélectionnees
        for (CObject ligne : lignesTiers) {
            ligne.setValue("pointage", diff == 0 ? M.ENUM_POINTEE : M.ENUM_NON_POINTEE);
            ligne.setValue("lettrage", "règl. " + remise.getCurrentValue("piece"));
            CObject ecritureLigne = ComptaUtils.getEcriture(ligne);
            texte += texte.length() > 0 ? " - " : "";
            texte += ecritureLigne.getFormattedValue("piece");
            t.addUpdate(ligne);

            // met à jour la facture
            maybeUpdateFacture(ligne, remise, t);
        }

        // ajoute le chèque à remettre
        CObject cheque = new CObject(CClass.get("ChequeARemettre"));
        t.addCreate(cheque);
        cheque.setValue("montant", new Double(montant));
        cheque.setValue("tireur", remise.getCurrentValue("tireur"));
        cheque.setValue("journalId", remise.getCurrentValue("journalId"));
        cheque.setValue("modeReglement", remise.getCurrentValue("modeReglement"));
        // note : le journal d'encaissement est le même que celui de l'écriture
        cheque.setValue("texte", texte);

        // vérifie les erreurs
        CErrorContext error = new CErrorContext();
        // Only the new Ecriture is validated here; the updated lines, invoices and the cheque are
        // queued without a check of their own.
        ecriture.checkValues(error);
        if (error.hasError()) {
            return error;
        }

        // valide la remise
        CSession.getInstance().runTransaction(t);

        return null;
    }

    /**
     * Lines with no linked invoice are skipped; otherwise the invoice is marked settled with the
     * deposit's payment mode, date and piece, and queued in the same transaction as the entry.
     */
    private void maybeUpdateFacture(CObject ligne, CObject remise, CTransaction t) {
        CObject facture = ComptaUtils.getFacture(ligne);
        if (facture != null) {
            facture.setValue("etat", M.ENUM_REGLEE);
            facture.setValue("modeReglement", remise.getCurrentValue("modeReglement"));
            facture.setValue("dateReglement", remise.getCurrentValue("date"));
            facture.setValue("numeroReglement", remise.getCurrentValue("piece"));
            t.addUpdate(facture);
        }
    }

}

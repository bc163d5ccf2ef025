/*
 * Provides the supplier-invoice actions of the accounting module: creating, deleting, posting
 * purchase entries, paying, printing cheque letters and lists, duplicating and archiving. Each
 * nested action works on the invoices selected in its CActionContext. The payment action hands
 * cheque printing to the edit action registered as "__EDIT_TEMPLATE" on the invoice class. Posting
 * first builds the "Ecriture" objects in memory and shows them for confirmation. It then saves the
 * entries and the invoice state changes together in one CTransaction. Payment checks the
 * selection, fills a reusable form, validates it from the dialog listener and passes the actual
 * entries to FactureFournisseurModel.passerEcritures.
 */
package com.dormetor.compta.action;

import com.dormetor.compta.M;
import com.dormetor.compta.listener.ElementFactureFournisseurListener;
import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.compta.misc.FactureFournisseurModel;
import com.dormetor.compta.ui.EcritureView;
import com.dormetor.ext.app.DormeTor;
import com.dormetor.kit.action.CArchiveAction;
import com.dormetor.kit.action.CCreateAction;
import com.dormetor.kit.action.CDeleteAction;
import com.dormetor.kit.action.CEditTemplateAction;
import com.dormetor.kit.model.CAction;
import com.dormetor.kit.model.CActionContext;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.CSimpleObjectSet;
import com.dormetor.kit.model.CTransaction;
import com.dormetor.kit.model.CUtilities;
import com.dormetor.kit.model.field.CEnumField;
import com.dormetor.kit.model.field.CEnumValue;
import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.kit.template.CTemplateAdapter;
import com.dormetor.kit.template.CTemplateListener;
import com.dormetor.kit.template.CWriter;
import com.dormetor.kit.template.element.table.CBasicTableSource;
import com.dormetor.kit.template.element.table.CTableSource;
import com.dormetor.kit.view.CClassComboBoxModel;
import com.dormetor.kit.view.CListDetailView;
import com.dormetor.kit.view.field.CAssociationFieldView;
import com.dormetor.kit.view.field.CEnumFieldView;
import com.dormetor.kit.view.ui.CLabel;
import com.dormetor.ui.DatePicker;
import com.dormetor.ui.Dialogs;
import com.dormetor.ui.FieldPanel2;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.JLayout;
import com.dormetor.ui.SegmentGroup;
import com.dormetor.ui.SmartDialog;
import com.dormetor.ui.SmartDialogListener;
import com.dormetor.ui.UIUtilities;
import com.dormetor.ui.look.SmartTextField;
import com.dormetor.util.AmountToFrenchString;
import com.dormetor.util.Command;
import com.dormetor.util.Log;
import com.dormetor.util.Resources;
import com.dormetor.util.Utilities;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Holder for the nested action classes; it keeps no state of its own.
 */
public class FactureFournisseurActions
{

    /**
     * Create action that opens every new invoice with one empty element line and can preset the
     * supplier chosen for the previous invoice.
     */
    public static class CreateFactureFournisseurAction extends CCreateAction
    {

        /**
         * Supplier of the last invoice saved through this action instance. It stays null until a
         * first save, so reuse before any save presets no supplier.
         */
        private CObject lastFournisseur = null;

        @Override
        protected CObject createObject(Component parent, CClass cclass)
        {
            CObject obj = super.createObject(parent, cclass);
            // The invoice starts with one ElementFactureFournisseur, parented to it and added to
            // its "elements" set, so the form opens with a line ready to fill.
            CObject element = new CObject(CClass.get("ElementFactureFournisseur"));
            element.setParent(obj);
            ((CObjectSet) obj.getCurrentValue("elements")).addObject(element);

            // With the "reuseFournisseur" preference on, the supplier is preset from the previous
            // save of this same action instance.
            if(DormeTor.getInstance().getPrefs().getBoolean("reuseFournisseur"))
            {
                obj.setValue("fournisseurId", lastFournisseur);
            }

            // With "dateJourFournisseur" off, the date coming from super.createObject is cleared
            // so the user has to enter it; with it on, that date is kept.
            if(!DormeTor.getInstance().getPrefs().getBoolean("dateJourFournisseur"))
            {
                obj.setValue("date", null);
            }
            return obj;
        }

        @Override
        protected void updateObject(Component parent, CObject obj)
        {
            // The supplier is read after super.updateObject, so the remembered value is the one
            // that was actually saved.
            super.updateObject(parent, obj);
            lastFournisseur = (CObject) obj.getCurrentValue("fournisseurId");
        }

    }

    /**
     * Delete action that warns when any selected invoice is flagged for the fees calculation. The
     * deletion then goes ahead through the parent action in every case.
     */
    public static class DeleteFactureFournisseurAction extends CDeleteAction
    {

        @Override
        public void doAction(CActionContext context)
        {
            boolean hasHonoraire = false;
            for(CObject facture : context.getContext())
            {
                // The flag is OR-ed over the whole selection. Each invoice needs an "honoraires"
                // value, because equals is called on it.
                hasHonoraire |= facture.getEnum("honoraires").equals(M.ENUM_OUI);
            }

            if(hasHonoraire)
            {
                // This dialog only informs the user; nothing here stops the call to super.doAction
                // below.
                Dialogs.error(context.getView(),
                 "Attention, vous allez supprimer des factures fournisseur qui sont utilisées pour le calcul d\'honoraires");
            }
            super.doAction(context);
        }

    }

    /**
     * Posts the purchase entries of one or more invoices. The steps are: confirm re-posting, check
     * the supplier accounts, build the entries in memory, preview them, then save everything in
     * one transaction.
     */
    public static class ComptabiliserFactureFournisseurAction extends CAction
    {

        public ComptabiliserFactureFournisseurAction()
        {
            super("comptabiliserFactureFournisseur");
            setName("Comptabiliser");
            setTip("Passer les écritures d\'achat correspondant à ces factures");
            setIcon("img/comptabiliser.png");
            // At least one invoice must be selected, with no upper limit.
            setMinArgs(1);
            setMaxArgs(Integer.MAX_VALUE);
        }

        @Override
        public void doAction(CActionContext ac) throws RuntimeException
        {

            List<CObject> factures = ac.getContext();

            // compte des factures déjà comptabilisées s'il y en a
            int bad = 0;
            // Counts invoices whose state id differs from the "nouvelle" state. With three
            // invoices, one of them already posted, bad is 1 and the singular message is shown.
            for(CObject facture : factures)
            {
                if(!facture.getEnum("etat").getId().equals(M.ENUM_NOUVELLE.getId()))
                {
                    bad++;
                }
            }

            if(bad > 0)
            {
                String msg = bad == 1 ? "La facture a déjà été comptabilisée, voulez-vous poursuivre ?"
                 : "Certaines factures ont déjà été comptabilisées, voulez-vous poursuivre ?";
                // Cancel leaves everything untouched. Confirm lets invoices that are already
                // posted be posted again, which produces new entries for them.
                if(!UIUtilities.showTwoButtonsDialog(ac.getView(), msg, "Confirmer", "Comptabiliser", "Annuler"))
                {
                    return;
                }
            }

            // verification des comptes
            String badc = null;
            // Stops at the first supplier that lacks either an account or a purchase journal,
            // because creerEcriture reads both.
            for(CObject facture : factures)
            {
                CObject fournisseur = facture.getCObject("fournisseurId");
                if(fournisseur.getValue("compteId") == null)
                {
                    badc = new StringBuilder("Le compte du fournisseur '").append(fournisseur.getName()).append(
                     "' n'est pas renseigné").toString();
                    break;
                }
                if(fournisseur.getValue("journalAchatId") == null)
                {
                    badc = new StringBuilder("Le journal d'achat du fournisseur '").append(fournisseur.getName()).append(
                     "' n'est pas renseigné").toString();
                    break;
                }
            }

            if(badc != null)
            {
                UIUtilities.showErrorDialog(ac.getView(), "Les comptes des fournisseurs doivent être renseignés");
                return;
            }

            // créer les écritures
            List<CObject> ecritures = new ArrayList<>();
            // Builds every entry before any is shown. A failure on one invoice ends the action,
            // and nothing is saved.
            for(CObject facture : factures)
            {
                try
                {
                    ecritures.add(creerEcriture(facture));
                }
                catch(Exception e)
                {
                    UIUtilities.showErrorDialog(ac.getView(), "Erreur lors des écritures", e);
                    return;
                }
            }

            // panel de visualisation des écritures
            JPanel p = new JPanel(new JLayout(JLayout.VERTICAL, JLayout.LEFT, 5));
            p.setOpaque(false);
            // One EcritureView per entry, stacked vertically in the order of the selection.
            for(CObject ecriture : ecritures)
            {
                EcritureView view = new EcritureView();
                view.setEcriture(ecriture);
                p.add(view);
            }
            // The preferred height is fixed at 400 pixels whatever the content, so a long list
            // scrolls inside the dialog. The width follows the content, because the horizontal
            // scroll bar is disabled.
            JScrollPane scroll = new JScrollPane(p) {

                @Override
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
            scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

            // SmartDialog returns the label of the clicked button. Only the exact "Passer les
            // écritures" label below leads to saving.
            Object ret = SmartDialog.showDialog(ac.getView(), "Comptabiliser les écritures",
             Resources.getIcon("img/ecriture.png"), "Comptabiliser les factures d\'achat",
             "Les écritures suivantes vont être passées", scroll, null,
             new String[]{"Passer les écritures", "Annuler"});

            if("Passer les écritures".equals(ret))
            {
                try
                {
                    // One transaction creates the entries and updates the invoices together. A
                    // CException from it is reported, and none of its changes are confirmed to the
                    // user.
                    CTransaction t = new CTransaction();
                    // on créé les écritures
                    for(CObject ecriture : ecritures)
                    {
                        t.addCreate(ecriture);
                    }
                    // on passe les factures à l'état Comptabilisee
                    for(CObject facture : factures)
                    {
                        // Besides the new state, this update also carries the "ecritureAchatId"
                        // link that creerEcriture set on the invoice.
                        facture.setValue("etat", M.ENUM_COMPTABILISEE);
                        t.addUpdate(facture);
                    }
                    CSession.getInstance().runTransaction(t);
                    // The message is singular for one entry; otherwise it gives the count, for
                    // example "Les 3 écritures ont été passées".
                    Dialogs.toaster(ac.getView(),
                     ecritures.size() == 1 ? "L\'écriture a été passée" : "Les " + ecritures.size()
                     + " écritures ont été passées");
                }
                catch(CException e)
                {
                    UIUtilities.showErrorDialog(ac.getView(), "Erreur lors des écritures", e);
                }

            }

        }

        /**
         * Builds one unsaved purchase entry for an invoice. The header comes from the invoice and
         * its supplier's journal, the attached documents are copied, and there is one line per
         * non-zero account amount. The invoice is linked to the entry in memory.
         */
        private CObject creerEcriture(CObject facture) throws Exception
        {
            CObject fournisseur = facture.getCObject("fournisseurId");
            CObject cpteFournisseur = fournisseur.getCObject("compteId");
            CObject journal = fournisseur.getCObject("journalAchatId");

            CObject ecriture = new CObject(CClass.get("Ecriture"));

            ecriture.setValue("libelle", facture.getString("intitule"));
            ecriture.setValue("date", facture.getValue("date"));
            ecriture.setValue("piece", "Facture " + facture.getFormattedValue("reference"));
            ecriture.setValue("journalId", journal);

            // y mettre les pieces
            ((CSimpleObjectSet) ecriture.getCurrentValue("lignes")).removeAll();
            CObjectSet piecesFacture = facture.getCObjectSet("pieces");
            for(CObject pieceFacture : piecesFacture)
            {
                // Each invoice document becomes a new PieceEcriture carrying the same image, thumb
                // and nom values.
                CObject piece = new CObject(CClass.get("PieceEcriture"));
                piece.setValue("image", pieceFacture.getValue("image"));
                piece.setValue("thumb", pieceFacture.getValue("thumb"));
                piece.setValue("nom", pieceFacture.getValue("nom"));
                ((CObjectSet) ecriture.getCurrentValue("pieces")).addObject(piece);
            }

            // déterminer les lignes par compte
            LinkedHashMap<CObject, Double> valeurs = FactureFournisseurModel.creerValeurs(facture, cpteFournisseur);
            // creerValeurs maps each account, the supplier account included, to a signed amount.
            // The LinkedHashMap keeps its insertion order, so the lines appear in that order.
            for(CObject compte : valeurs.keySet())
            {
                // The line amount is always positive, and the sign only chooses the side. For
                // example, supplier 120 gives credit 120, a charge account at 100 gives debit 100,
                // and a charge account at -20 gives credit 20.
                Double montant = Math.abs(valeurs.get(compte));
                // Accounts whose amount is zero get no line.
                if(montant != 0)
                {
                    CObject ligne = new CObject(CClass.get("LigneEcriture"));
                    ligne.setValue("compteId", compte);
                    ligne.setValue("libelle", facture.getString("intitule"));
                    ligne.setValue("montant", montant);
                    CEnumValue sensFournisseur = (valeurs.get(compte) < 0) ? M.ENUM_DEBIT : M.ENUM_CREDIT;
                    CEnumValue sensCharge = (valeurs.get(compte) < 0) ? M.ENUM_CREDIT : M.ENUM_DEBIT;
                    // The supplier account is recognised by reference equality with
                    // cpteFournisseur. Its side is the opposite of a charge account with the same
                    // sign, so a negative supplier amount is a debit.
                    ligne.setValue("sens", (compte == cpteFournisseur) ? sensFournisseur : sensCharge);
                    ((CSimpleObjectSet) ecriture.getCurrentValue("lignes")).addObject(ligne);
                }
            }

            // Sets the link on the invoice only in memory; the posting transaction saves it along
            // with the invoice update.
            facture.setValue("ecritureAchatId", ecriture);

            return ecriture;
        }
    }

    /**
     * Payment action. It shows a form with type (normal or direct), journal, date, beneficiary,
     * mode and number, validates it, and lets FactureFournisseurModel.passerEcritures create the
     * payment entries. It also listens to the journal and mode fields so it can propose the next
     * cheque number.
     */
    public static class ReglerFactureFournisseurAction extends CAction implements ActionListener
    {

        /**
         * The form is built on first use and then reused. All the field components below keep
         * their values between calls, except those reset in doAction.
         */
        FieldPanel2 fp;

        SegmentGroup type;
        CAssociationFieldView journal;
        CAssociationFieldView beneficiaire;
        DatePicker datePicker;
        CEnumFieldView modeReglement;
        SmartTextField noReglement;
        JCheckBox regrouper;

        JLabel help;
        CLabel error, typeLabel, journalLabel, beneficiaireLabel, dateLabel, modeReglementLabel, noReglementLabel;

        /**
         * Help texts shown under the type selector, switched by its change listener: index 0 uses
         * helpNormal and index 1 uses helpDirect.
         */
        String helpNormal = "passe une écriture fournisseur/banque et rapproche l\'écriture d\'achat";
        String helpDirect = "passe une écriture en recette/dépense";

        /**
         * Selection of the current call. The dialog listener and hasSameFournisseur also read it.
         */
        List<CObject> factures;

        public ReglerFactureFournisseurAction()
        {
            super("reglerFactureFournisseur");
            setMaxArgs(Integer.MAX_VALUE);
            setIcon("img/coins.png");
            addShortcutKey("R");
            setTip("Régler");
        }

        @Override
        public void doAction(CActionContext context) throws RuntimeException
        {

            // on vérifie l'état
            factures = context.getContext();
            // The first invoice sets the reference supplier and state. With an empty selection,
            // get(0) throws.
            CObject fournisseur = factures.get(0).getCObject("fournisseurId");
            CEnumValue etat = factures.get(0).getEnum("etat");

            // Every invoice must share the first one's state. The same-supplier rule only applies
            // when that state is "comptabilisée": two new invoices from different suppliers pass,
            // two posted ones do not. Suppliers are compared by reference.
            for(int i = 1; i < factures.size(); i++)
            {
                if(etat.equals(M.ENUM_COMPTABILISEE) && factures.get(i).getCObject("fournisseurId") != fournisseur)
                {
                    Dialogs.toaster(context.getView(),
                     "Toutes les factures à régler doivent avoir le même fournisseur");
                    return;
                }
                if(!factures.get(i).getEnum("etat").equals(etat))
                {
                    Dialogs.toaster(context.getView(),
                     "Toutes les factures à régler doivent avoir le même état");
                    return;
                }

            }

            // Paid invoices cannot be paid again; the message is singular or plural according to
            // the selection size.
            if(etat.equals(M.ENUM_REGLEE))
            {
                Dialogs.toaster(context.getView(),
                 factures.size() == 1 ? "Cette facture est déjà réglée" : "Ces factures sont déjà réglées");
                return;
            }
            // The number is cleared here, and actionPerformed(null) below refills it when the
            // journal and mode allow a proposal.
            maybeCreateView();
            noReglement.setText(null);

            // With several invoices, entry 0 of the beneficiary list means "each invoice's own
            // supplier" and is selected. With one invoice, that entry means nothing chosen, and
            // the invoice's supplier is selected instead.
            if(context.getContext().size() > 1)
            {
                noReglementLabel.setText("1er nº règlement");
                ((CClassComboBoxModel) beneficiaire.getModel()).setNoneValue("Chaque fournisseur");
                beneficiaire.setSelectedIndex(0);
            }
            else
            {
                noReglementLabel.setText("Nº règlement");
                ((CClassComboBoxModel) beneficiaire.getModel()).setNoneValue("(Rien)");
                beneficiaire.setSelectedItem(factures.get(0).getCObject("fournisseurId"));
            }

            // Called directly, without an event, to propose a cheque number from the journal and
            // mode currently shown.
            actionPerformed(null);

            // Only the "Régler" click is checked, with checkValues; its boolean result decides
            // whether the click is accepted. Every other button is accepted as it is.
            SmartDialogListener listener = new SmartDialogListener() {

                @Override
                public boolean buttonClicked(JOptionPane dialog, String string)
                {
                    if(string.equals("Régler"))
                    {
                        return checkValues(dialog, factures);
                    }
                    return true;
                }

            };

            Object ret = SmartDialog.showDialog(context.getView(), "Règlement",
             UIUtilities.getDarkContrastIcon("img/coins.png"), "Règlement fournisseur",
             "Saisissez les paramètres du règlement", fp, listener, new String[]{"Régler", "Annuler"});

            if("Régler".equals(ret))
            {
                // Segment index 1 is "Direct", the same index checkValues and the stored
                // preference use.
                boolean isDirect = type.getSelectedIndex() == 1;
                CEnumValue mode = (CEnumValue) modeReglement.getValue();
                CObject jnl = (CObject) journal.getValue();
                // Entry 0 is the none entry. When it is selected, a null beneficiary is passed,
                // and in the single-invoice case checkValues has already refused it.
                boolean multiple = beneficiaire.getSelectedIndex() == 0;
                FactureFournisseurModel.passerEcritures(factures, isDirect, mode, jnl, datePicker.getDate(),
                 noReglement.getText(), multiple ? null : (CObject) beneficiaire.getSelectedItem(),
                 regrouper.isSelected());
                // Only cheques and letter-cheques offer to print. The edit action is found under
                // "__EDIT_TEMPLATE" and cast, so the invoice class must register an
                // EditFactureFournisseurAction under that id.
                if(mode.equals(M.ENUM_CHEQUE) || mode.equals(M.ENUM_LETTRECHEQUE))
                {
                    String msg = multiple ? "Les règlement ont été effectués, voulez-vous les éditer ?"
                     : "Le règlement a été effectué, voulez-vous l\'éditer ?";
                    boolean editer = UIUtilities.showTwoButtonsDialog(context.getView(), msg, "Edition", "Editer",
                     "Annuler");
                    if(editer)
                    {
                        CClass fclass = factures.get(0).getCClass();
                        EditFactureFournisseurAction editAction = (EditFactureFournisseurAction) fclass.getAction(
                         "__EDIT_TEMPLATE");
                        try
                        {
                            // edit chooses its template from the first invoice's "modeReglement"
                            // value. A printing failure is reported, but the payment itself is
                            // already done.
                            editAction.edit(factures);
                        }
                        catch(Exception e)
                        {
                            Dialogs.error(context.getView(), "Erreur lors de l\'édition du règlement", e);
                        }

                    }
                }
                else
                {
                    Dialogs.toaster(context.getView(), "Règlement effectué");
                }

                // Remembers the chosen type; maybeCreateView restores it the first time the form
                // is built.
                DormeTor.getInstance().getPrefs().setValue("reglementDirect", type.getSelectedIndex() == 1);

            }
        }

        /**
         * Validates the form in a fixed order and stops at the first failure, which marks one
         * label and shows its message through setError. Direct payment requires every invoice to
         * be "nouvelle", and normal payment requires every invoice to be "comptabilisée".
         */
        final boolean checkValues(JOptionPane dialog, List<CObject> factures)
        {
            boolean isDirect = type.getSelectedIndex() == 1;

            for(CObject facture : factures)
            {
                CEnumValue etat = facture.getEnum("etat");
                if(isDirect)
                {
                    if(!M.ENUM_NOUVELLE.equals(etat))
                    {
                        setError(typeLabel, "Le règlement direct se fait sur des factures non comptabilisées");
                        return false;
                    }
                }
                else
                {
                    if(!M.ENUM_COMPTABILISEE.equals(etat))
                    {
                        setError(typeLabel, "Le règlement normal se fait sur des factures comptabilisées");
                        return false;
                    }
                }
            }

            // The journal must exist and have a "compteBanque", because the payment is posted
            // against that bank account.
            CObject jnl = (CObject) journal.getValue();
            if(jnl == null)
            {
                setError(journalLabel, "Le journal doit être renseigné");
                return false;
            }
            else if(jnl.getCObject("compteBanque") == null)
            {
                setError(journalLabel, "Le compte de banque du journal n\'est pas renseigné");
                return false;
            }

            // The date is required and must be accepted by ComptaUtils.isDateOk, which the message
            // describes as an open entry period.
            Date date = datePicker.getDate();
            if(date == null)
            {
                setError(dateLabel, "La date doit être renseignée");
                return false;
            }
            else if(!ComptaUtils.isDateOk(date))
            {
                setError(dateLabel, "La date doit être dans une période de saisie valide");
                return false;
            }

            // Leaving the none entry selected is only allowed with several invoices, where it
            // means each supplier.
            if(beneficiaire.getSelectedIndex() == 0 && factures.size() == 1)
            {
                setError(beneficiaireLabel, "Le bénéficiaire doit être renseigné");
                return false;
            }

            CEnumValue mode = (CEnumValue) modeReglement.getValue();
            if(mode == null)
            {
                setError(modeReglementLabel, "Le mode de règlement doit être renseigné");
                return false;
            }
            else
            {
                String numero = noReglement.getText();
                // The number is required only for cheque and letter-cheque modes; other modes
                // accept an empty number.
                if((mode.equals(M.ENUM_CHEQUE) || mode.equals(M.ENUM_LETTRECHEQUE)) && (numero == null
                 || numero.length() == 0))
                {
                    setError(noReglementLabel, "Le numéro de règlement doit être renseigné pour les chèques");
                    return false;
                }
            }

            return true;
        }

        /**
         * Resets all six field labels to normal before flagging the given one. A null label with "
         * " clears every mark and the message, as maybeCreateView does.
         */
        private void setError(CLabel label, String message)
        {
            typeLabel.setState(CLabel.CLabelState.NORMAL);
            journalLabel.setState(CLabel.CLabelState.NORMAL);
            beneficiaireLabel.setState(CLabel.CLabelState.NORMAL);
            dateLabel.setState(CLabel.CLabelState.NORMAL);
            modeReglementLabel.setState(CLabel.CLabelState.NORMAL);
            noReglementLabel.setState(CLabel.CLabelState.NORMAL);
            if(label != null)
            {
                label.setState(CLabel.CLabelState.ERROR);
            }
            error.setText(message);
        }

        /**
         * Builds the form components once and wires their listeners. It resets the error state on
         * every call.
         */
        private void maybeCreateView()
        {
            if(fp == null)
            {
                type = new SegmentGroup(new String[]{"Normal", "Direct"});
                // The journal list comes from a query run once, when the form is built. Changes to
                // this field trigger actionPerformed.
                journal = new CAssociationFieldView(CSession.getInstance().query(CClass.get("Journal")));
                journal.addActionListener(this);
                datePicker = new DatePicker();
                // The date is preset to today only when the form is built and the preference is
                // on. Later calls keep whatever date was last chosen.
                if(DormeTor.getInstance().getPrefs().getBoolean("dateJourFournisseur"))
                {
                    datePicker.setDate(new Date());
                }

                modeReglement = new CEnumFieldView((CEnumField) CClass.get("FactureFournisseur").getField("modeReglement"));
                modeReglement.addActionListener(this);
                noReglement = new SmartTextField(20);
                help = new JLabel(helpNormal);
                help.setFont(help.getFont().deriveFont(Graphe.SMALL_FONT_SIZE));

                JPanel typePanel = new JPanel(new JLayout(JLayout.VERTICAL, JLayout.LEFT)) {

                    @Override
                    public int getBaseline(int w, int h)
                    {
                        // Reports a baseline 10 pixels above the segment group's own baseline, so
                        // the "Type" label lines up with the stacked selector and help text.
                        return type.getBaseline(w, h) - 10;
                    }


                };

                beneficiaire = new CAssociationFieldView(CSession.getInstance().query(CClass.get("Fournisseur")));
                regrouper = new JCheckBox("Régler ensemble les factures aux mêmes fournisseurs");
                JPanel benefPanel = new JPanel(new JLayout(JLayout.VERTICAL, JLayout.LEFT)) {

                    @Override
                    public int getBaseline(int width, int height)
                    {
                        // Uses the combo box's baseline so the "Bénéficiaire" label lines up with
                        // it rather than with the checkbox below.
                        return beneficiaire.getBaseline(width, height);
                    }

                };
                benefPanel.setOpaque(false);
                benefPanel.add(beneficiaire);
                benefPanel.add(regrouper);
                beneficiaire.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        int index = beneficiaire.getSelectedIndex();
                        // The "regrouper" checkbox keeps its natural size only when the none entry
                        // is selected and some supplier appears twice. Otherwise a 0x0 size hides
                        // it, although its selection is still passed to passerEcritures.
                        regrouper.setPreferredSize(index == 0 && hasSameFournisseur() ? null : new Dimension(0, 0));
                        fp.revalidate();
                        fp.repaint();
                    }

                });

                type.addChangeListener(new ChangeListener() {
                    @Override
                    public void stateChanged(ChangeEvent e)
                    {
                        // Index 0 ("Normal") shows helpNormal; any other index shows helpDirect.
                        help.setText(type.getSelectedIndex() == 0 ? helpNormal : helpDirect);
                    }

                });

                typePanel.setOpaque(false);
                typePanel.add(type);
                typePanel.add(help);

                error = new CLabel(" ");
                error.setState(CLabel.CLabelState.ERROR);

                fp = new FieldPanel2();
                typeLabel = fp.addLabel("Type");
                fp.addComponent(typePanel, FieldPanel2.AlignType.FLOATING_COLUMN);
                fp.newLine();
                journalLabel = fp.addLabel("Journal");
                fp.addComponent(journal, FieldPanel2.AlignType.FLOATING_COLUMN, new JLayout.Constraints(-1));
                fp.newLine();
                dateLabel = fp.addLabel("Date");
                fp.addComponent(datePicker);
                fp.newLine();
                beneficiaireLabel = fp.addLabel("Bénéficiaire");
                fp.addComponent(benefPanel);
                fp.newLine();
                modeReglementLabel = fp.addLabel("Mode");
                fp.addComponent(modeReglement, FieldPanel2.AlignType.FLOATING_COLUMN, new JLayout.Constraints(-1));
                fp.newLine();
                noReglementLabel = fp.addLabel("Nº règlement");
                fp.addComponent(noReglement, FieldPanel2.AlignType.FLOATING_COLUMN, new JLayout.Constraints(-1));
                fp.newLine();
                fp.addComponent(error, FieldPanel2.AlignType.FLOATING, new JLayout.Constraints(-1));

                // The saved type is applied in a later event-loop turn, after the form has been
                // built and laid out.
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run()
                    {
                        type.select(DormeTor.getInstance().getPrefs().getBoolean("reglementDirect") ? 1 : 0, true);
                    }

                });

            }
            setError(null, " ");
        }

        /**
         * Proposes the next cheque number when a journal and a cheque or letter-cheque mode are
         * both chosen and the journal's bank has a "numeroCheque": "1041" gives "1042". Otherwise
         * the field is cleared. A stored value that is not an integer makes parseInt throw
         * NumberFormatException.
         */
        @Override
        public void actionPerformed(ActionEvent e)
        {
            CObject jnl = (CObject) journal.getValue();
            CEnumValue mode = (CEnumValue) modeReglement.getValue();
            if(jnl != null && (mode != null && (mode.equals(M.ENUM_CHEQUE) || mode.equals(M.ENUM_LETTRECHEQUE))))
            {

                CObject banque = ComptaUtils.getBanque(jnl);
                if(banque != null && banque.getValue("numeroCheque") != null)
                {
                    int noCheque = Integer.parseInt(banque.getString("numeroCheque"));
                    noCheque++;
                    noReglement.setText(String.valueOf(noCheque));
                    return;
                }
            }
            noReglement.setText(null);

        }

        /**
         * True as soon as a supplier appears a second time. For example, A, B, A gives true, A, B
         * gives false, and a single invoice always gives false. Suppliers are found with
         * List.contains, which uses equals.
         */
        final boolean hasSameFournisseur()
        {
            if(factures.size() > 1)
            {
                List<CObject> fournisseurs = new ArrayList<>();
                for(CObject facture : factures)
                {
                    if(fournisseurs.contains(facture.getCObject("fournisseurId")))
                    {
                        return true;
                    }
                    fournisseurs.add(facture.getCObject("fournisseurId"));
                }
                return false;
            }
            return false;
        }

    }

    /**
     * Prints invoices with three templates. The cheque letter and the simple letter share one XML
     * file and differ only by the "cheque" property; "Liste" prints a table of invoices. Templates
     * are told apart by reference.
     */
    public static class EditFactureFournisseurAction extends CEditTemplateAction
    {

        TemplateConfig lettreCheque = new TemplateConfig("Lettre-chèque", "templates/pdf/lettre-cheque.xml");

        private TemplateConfig lettreSimple;

        private TemplateConfig listConfig;

        public EditFactureFournisseurAction()
        {
            addTemplate(lettreCheque);

            lettreSimple = new TemplateConfig("Lettre simple", "templates/pdf/lettre-cheque.xml");
            addTemplate(lettreSimple);

            listConfig = new TemplateConfig("Liste", "templates/pdf/factures-fournisseurs.xml");
            addTemplate(listConfig);
        }

        /**
         * For the two letter templates, every invoice must have a payment mode and a beneficiary;
         * otherwise a CException ends the printing. The selection is then reduced to one invoice
         * per payment, so each payment prints one letter.
         */
        @Override
        public File createPdf(List<CObject> objects, TemplateConfig template) throws Exception
        {
            if(template == lettreCheque || template == lettreSimple)
            {
                // check que les réglements ont des infos
                for(CObject facture : objects)
                {
                    if(facture.getEnum("modeReglement") == null)
                    {
                        throw new CException("Les modes de règlement doivent être renseignés");
                    }
                    if(facture.getValue("beneficiaire") == null)
                    {
                        throw new CException("Les bénéficiaires doivent être renseignés");
                    }
                }

                // une seule facture par règlement
                Set<CObject> real = new LinkedHashSet<>();
                // getFactures finds the invoices sharing the same number, date and beneficiary of
                // payment. The group's first member is kept unless some member is already kept.
                // For example, F1 and F2 paid together and F3 paid alone give two letters. The
                // group is expected to contain at least the item itself.
                for(CObject item : objects)
                {
                    List<CObject> liees = getFactures(item).toList();
                    boolean deja = false;
                    for(CObject r : real)
                    {
                        deja |= liees.contains(r);
                    }
                    if(!deja)
                    {
                        real.add(liees.get(0));
                    }
                }

                return super.createPdf(new ArrayList<>(real), template);
            }
            return super.createPdf(objects, template);
        }

        /**
         * Prints the payment of the given invoices. A first invoice in letter-cheque mode gets the
         * cheque template, and any other mode gets the simple letter. The resulting file is opened
         * with Command.openFile.
         */
        public void edit(List<CObject> factures) throws Exception
        {
            CEnumValue mode = factures.get(0).getEnum("modeReglement");
            File file = createPdf(factures, mode.equals(M.ENUM_LETTRECHEQUE) ? lettreCheque : lettreSimple);
            Command.openFile(file);

        }

        @Override
        protected CTemplateListener createTemplateHelper(TemplateConfig template, final List<CObject> objects)
        {
            // Letter templates get a per-object helper that fills the payment fields. The list
            // template gets fixed properties with the invoice table and the company.
            if(template == lettreCheque || template == lettreSimple)
            {
                CTemplateAdapter helper = new CTemplateAdapter() {

                    @Override
                    public void prepareObject(CWriter writer, CObject object)
                    {
                        // Runs for each printed invoice, which stands for its whole payment group:
                        // the amount and the invoice table cover every invoice of the group.
                        if(object != null)
                        {
                            CObjectSet factures = getFactures(object);

                            CObject ecritureRglt = object.getCObject("ecritureReglementId");
                            // The bank comes from the journal of the payment entry. When no bank
                            // is found the header stays on, and updateEmplacements then throws for
                            // that same journal.
                            CObject banque = ComptaUtils.getBanque(ecritureRglt.getCObject("journalId"));

                            boolean entete = true;
                            if(banque != null)
                            {
                                entete = M.ENUM_OUI.equals(banque.getEnum("enteteLettreCheque"));
                            }

                            double montant = factures.sum("totalTTC");

                            writer.setProperty("entete", entete);
                            writer.setProperty("montant", Utilities.format2(montant));
                            writer.setProperty("ville", getVille());
                            String montantLettres = AmountToFrenchString.convert(montant);
                            // The amount in words is split into chunks of at most 60 characters.
                            // Each of the three lines is padded by Utilities.alignLeft to 60 with
                            // '*', and missing lines are padded from an empty string.
                            String[] split = AmountToFrenchString.splitAmount(montantLettres, 60);
                            writer.setProperty("montantLettres1",
                             Utilities.alignLeft(split[0], 60, '*'));
                            writer.setProperty("montantLettres2",
                             Utilities.alignLeft(split.length > 1 ? split[1] : "", 60, '*'));
                            writer.setProperty("montantLettres3",
                             Utilities.alignLeft(split.length > 2 ? split[2] : "", 60, '*'));
                            writer.setProperty("beneficiaire", object.getCObject("fournisseurId").getName());
                            writer.setProperty("cheque", template == lettreCheque);
                            writer.setProperty("reglements", createReglementsTableSource(factures));
                            // The number printed is the one of the first invoice in the group
                            // returned by getFactures.
                            writer.setProperty("numero", factures.get(0).getFormattedValue("numeroReglement"));

                            updateEmplacements(writer, object);
                        }
                    }

                };

                // The currency properties are set on the helper itself, so they apply to every
                // printed object.
                helper.setProperty("monnaieLettres", "euros");
                helper.setProperty("monnaie", "€");
                return helper;

            }
            else
            {
                CTemplateAdapter helper = new CTemplateAdapter();
                helper.setProperty("titre", "Factures fournisseurs");
                helper.setProperty("factures", createFacturesTableSource(objects));
                helper.setProperty("societe", ComptaUtils.getSociete());
                return helper;
            }
        }

        final String getVille()
        {

            // Removes the three spellings of "CEDEX" and then the digits from the company's city,
            // so the letter shows the place name alone.
            String ville = ComptaUtils.getSociete().getFormattedValue("ville");
            ville = ville.replace("CEDEX", "");
            ville = ville.replace("cedex", "");
            ville = ville.replace("Cedex", "");
            ville = Utilities.removeDigits(ville);
            ville = ville.trim();
            return ville;
        }

        /**
         * One row per invoice (title, reference, date, total including tax), then a bold total row
         * whose sum is formatted with Utilities.format2.
         */
        protected CBasicTableSource createReglementsTableSource(CObjectSet factures)
        {
            CBasicTableSource src = new CBasicTableSource();
            for(CObject facture : factures)
            {
                src.addRow(new Object[]{facture.getString("intitule"), facture.getFormattedValue("reference"),
                          facture.getFormattedValue("date"), facture.getFormattedValue("totalTTC")});
            }
            src.addBoldRow(new Object[]{"Total", "", "", Utilities.format2(factures.sum("totalTTC"))});
            return src;
        }

        /**
         * Same layout for the list template, but with the supplier in the first column and the
         * total computed by CUtilities.sum over the plain list.
         */
        public CTableSource createFacturesTableSource(List<CObject> factures)
        {
            CBasicTableSource src = new CBasicTableSource();

            for(CObject facture : factures)
            {
                src.addRow(new Object[]{facture.getFormattedValue("fournisseurId"), facture.getFormattedValue(
                          "intitule"), facture.getFormattedValue("date"), facture.getFormattedValue("totalTTC")});
            }
            src.addBoldRow(new Object[]{"Total", "", "", Utilities.format2(CUtilities.sum(factures, "totalTTC"))});
            return src;
        }

        /**
         * Queries the invoices whose payment number, payment date and beneficiary equal those of
         * the given invoice, so the result normally includes that invoice. This is how invoices
         * paid together are grouped.
         */
        protected CObjectSet getFactures(CObject facture)
        {

            CClass fclass = CClass.get("FactureFournisseur");
            CFilter f = new CFilter();
            f.add(fclass.getField("numeroReglement"), facture.getValue("numeroReglement"));
            f.add(fclass.getField("dateReglement"), facture.getValue("dateReglement"));
            f.add(fclass.getField("beneficiaire"), facture.getValue("beneficiaire"));

            CObjectSet factures = CSession.getInstance().query(fclass, f);
            factures.dispose();
            System.out.println("on a " + factures.size() + " factures correspondantes");
            return factures;
        }

        /**
         * Sets the page position of the seven printed fields from the bank of the payment entry's
         * journal. Without a bank it throws a NullPointerException whose message names the
         * journal, which aborts the printing.
         */
        protected void updateEmplacements(CWriter writer, CObject facture)
        {
            CObject journal = facture.getCObject("ecritureReglementId").getCObject("journalId");

            CObject banque = ComptaUtils.getBanque(journal);
            if(banque == null)
            {
                throw new NullPointerException(
                 "Impossible de trouver la banque dont le compte est celui associé au journal " + journal.getName() + ".\n"
                 + "Vérifiez la configuration des banques.");
            }

            setEmplacement("montant", banque, writer);
            setEmplacement("montantLettres1", banque, writer);
            setEmplacement("montantLettres2", banque, writer);
            setEmplacement("montantLettres3", banque, writer);
            setEmplacement("beneficiaire", banque, writer);
            setEmplacement("ville", banque, writer);
            setEmplacement("date", banque, writer);

        }

        /**
         * The property name is "emplacement" followed by the capitalised parameter, for example
         * "montantLettres1" gives "emplacementMontantLettres1". A null value is still set.
         */
        private void setEmplacement(String param, CObject banque, CWriter writer)
        {
            String val = getParamBanque(banque, param);
            if(val == null)
            {
                System.out.println("emplacement null !");
            }
            Log.trace("use \'" + val + "\' pour emplacement " + param);
            writer.setProperty("emplacement" + Utilities.upperCaseFirstLetter(param), val);
        }

        /**
         * Looks up the enum id "EMPLACEMENT_" plus the upper-cased parameter, for example
         * "EMPLACEMENT_MONTANTLETTRES1". A matching bank parameter wins; otherwise the default
         * comes from ComptaUtils.getEmplacementLettreCheque.
         */
        private String getParamBanque(CObject banque, String param)
        {
            if(banque == null)
            {
                return null;
            }
            String enumId = "EMPLACEMENT_" + param.toUpperCase();

            CObjectSet params = banque.getCObjectSet("parametres");
            for(CObject bp : params)
            {
                if(bp.getEnum("nom").getId().equals(enumId))
                {
                    return bp.getString("valeur");
                }
            }

            return ComptaUtils.getEmplacementLettreCheque(enumId);
        }
    }

    /**
     * Copies each selected invoice into a new invoice dated today in state "nouvelle". Payment
     * data, entry links and attached documents are cleared and totals recomputed. All copies are
     * created in one transaction.
     */
    public static class DupliquerFactureFournisseurAction extends CAction
    {

        public DupliquerFactureFournisseurAction()
        {
            super("dupliquerFactureFournisseur", "img/clone.png", false);
            setName("Dupliquer");
            addShortcutKey("D");
            setMaxArgs(Integer.MAX_VALUE);
        }

        public void doAction(CActionContext ac)
        {
            CTransaction t = new CTransaction();

            for(CObject facture : ac.getContext())
            {
                CObject dup = facture.clone(null, true);
                dup.setValue("date", new Date());
                dup.setValue("etat", M.ENUM_NOUVELLE);
                dup.setValue("modeReglement", null);
                dup.setValue("dateReglement", null);
                dup.setValue("numeroReglement", null);
                dup.setValue("beneficiaire", null);
                dup.setValue("ecritureAchatId", null);
                dup.setValue("ecritureReglementId", null);
                // The copy gets an empty document set of class PieceFactureFournisseur instead of
                // the source's documents.
                dup.setValue("pieces", new CSimpleObjectSet(CClass.get("PieceFactureFournisseur")));
                // Totals are recomputed from the copied elements before the copy is saved.
                ElementFactureFournisseurListener.updateTotalFacture(dup);
                t.addCreate(dup);
            }
            try
            {
                CSession.getInstance().runTransaction(t);
                boolean one = ac.getContext().size() == 1;
                // With a single copy, its object (the transaction's only unit) is selected in the
                // list. The view is cast, so it has to be a CListDetailView.
                if(one)
                {
                    ((CListDetailView) ac.getView()).getListView().select(t.getTransactionUnit(0).getObject());
                }
                Dialogs.toaster(ac.getView(), one ? "La facture a été dupliquée" : "Les " + ac.getContext().size()
                 + " factures ont été dupliquées");
            }
            catch(Exception e)
            {
                // A failed transaction creates no copies; the error is shown and nothing is
                // selected.
                Dialogs.error(ac.getView(), "Erreur lors de la duplication", e);
            }
        }

    }

    /**
     * Archiving is left entirely to CArchiveAction, configured with the id "archive" and the value
     * M.ENUM_OUI.
     */
    public static class ArchiverFactureFournisseurAction extends CArchiveAction
    {

        public ArchiverFactureFournisseurAction()
        {
            super("archive", M.ENUM_OUI);
        }

    }

}

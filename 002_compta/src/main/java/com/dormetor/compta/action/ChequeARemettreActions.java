/*
 * Actions on cheques waiting to be remitted to the bank. Deleting asks for confirmation when any
 * selected cheque is still not remitted. Printing a remittance slip checks that the selection
 * shares one slip number, asks which cheques to include and how many copies, and checks for one
 * journal and exactly one bank. Cheques without a slip number are then stamped with the company's
 * next number in one transaction before the PDF is built. doAction fills the cheques and banque
 * fields that prepareWriter reads later, so prepareWriter relies on doAction having run first.
 */
package com.dormetor.compta.action;

import com.dormetor.compta.M;
import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.kit.action.CDeleteAction;
import com.dormetor.kit.action.CEditTemplateAction;
import com.dormetor.kit.model.CActionContext;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.CTransaction;
import com.dormetor.kit.model.CUtilities;
import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.kit.template.element.table.CBasicTableSource;
import com.dormetor.kit.template.pdf.CPdfWriter;
import com.dormetor.ui.Dialogs;
import com.dormetor.ui.FieldPanel2;
import com.dormetor.ui.SegmentGroup;
import com.dormetor.ui.SmartDialog;
import com.dormetor.ui.UIUtilities;
import com.dormetor.ui.look.SmartNumberField;
import com.dormetor.util.Resources;
import com.dormetor.util.Utilities;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChequeARemettreActions {

    /**
     * Adds a confirmation step in front of the standard delete.
     */
    public static class DeleteChequesAction extends CDeleteAction {
        @Override
        public void doAction(CActionContext ac) {
            boolean warn = false;
            for(CObject cheque: ac.getContext()) {
                // The state is compared by enum id, not by object identity.
                if(cheque.getEnum("etat").getId().equals(M.ChequeARemettre.ENUM_NON_REMIS.getId()))
                {
                    warn = true;
                    break;
                }
            }            
            // When no cheque is unremitted, the question is not asked. When the dialog returns
            // false, nothing is deleted.
            if(warn && !UIUtilities.showTwoButtonsDialog(ac.getView(), "Des chèques n'ont pas été remis, voulez-vous continuer ?", "Remise", "Continuer", "Annuler")) {
                return;
            }
            super.doAction(ac);
        }
    }
    
    public static class EditBordereauRemiseAction extends CEditTemplateAction {

        /**
         * The option widgets are built on the first createConfigView call and reused, so the
         * chosen scope and copy count carry over between runs of the same action instance.
         */
        private FieldPanel2 fp;
        private SegmentGroup type;
        private SmartNumberField.SmartIntegerField nbExemplaires;
        private CObject banque;
        private List<CObject> cheques;
        
        public EditBordereauRemiseAction() {
            addTemplate(new TemplateConfig("Bordereau de remise", "templates/pdf/bordereau-remise.xml"));
        }

        
        private Component createConfigView(CActionContext ac) {
            if(fp == null) {
                type = new SegmentGroup(new String[]{"Tous", "Ceux sélectionnés"});
                // The copy count starts at 2.
                nbExemplaires = new SmartNumberField.SmartIntegerField(2);
                nbExemplaires.setInt(2);
                fp = new FieldPanel2();
                fp.addField("Chèques", type);
                fp.addField("Nb exemplaires", nbExemplaires);
            }
            return fp;
        }
        
        @Override
        public void doAction(CActionContext ac) {
            
            // Vérifier que tous les chèques ont un journal/numéro de bordereau identiques
            // Vérifier qu'il n'y a qu'un seul compte de banque pour ce numéro de journal
            // Si pas folioté, alors lancer un folio-sur-remise
            // _ Si aucun chèque n'a un numéro de bordereau, alors lancer un folio-sur-remise pour l'ensemble des chèques présent dans le flux
            // _ Si tous les chèques ont le même numéro de bordereau, alors l'utiliser
            // _ Sinon, une erreur s'affiche
            // Si folioté, alors utiliser le numéro du bordereau
            CObject premier = ac.getContext().get(0);
            // Reading the first cheque requires a non-empty selection; get(0) throws otherwise.
            // Once the check below passes, num is null only if no selected cheque has a slip
            // number.
            Integer num = (Integer)premier.getValue("bordereau");
            
            
            if(!sameNumeroBordereau(ac.getContext())) {
                Dialogs.toaster(ac.getView(), "Vous ne pouvez pas éditer des chèques ayant des numéros de bordereau différents");
                return;
            }
            
            
            // On demande si l'on veut inclure tous les chèques du bordereau ou seulement ceux sélectionnés
            Object ret = SmartDialog.showDialog(ac.getView(), "Edition", Resources.getIcon("img/edit.png"), "Edition d'un bordereau de remise", 
                    "Sélectionnez les options d'édition", createConfigView(ac), null, new String[]{"Editer", "Annuler"});
            // Any result other than "Editer", including closing the dialog, stops here.
            if(!"Editer".equals(ret)) {
                return;
            }
            
            
            // Construire le filtre des chèques à traiter
            if(type.getSelectedIndex() == 0) {
                CClass cclass = CClass.get("ChequeARemettre");
                CFilter f = new CFilter();
                f.add(cclass.getField("bordereau"), num);
                f.add(cclass.getField("journalId"), premier.getValue("journalId"));
                CObjectSet set = CSession.getInstance().query(cclass, f);
                cheques = set.toList();
            }
            else {
                cheques = ac.getContext();
            }
            
            // The context passed on carries no objects; prepareWriter reads the cheques field
            // instead of its objects argument.
            ac = new CActionContext(ac.getView(), ac.getParent(), null);

            
            // Récupérer la banque
            CObject journal = (CObject)cheques.get(0).getValue("journalId");
            for(CObject cheque : cheques) {
                if(cheque.getValue("journalId") != journal) {
                    Dialogs.toaster(ac.getView(), "Tous les chèques doivent être sur le même journal");
                    return;
                }
            }
            
            CObject compteBanque = journal.getCObject("compteBanque");
            if(compteBanque == null) {
                Dialogs.toaster(ac.getView(), "Le compte de banque du journal " + journal.getName() + " doit être renseigné");
                return;
            }
            
            CClass bclass = CClass.get("Banque");
            CFilter f = new CFilter();
            f.add(bclass.getField("compte"), compteBanque);
            CObjectSet banques = CSession.getInstance().query(bclass, f);
            banques.dispose();
            
            // Exactly one bank must point to the journal's bank account; zero or several matches
            // stop the action.
            if(banques.size() != 1) {
                Dialogs.toaster(ac.getView(), "Une banque unique doit référencer le compte " + compteBanque.getName());
                return;                
            }
            
            banque = banques.get(0);
            
            // Estampiller
            if(num == null) {
                // Indépendamment de l'édition, le simple lancement de l'action marque les chèques comme remis, via un foliotage.
                // Date de remise = date courante
                // Bordereau = le dernier bordereau de la société + 1

                // Valeurs de préparation de la remise
                try {
                    // The company counter and every cheque update join one transaction, so they
                    // are committed together.
                    CTransaction t = new CTransaction();
                    CObject societe = ComptaUtils.getSociete();
                    Integer folio = (Integer)societe.getValue("dernierBordereau");
                    // A missing counter starts at 1; otherwise it is incremented. For example,
                    // dernierBordereau 41 gives slip 42, which is stored on the company and on
                    // each cheque, together with today's date and the REMIS state.
                    folio = (folio == null) ? 1 : folio + 1;
                    societe.setValue("dernierBordereau", folio);
                    t.addUpdate(societe);
                    for(CObject c : cheques) {
                        c.setValue("bordereau", folio);
                        c.setValue("dateRemise", new Date());
                        c.setValue("etat", M.ChequeARemettre.ENUM_REMIS);
                        t.addUpdate(c);
                    }
                    CSession.getInstance().runTransaction(t);
                }
                catch(Exception e) {
                    // On failure an error is shown and nothing is printed.
                    UIUtilities.showErrorDialog(ac.getView(), "Erreur lors du foliotage des chèques", e);
                    return;
                }
            }
            // Already-numbered cheques skip the stamping and are simply printed again.
            super.doAction(ac);
            
        }


        
        protected void prepareWriter(CPdfWriter writer, TemplateConfig template, List<CObject> objects) {
            
            List<Integer> nb = new ArrayList<Integer>();
            // One entry per copy, for example 2 copies gives [0, 1]; the template receives it as
            // "exemplaires".
            for(int i=0; i<nbExemplaires.getInt(); i++) nb.add(i);
            
            CBasicTableSource src = new CBasicTableSource();
            for(CObject cheque : cheques) {
                src.addRow(new Object[]{
                        cheque.getFormattedValue("tireur"), 
                        cheque.getFormattedValue("texte"),
                        cheque.getFormattedValue("montant")
                        });                
            }
            // The closing bold row holds the cheque count, a label and the sum of "montant"
            // formatted by format2.
            src.addBoldRow(new Object[]{
                    cheques.size() + " chèques",
                    "Montant total en euros",
                    Utilities.format2(CUtilities.sum(cheques, "montant"))
                    });

            writer.setProperty("exemplaires", nb);
            writer.setProperty("titre", "Remise de chèques en euros");
            writer.setProperty("sousTitre", "");
            writer.setProperty("societe", ComptaUtils.getSociete());
            writer.setProperty("cheques", src);
            writer.setProperty("banque", banque);
            // The slip number and remittance date are taken from the first cheque.
            writer.setProperty("numBordereau", cheques.get(0).getFormattedValue("bordereau"));
            writer.setProperty("dateRemise", cheques.get(0).getFormattedValue("dateRemise"));
        }
        

        /**
         * Returns true when every cheque has no slip number, or when they all share the same one.
         * Mixing numbered and unnumbered cheques, or two different numbers, returns false; for
         * example [5, 5, null] gives false. An empty list throws at get(0).
         */
        public boolean sameNumeroBordereau(List<CObject> cheques) {
            CObject premier = cheques.get(0);
            Integer num = (Integer)premier.getValue("bordereau");
            for(CObject cheque : cheques) {
                Integer b = (Integer)cheque.getValue("bordereau");
                if(num == null && b != null) return false;
                if(num != null && b == null) return false;
                if(num != null && b != null && !num.equals(b)) return false;
            }
            return true;
        }
    }
}

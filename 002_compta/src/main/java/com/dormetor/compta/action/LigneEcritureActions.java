/*
 * Three Swing actions work on accounting entry lines. One opens the entry that owns the single
 * selected line, pushing a reused panel onto the enclosing navigation view. One asks which report
 * to print for the account shown in the enclosing ComptesView. It then builds either the ledger
 * extract, in a background thread with progress, or the account totals, and opens the resulting
 * file. The last shows a transfer form and, once that form is valid, creates a new two-line entry
 * that moves the selected line's amount onto another account.
 */
package com.dormetor.compta.action;

import com.dormetor.compta.M;
import com.dormetor.compta.etat.generale.CumulsCompte;
import com.dormetor.compta.etat.generale.GrandLivre;
import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.compta.ui.EcritureNavigationPanel;
import com.dormetor.compta.view.ComptesView;
import com.dormetor.kit.misc.report.ReportPanel;
import com.dormetor.kit.model.CAction;
import com.dormetor.kit.model.CActionContext;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CErrorContext;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.view.CObjectView;
import com.dormetor.ui.Dialogs;
import com.dormetor.ui.JLayout;
import com.dormetor.ui.SmartDialog;
import com.dormetor.ui.SmartDialogListener;
import com.dormetor.ui.UIUtilities;
import com.dormetor.ui.grouppane.CGroupPaneNavigationView;
import com.dormetor.util.Command;
import com.dormetor.util.Log;
import com.dormetor.util.Resources;
import com.dormetor.util.progress.ProgressHandler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class LigneEcritureActions {
    public static class AfficherEcritureAction extends CAction {
        /**
         * Created on first use and kept afterwards, so every later run of this action reuses the
         * same panel and only swaps the entry it shows.
         */
        private EcritureNavigationPanel ecriturePanel;
        public AfficherEcritureAction() {
            super("afficherEcriture","img/eye.png");
            setTip("Afficher l'écriture");
            // Exactly one selected line is expected, which is why doAction can read element 0 of
            // the context without checking the size.
            setMinArgs(1);
            setMaxArgs(1);
        }
        public void doAction(CActionContext context) throws RuntimeException {
            CObject ligne = context.getContext().get(0);
            // The owning entry is looked up in the session by the id stored in the line's
            // "ecritureId" field.
            CObject ecriture = CSession.getInstance().get("Ecriture",ligne.getValueAsString("ecritureId"));
            if (this.ecriturePanel == null) {
                this.ecriturePanel = new EcritureNavigationPanel(CClass.get("Ecriture"));
            }
            this.ecriturePanel.setEcriture(ecriture);
            // getAncestorOfClass walks up the Swing parents of the action's view and returns null
            // when no CGroupPaneNavigationView encloses it, in which case the push below throws.
            CGroupPaneNavigationView navigationView = 
                (CGroupPaneNavigationView)
                    SwingUtilities.getAncestorOfClass(
                            CGroupPaneNavigationView.class, context.getView());
            navigationView.push(this.ecriturePanel);
        }
    }
    public static class ExtraitDeCompteAction extends CAction {
        public ExtraitDeCompteAction() {
            super("extraitDeCompte","img/edit.png");
            setCClass(CClass.get("LigneEcriture"));
            setTip("Extrait de compte");
            setMinArgs(-1);
            setMaxArgs(-1);
        }
        public void doAction(CActionContext context) throws RuntimeException {
            // The account and the period used by both reports come from the enclosing ComptesView,
            // not from the selected lines.
            final ComptesView view = (ComptesView)SwingUtilities.getAncestorOfClass(ComptesView.class,context.getView());
            final JComboBox type = new JComboBox(new String[] {"Extrait de compte","Extrait des cumuls"});
            final JCheckBox sansSoldes = new JCheckBox("Sans lignes de récap et soldes");
            JPanel p = new JPanel(new JLayout(JLayout.VERTICAL));
            p.setOpaque(false);
            p.add(type);
            p.add(sansSoldes);
            // The checkbox only applies to the account extract at index 0, so it is hidden
            // whenever the totals report is chosen. It starts visible because index 0 is selected
            // first.
            type.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    sansSoldes.setVisible(type.getSelectedIndex() == 0);
                }
            });
            Object ret = SmartDialog.showDialog(
                    context.getView(),
                    "Edition",
                    Resources.getIcon("img/edit.png"),
                    "Compte "+view.getCompte().getName(),
                    "Sélectionnez l'édition voulue",
                    p,
                    null,
                    new String[] {"Editer","Annuler"}
            );
            // The dialog returns the label of the clicked button, so any other result leaves
            // without printing.
            if ("Editer".equals(ret)) {
                final ProgressHandler progress = new ProgressHandler(-1);
                if (type.getSelectedIndex() == 0) {
                    // The ledger settings are copied from the view's UI. Any error found there is
                    // shown as a toaster and stops the action before a thread is started.
                    final CObject config = new CObject(CClass.get("GrandLivre"));
                    final CErrorContext error = new CErrorContext();
                    view.updateConfigFromUI(config,error);
                    if (error.hasError()) {
                        Dialogs.toaster(view,error.getMessage());
                        return;
                    }
                    // done() sits in a finally block so the progress ends even if edit throws. The
                    // file is opened only when the user has not cancelled, and only after done().
                    ReportPanel.editInThread(context.getView(), progress, new Runnable() {
                        public void run() {
                            GrandLivre gl = new GrandLivre();
                            gl.setSansSoldes(sansSoldes.isSelected());
                            File file;
                            try {
                                file = gl.edit(config,null,progress);
                            } finally {
                                progress.done();
                            }
                            if (!progress.isCancelled()) {
                                Command.openFile(file);
                            }
                        }
                    });
                } else {
                    // The totals report is set up from the view's account and from the fiscal year
                    // returned for the view's start date. It is then built and opened directly on
                    // the calling thread.
                    final CObject config = new CObject(CClass.get("CumulsCompte"));
                    config.setValue("compteId",view.getCompte());
                    config.setValue("exerciceId",ComptaUtils.getExercice(
                            view.getDateDebut()));
                    CumulsCompte cumuls = new CumulsCompte();
                    File file = cumuls.edit(config,null,progress);
                    Command.openFile(file);
                }
            }
         }
    }
    public static class VirementAction extends CAction {
        public VirementAction() {
            super("virement","Virement","img/virement.png");
        }
        public void doAction(CActionContext context) throws RuntimeException {
            
            Log.log("Virement");
            
            // The line being transferred is the first context element. It is final because the
            // dialog listener below reads it.
            final CObject ligne = context.getContext().get(0);
            CClass vclass = CClass.get("Virement");
            final CObject virement = new CObject(vclass);
            CObjectView view = new CObjectView();
            view.setCClass(vclass);
            view.setValue(virement);
            view.setEditable(true);
            // The listener returns true at once for "Annuler". For any other button it returns
            // what checkAndCreate gives, which is false when validation fails.
            SmartDialogListener listener = new SmartDialogListener() {
                public boolean buttonClicked(JOptionPane dialog, String action) {
                    if ("Annuler".equals(action)) {
                        return true;
                    }
                    return checkAndCreate(dialog,ligne,virement);
                }
            };
            // Only the first tab of the generated form for the Virement class is shown in the
            // dialog.
            Object ret = SmartDialog.showDialog(
                    context.getView(),
                    "Virement",
                    Resources.getIcon("img/virement.png"),
                    "Virement",
                    "Contrepasse une écriture sur un autre compte",
                    view.getTabPanel().getTabComponent(0),
                    listener,
                    new String[] {"Effectuer le virement","Annuler"}
            );
            if ("Effectuer le virement".equals(ret)) {
                Dialogs.toaster(context.getView(),"Le virement a été effectué");
            }
        }
        /**
         * Validates the form and, when it is valid, creates the transfer entry in the session. It
         * returns false after showing the errors, and true once the entry is created.
         */
        protected boolean checkAndCreate(JComponent view, CObject ligne, CObject virement) {
            CErrorContext error = new CErrorContext();
            virement.checkValues(error);
            CObject compteLigne = (CObject)ligne.getValue("compteId");
            CObject compteVirement = (CObject)virement.getCurrentValue("compteId");
            // The same-account rule is checked only when the form's own field checks have passed.
            // It compares the line's account with the chosen account by reference.
            if (!error.hasError()) {
                if (compteLigne == compteVirement) {
                    error.addError(
                            CClass.get("Virement").getField("compteId"),
                            "Le compte de destination ne peut pas être le même que celui de l'écriture");
                }
            }
            if (error.hasError()) {
                UIUtilities.showErrorDialog(view, error.getMessage());
                return false;
            }
            // Example: a debit of 100 on account A gives ligne1, a credit of 100 on A that cancels
            // it, and ligne2, a debit of 100 on the destination account. A credit line gives the
            // opposite senses.
            boolean isDebit = ligne.getEnum("sens").getId().equals(M.ENUM_DEBIT.getId());
            CObject ecriture = new CObject(CClass.get("Ecriture"));
            ecriture.setValue("libelle",virement.getCurrentValue("libelle"));
            ecriture.setValue("journalId",virement.getCurrentValue("journalId"));
            ecriture.setValue("date",virement.getCurrentValue("date"));
            CObject ligne1 = new CObject(CClass.get("LigneEcriture"));
            ligne1.setValue("libelle", virement.getCurrentValue("libelle"));
            ligne1.setValue("compteId",compteLigne);
            ligne1.setValue("montant", ligne.getValue("montant"));
            ligne1.setValue("sens", (isDebit ? M.ENUM_CREDIT : M.ENUM_DEBIT));
            CObject ligne2 = new CObject(CClass.get("LigneEcriture"));
            ligne2.setValue("libelle", virement.getCurrentValue("libelle"));
            ligne2.setValue("compteId",compteVirement);
            ligne2.setValue("montant", ligne.getValue("montant"));
            ligne2.setValue("sens", (isDebit ? M.ENUM_DEBIT : M.ENUM_CREDIT));
            ((CObjectSet)ecriture.getCurrentValue("lignes")).addObject(ligne1);
            ((CObjectSet)ecriture.getCurrentValue("lignes")).addObject(ligne2);
            CSession.getInstance().create(ecriture);
            return true;
        }
    }
}

/*
 * Provides the main entry screen for general-ledger Ecriture objects, built on
 * AbstractSaisieEcrituresView. Besides the recent-entries list, it adds two shortcut actions that
 * push RemiseChequesView and AchatComptantView screens, each created on first use. It also offers
 * a button listing predefined entries from EcriturePredefinie and can duplicate an existing entry.
 * New entries pass through pushEcriture, which sets up the templates button on first use. When the
 * reuseJournal preference is on, pushEcriture also prefills the journal and date that endCreate
 * remembered from the last created entry.
 */
package com.dormetor.compta.view;

import com.dormetor.compta.M;
import com.dormetor.compta.ui.EcrituresListView;
import com.dormetor.ext.app.DormeTor;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CQuery;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.CSimpleObjectSet;
import com.dormetor.kit.model.event.CObjectSetEvent;
import com.dormetor.kit.model.event.CSimpleObjectSetAdapter;
import com.dormetor.ui.BalloonMenuButton;
import com.dormetor.ui.UIUtilities;
import com.dormetor.util.Resources;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

/**
 * Permet la saisie de nouvelles écritures
 */
public class SaisieEcrituresView extends AbstractSaisieEcrituresView {
    /**
     * Created on the first Encaissement action and reused afterwards; startCreate resets its
     * content on each use.
     */
    private RemiseChequesView remiseChequesView;

    private AchatComptantView achatComptantView;

    private BalloonMenuButton templatesButton;

    private CObjectSet templates;

    /**
     * Journal and date of the last created entry, written by endCreate and copied into new entries
     * when reuse is on; both stay null until a first entry is created.
     */
    private CObject journal;

    private Date date;

    public SaisieEcrituresView() {
        super(CClass.get("Ecriture"), "Nouvelle écriture", "Saisie d'un nouveau mouvement comptable");

        // créé le raccourci pour l'encaissement
        Action encaissementAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // startCreate runs before push so the pushed panel already holds a fresh empty
                // deposit.
                if (remiseChequesView == null) {
                    remiseChequesView = new RemiseChequesView();
                }
                remiseChequesView.startCreate();
                push(remiseChequesView);
                remiseChequesView.getEditView().requestFocus();
            }
        };
        String text = "<html>Encaissement<br/>" + "<font color=\"999999\">Saisie de chèques à remettre en banque</font>" + "</html>";
        encaissementAction.putValue(Action.NAME, text);
        encaissementAction.putValue(Action.SMALL_ICON, new ImageIcon(UIUtilities.createGrayImage(Resources.getImage("img/cheque-contrast.png"), 0.3f)));
        actionsView.addAction(encaissementAction);
        // Bound with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so E fires while focus is anywhere inside
        // view, not only on the action's button.
        UIUtilities.registerShortcut(encaissementAction, "E", view, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        // créé le raccourci pour l'achat comptant
        Action achatComptantAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (achatComptantView == null) {
                    achatComptantView = new AchatComptantView();
                }
                achatComptantView.startCreate();
                push(achatComptantView);
                achatComptantView.getEditView().transferFocus();
            }
        };
        String achatText = "<html>Achat comptant<br/>" + "<font color=\"999999\">Saisie d'une facture fournisseur réglée immédiatement</font>" + "</html>";
        achatComptantAction.putValue(Action.NAME, achatText);
        achatComptantAction.putValue(Action.SMALL_ICON, new ImageIcon(UIUtilities.createGrayImage(Resources.getImage("img/cb-contrast.png"), 0.3f)));
        actionsView.addAction(achatComptantAction);
        UIUtilities.registerShortcut(achatComptantAction, "A", view, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    }

    @Override
    protected Component createEcrituresList() {
        EcrituresListView ecrituresList = new EcrituresListView(this, true);
        CQuery query = new CQuery(CClass.get("Ecriture"));
        query.setLimit(30);
        query.setLimitOffset(0);
        query.setOrderField(CClass.get("Ecriture").getField("ecritureId"), true);
        CObjectSet ecritures = CSession.getInstance().query(query);
        ecritures.sort(new CObjectSet.SortCriteria[] { new CObjectSet.SortCriteria(CClass.get("Ecriture").getField("date"), true), new CObjectSet.SortCriteria(CClass.get("Ecriture").getField("ecritureId"), true), });
        ecrituresList.setSortable(false);
        ecrituresList.setEcritures(ecritures);

        return ecrituresList.getRichView();
    }

    /**
     * Duplicates an entry as a new one dated today, with no piece, an empty PieceEcriture set and
     * every line reset to unmatched with no lettrage. It is pushed with reuse off, so the copy
     * keeps the source journal and today's date.
     */
    public void createEcritureFrom(CObject old) {
        CObject ecriture = old.clone(null, true);
        ecriture.setValue("date", new Date());
        ecriture.setValue("piece", null);
        ecriture.setValue("pieces", new CSimpleObjectSet(CClass.get("PieceEcriture")));

        // remet à zero le lettrage et le pointage dans les lignes
        CObjectSet lignes = (CObjectSet) ecriture.getCurrentValue("lignes");
        for (CObject ligne : lignes) {
            ligne.setValue("pointage", M.ENUM_NON_POINTEE);
            ligne.setValue("lettrage", null);
        }

        pushEcriture(ecriture, false);
    }

    private void pushEcriture(CObject ecriture, boolean reuse) {
        // Only new objects are pushed; an existing entry passed here is ignored.
        if (ecriture.isNew()) {
            maybeInitTemplatesButton();

            if (reuse) {
                // With reuse on but no entry created yet, journal is null and the object keeps its
                // own journal and date.
                if (journal != null) {
                    ecriture.setValue("journalId", journal);
                    ecriture.setValue("date", date);
                }
            }
            super.pushEcriture(ecriture);
        }
    }

    @Override
    protected void pushEcriture(CObject ecriture) {
        // The reuseJournal preference is read on every push, so a change applies to the next new
        // entry.
        boolean reuse = DormeTor.getInstance().getPrefs().getBoolean("reuseJournal") == Boolean.TRUE;
        pushEcriture(ecriture, reuse);
    }

    private void maybeInitTemplatesButton() {
        // on initialise le bouton d'écritures prédefinies
        if (createLeftComponent == null) {
            templatesButton = new BalloonMenuButton("Utiliser une écriture prédéfinie");
            createLeftComponent = templatesButton;
            templatesButton.setIcon(Resources.getIcon("img/favorite-contrast.png"));
            templatesButton.setRolloverIcon(Resources.getIcon("img/favorite-rollover.png"));
            templatesButton.setDescription("Ecritures prédéfinies");

            // charge les écritures prédéfinies et suit leurs modifications
            templates = CSession.getInstance().query(CClass.get("EcriturePredefinie"));
            templates.addListener(new CSimpleObjectSetAdapter() {
                @Override
                public void setChanged(CObjectSetEvent e) {
                    updateTemplates();
                }
            });

            updateTemplates();
        }
    }

    private void updateTemplates() {
        // The menu is cleared and rebuilt from scratch, one action per template, each named after
        // its template.
        templatesButton.clear();
        for (CObject template : templates) {
            AbstractAction action = new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    setTemplate(template);
                }
            };
            action.putValue(Action.NAME, template.getName());
            templatesButton.addAction(action);
        }
    }

    /**
     * Builds a new Ecriture dated today from the template's libelle and journal, copying each
     * template line's account, label, debit and credit into fresh LigneEcriture objects; no piece
     * is set. It goes straight to ecriturePanel rather than through pushEcriture, so the
     * journal-reuse rule does not replace the template's journal.
     */
    protected void setTemplate(CObject template) {
        System.out.println("use template " + template);
        CObject ecriture = new CObject(CClass.get("Ecriture"));
        ecriture.setValue("libelle", template.getValue("libelle"));
        ecriture.setValue("date", new Date());
        ecriture.setValue("journalId", template.getValue("journalId"));

        // les lignes
        CSimpleObjectSet lignes = new CSimpleObjectSet(CClass.get("LigneEcriture"));
        ecriture.setValue("lignes", lignes);
        CObjectSet lignesTemplate = template.getCObjectSet("lignes");
        for (CObject lt : lignesTemplate) {
            CObject ligne = new CObject(CClass.get("LigneEcriture"));
            ligne.setValue("compteId", lt.getValue("compteId"));
            ligne.setValue("libelle", lt.getValue("libelle"));
            ligne.setValue("debit", lt.getValue("debit"));
            ligne.setValue("credit", lt.getValue("credit"));
            lignes.addObject(ligne);
        }

        ecriturePanel.setEcriture(ecriture, false);
    }

    @Override
    protected void endCreate(CObject ecriture) {
        journal = ecriture.getCObject("journalId");
        date = ecriture.getDate("date");
    }
}

/*
 * Navigation panel that hosts an edit view for one entry class. For the class "Ecriture" it also
 * builds a footer that shows the debit total, credit total and balance of the entry's lines, and
 * the edit view shows that footer only while it is editable. A single listener is attached to the
 * current entry and to its line set, and any change refreshes the footer. setEcriture moves that
 * listener from the old entry to the new one before loading the model into the edit view and
 * pointing the post-its manager at the entry.
 */
package com.dormetor.compta.ui;

import com.dormetor.compta.misc.ComptaPostitsManager;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.event.CObjectListener;
import com.dormetor.kit.view.CEditView;
import com.dormetor.kit.view.CListFooter;
import com.dormetor.ui.NavigationPanel;
import com.dormetor.ui.TabPanel2;
import com.dormetor.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.List;

import javax.swing.JComponent;

public class EcritureNavigationPanel extends NavigationPanel
{
    private CEditView editView;
    private CListFooter footer ;
    private ComptaPostitsManager postitsManager;
    private CObject ecriture ;
    private CObjectSet lignes ;
    private CObjectListener listener ;
    private CListFooter.FooterField debitFooter ;
    private CListFooter.FooterField creditFooter ;
    private CListFooter.FooterField soldeFooter ;
    
    public EcritureNavigationPanel(CClass cclass)
    {
        // The footer goes to the south edge only while editing and is removed otherwise. For
        // classes other than "Ecriture" footer stays null, so only the base behaviour runs.
        editView = new CEditView(cclass) {
            protected void setEditable(boolean editable) {
                super.setEditable(editable);
                if (footer!= null) {
                    if (editable) add(footer,BorderLayout.SOUTH);
                    else remove(footer);
                    revalidate();
                    repaint();
                }
            }
        };
        setComponent(editView);
        editView.installShortcuts(editView);
        ((TabPanel2)editView.getObjectView().getTabPanel()).setBorderPainted(false); 
        editView.setOpaque(true);
        editView.setBackground(Color.white);
        editView.setBorder(null);
        postitsManager = new ComptaPostitsManager(this);

        // Only the "Ecriture" class gets totals, taken from the debit, credit and montant fields
        // of LigneEcriture.
        if (cclass.getId().equals("Ecriture")) {
            CClass lclass = CClass.get("LigneEcriture");
            footer = new CListFooter() {
                // The list the footer receives is ignored; the totals are always recomputed from
                // the entry currently in the edit view.
                protected void updateFooter(List<CObject> list) {
                    updateFooterLabels();
                }
            };
            debitFooter = footer.addField(lclass.getField("debit"),"Débit",null,"img/debit.png");
            creditFooter = footer.addField(lclass.getField("credit"),"Crédit",null,"img/credit.png");
            soldeFooter = footer.addField(lclass.getField("montant"),"Solde",null,"img/debitCredit.png");
            // With no entry loaded yet, updateFooterLabels finds a null value and leaves the
            // labels as they are.
            footer.updateFooter();
        }
        // The same listener instance is registered on the entry and on its line set, so
        // removeObjectListener(listener) detaches it from either.
        listener = new CObjectListener() {
            public void valueChanged(CObject object, CField field) {
                // When the entry's lines field gets a new set, the listener leaves the old set and
                // joins the new one, so edits to the new lines still refresh the totals.
                if (field.getId().equals("lignes")) {
                    lignes.removeObjectListener(listener);
                    lignes = (CObjectSet)object.getCurrentValue("lignes");
                    lignes.addObjectListener(listener);
                }
                if (footer != null) footer.updateFooter();
            }
            public void visibilityChanged(CObject object, CField field) {
                if (footer != null) footer.updateFooter();
            }
            public void objectChanged(CObject object) {
                if (footer != null) footer.updateFooter();
            }
        
        };
    }
    /**
     * Sums the current debit and credit of every line and derives the balance as debit minus
     * credit, e.g. 100 and 40 give 60; each figure is shown through format2.
     */
    private void updateFooterLabels() {
        CObject ecriture = (CObject)editView.getObjectView().getValue();
        if (ecriture != null) {
            CObjectSet lignes = (CObjectSet)ecriture.getCurrentValue("lignes");
            Double debit = lignes.sumCurrent("debit");
            Double credit = lignes.sumCurrent("credit");
            Double solde = Utilities.round(debit - credit);
            
            debitFooter.getLabel().setText(Utilities.format2(debit));
            creditFooter.getLabel().setText(Utilities.format2(credit));
            soldeFooter.getLabel().setText(Utilities.format2(solde));
        }
    }
    public JComponent getRightComponent() {
        return postitsManager.getPostitsButton();
    }
    public JComponent getLeftComponent() {
        return (JComponent)editView.getLeftPanel();
    }
    /**
     * Loads an entry with cancel set to true, which is passed on to the edit view's setModel.
     */
    public void setEcriture(CObject ecriture) {
        setEcriture(ecriture,true);
    }
    /**
     * The listener is removed from the previous entry and its lines first, so the old entry stops
     * refreshing this footer. The new entry must not be null, and only "Ecriture" objects have
     * their line set watched.
     */
    public void setEcriture(CObject ecriture, boolean cancel) {
        if (this.ecriture != null) this.ecriture.removeObjectListener(listener);
        if (lignes != null) lignes.removeObjectListener(listener);
        this.ecriture = ecriture ;
        ecriture.addObjectListener(listener);
        if (ecriture.getCClass().getId().equals("Ecriture")) {
            lignes = (CObjectSet)ecriture.getCurrentValue("lignes");
            lignes.addObjectListener(listener);
        }
        editView.setModel(ecriture,cancel);
        // New, unsaved entries do not become the post-its target.
        if (!ecriture.isNew()) postitsManager.setTargetObject(ecriture);
        editView.getObjectView().setScrollable(true);
        // Refreshes the totals for the newly loaded entry.
        if (footer != null) footer.updateFooter();
    }
    public CEditView getEditView() {
        return editView ;
    }
}

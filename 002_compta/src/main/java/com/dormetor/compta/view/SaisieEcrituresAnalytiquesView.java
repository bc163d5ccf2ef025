/*
 * Supplies the analytic-entry variant of the entry screen. It passes the EcritureAnalytique class
 * and its titles to AbstractSaisieEcrituresView and builds the list shown beside the editor. The
 * list loads a page of entries, renders each as a button, and rebuilds itself whenever the
 * underlying set changes. A click pushes a reused EcritureNavigationPanel for the chosen entry
 * onto this navigation view.
 */
package com.dormetor.compta.view;

import com.dormetor.compta.ui.EcritureAnalytiqueView;
import com.dormetor.compta.ui.EcritureNavigationPanel;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CQuery;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.event.CObjectSetEvent;
import com.dormetor.kit.model.event.CObjectSetListener;
import com.dormetor.ui.ActionsView;
import com.dormetor.ui.NavigationView;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

public class SaisieEcrituresAnalytiquesView extends AbstractSaisieEcrituresView {

    public SaisieEcrituresAnalytiquesView() {
        super(CClass.get("EcritureAnalytique"), "Nouvelle écriture analytique", "Saisie d'une écriture en section analytique");
    }

    @Override
    protected Component createEcrituresList() {
        CClass eclass = CClass.get("EcritureAnalytique");

        EcrituresAnalytiquesListView ecrituresList = new EcrituresAnalytiquesListView(this);
        CQuery query = new CQuery(eclass);
        query.setLimit(20);
        query.setLimitOffset(0);
        query.setOrderField(CClass.get("EcritureAnalytique").getField("ecritureAnalytiqueId"), true);
        CObjectSet ecritures = CSession.getInstance().query(query);
        ecritures.sort(new CObjectSet.SortCriteria[] { new CObjectSet.SortCriteria(eclass.getField("dateEcriture"), true), new CObjectSet.SortCriteria(eclass.getField("ecritureAnalytiqueId"), true), });

        ecrituresList.setEcritures(ecritures);
        return ecrituresList;
    }

    private class EcrituresAnalytiquesListView extends ActionsView implements ActionListener {
        EcritureNavigationPanel ecriturePanel;

        NavigationView navigationView;

        private CObjectSet ecritures;

        private CObjectSetListener listener;

        public EcrituresAnalytiquesListView(NavigationView navigationView) {
            super(true);
            this.navigationView = navigationView;

            // Every kind of set change triggers the same full rebuild of the buttons; rows are
            // never patched individually.
            listener = new CObjectSetListener() {
                @Override
                public void objectAdded(CObjectSetEvent e) {
                    refresh();
                }

                @Override
                public void objectRemoved(CObjectSetEvent e) {
                    refresh();
                }

                @Override
                public void objectChanged(CObjectSetEvent e) {
                    refresh();
                }

                @Override
                public void setChanged(CObjectSetEvent e) {
                    refresh();
                }
            };
        }

        public void setEcritures(CObjectSet ecritures) {
            // Detaches from the previous set first so an old set cannot keep refreshing this view.
            if (this.ecritures != null) {
                this.ecritures.removeListener(listener);
            }

            this.ecritures = ecritures;
            ecritures.addListener(listener);

            refresh();
        }

        private void refresh() {
            clear();
            for (CObject ecriture : ecritures) {
                EcritureAnalytiqueView view = new EcritureAnalytiqueView();
                view.setEcriture(ecriture);
                JButton button = addViewAsButton(view);
                // The button carries its entry as a client property, which actionPerformed reads
                // back to know which entry was clicked.
                button.putClientProperty("ecriture", ecriture);
                button.addActionListener(this);
            }

            revalidate();
            repaint();
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            CObject ecriture = (CObject) ((JButton) e.getSource()).getClientProperty("ecriture");

            // The detail panel is created on the first click and then reused, only retargeted to
            // the clicked entry before each push.
            if (ecriturePanel == null) {
                ecriturePanel = new EcritureNavigationPanel(CClass.get("EcritureAnalytique"));
                ecriturePanel.setBackText("Ecritures");
            }
            ecriturePanel.setEcriture(ecriture);
            navigationView.push(ecriturePanel);
        }
    }
}

/*
 * Dashboard widget that lists unpaid invoices, meaning Facture objects whose etat is either
 * ENUM_NOUVELLE or ENUM_COMPTABILISEE, in a three-column table of date, client and amount. The
 * view is built on the first getView call. The queried set carries a listener that rebuilds the
 * whole table model on any addition, removal, change or reset, and each rebuild asks the dashboard
 * to repack the widget. The widget has no configuration view and no stored properties.
 */
package com.dormetor.compta.ui.dashboard.widget;

import com.dormetor.compta.M;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.event.CObjectSetAdapter;
import com.dormetor.kit.model.event.CObjectSetEvent;
import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.kit.view.CListView;
import com.dormetor.ui.CListModel;
import com.dormetor.ui.dashboard.DashBoard;
import com.dormetor.ui.dashboard.DashBoardWidget;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

public class FacturesWidget implements DashBoardWidget {
    private CListView table;
    private JPanel panel;
    private DashBoard dashboard;
    private CObjectSet factures;

    public String getName() {
        return "Factures non réglées";
    }

    public String getIcon() {
        return "img/facture.png";
    }

    public JComponent getView(DashBoard dashboard) {
        // Built only on the first call; later calls return the same panel and keep the first
        // dashboard. dashboard and table are set before the query and the first updateModel
        // because the set's listener and updateModel use both.
        if (table == null) {
            this.dashboard = dashboard;

            table = new CListView();

            factures = getFactures();

            panel = new JPanel(new BorderLayout());
            panel.add(table.getTable().getTableHeader(), BorderLayout.NORTH);
            panel.add(table.getTable(), BorderLayout.CENTER);

            updateModel();
        }

        return panel;
    }

    private CObjectSet getFactures() {
        CClass fclass = CClass.get("Facture");
        // An OR filter, so an invoice matches when its etat equals either of the two values.
        CFilter f = new CFilter(CFilter.CFilterType.OR_FILTER);
        f.add(fclass.getField("etat"), M.ENUM_NOUVELLE);
        f.add(fclass.getField("etat"), M.ENUM_COMPTABILISEE);
        CObjectSet set = CSession.getInstance().query(fclass, f);
        set.addListener(new CObjectSetAdapter() {
            public void objectAdded(CObjectSetEvent e) {
                updateModel();
            }

            public void objectRemoved(CObjectSetEvent e) {
                updateModel();
            }

            public void objectChanged(CObjectSetEvent e) {
                updateModel();
            }

            public void setChanged(CObjectSetEvent e) {
                updateModel();
            }
        });
        return set;
    }

    private void updateModel() {
        // A fresh model is built on each call, replacing the previous one, with the Montant column
        // (index 2) right-aligned and the others left-aligned.
        CListModel model = new CListModel() {

            @Override
            public Component prepareRenderer(TableCellRenderer renderer, int row, int column, boolean selected) {
                ((JLabel) renderer).setHorizontalAlignment(column == 2 ? SwingConstants.RIGHT : SwingConstants.LEFT);
                return (Component) renderer;
            }
        };

        model.addColumn("Date", 10);
        model.addColumn("Client", 15);
        model.addColumn("Montant", 8);

        List<String[]> content = new ArrayList<String[]>();
        for (CObject facture : factures) {
            // Each row holds the invoice's formatted date, client and totalTTC, the last with " €"
            // appended.
            content.add(new String[] {facture.getFormattedValue("date"), facture.getFormattedValue("client"), facture.getFormattedValue("totalTTC") + " €"});
        }

        model.setContent(content.toArray());

        table.setModel(model);

        dashboard.packWidget(this);
    }

    public boolean isStandalone() {
        return false;
    }

    public JComponent getConfigView() {
        return null;
    }

    public String getConfigViewDescription() {
        return null;
    }

    public void configViewClosed() {

    }

    public HashMap<String, String> getProperties() {
        return null;
    }

    public void setProperties(HashMap<String, String> props) {

    }

}

/*
 * Builds the settings screen from the compta-prefs.xml description, with Societe as the base
 * class. Each class gets a list-detail view that is laid out horizontally, except Journal, which
 * is vertical. In the standalone Journal view, sorting by numero goes through JournauxSorter
 * instead of the default sort. updateMenu shows or hides menu groups according to the application
 * preferences, and a colour change listener repaints the list.
 */
package com.dormetor.compta.view;

import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.compta.misc.JournauxSorter;
import com.dormetor.ext.app.DormeTor;
import com.dormetor.ext.app.OmniPrefs;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CGroup;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.view.CClassTableModel;
import com.dormetor.kit.view.CListDetailView;
import com.dormetor.kit.view.CMultipleCClassView;

import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ParametresView extends CMultipleCClassView
{
    public ParametresView()
    {
        super("compta-prefs.xml");
        // The list is repainted whenever ComptaUtils reports a colour change, so it picks up the
        // new colours.
        ComptaUtils.addColorChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                listView.getListView().repaint();
            }
        });
        // Runs once at construction, so menu groups start out matching the current preferences.
        updateMenu();
    }

    protected CClass getBaseCClass()
    {
        return CClass.get("Societe");
    }

    protected CListDetailView createListDetailView(CClass cclass)
    {
        CListDetailView listDetailView = super.createListDetailView(cclass);
        listDetailView.setOrientation(cclass.getId().equals("Journal") ? SwingConstants.VERTICAL : SwingConstants.HORIZONTAL);
        return listDetailView;
    }

    /**
     * Horizontal is set first as the default. Only Journal switches to vertical and receives its
     * own table model.
     */
    protected void postCreateStandalone(CClass cclass, CListDetailView view)
    {
        view.setOrientation(SwingConstants.HORIZONTAL);

        if (cclass.getId().equals("Journal"))
        {
            view.setOrientation(SwingConstants.VERTICAL);

            // One sorter instance is shared by every sort call on this model.
            final JournauxSorter sorter = new JournauxSorter();

            CClassTableModel model = new CClassTableModel(CSession.getInstance().query("Journal"))
            {
                // Sorting on the numero column uses the shared JournauxSorter on the backing set.
                // Every other column falls back to the default sort.
                public void sort(CField field, boolean reverse)
                {
                    if (field.getId().equals("numero"))
                    {
                        // The direction is reset on every call because the sorter is shared.
                        // Without this, a previous descending sort would carry over.
                        sorter.setReverse(reverse);
                        values.sort(new CObjectSet.SortCriteria[]{sorter});
                    }
                    else
                        super.sort(field, reverse);
                }
            };

            view.getListView().setModel(model);
        }
    }


    /**
     * Each group's visibility follows one boolean preference. The clients preference controls
     * three groups, so turning it off hides client categories, product categories and VAT rates
     * together.
     */
    public void updateMenu()
    {
        CGroup gestion = root.getGroup("Gestion");

        OmniPrefs prefs = DormeTor.getInstance().getPrefs();
        gestion.getGroup("Catégories de fournisseurs").setVisible(prefs.getBoolean("fournisseurs"));
        gestion.getGroup("Catégories de clients").setVisible(prefs.getBoolean("clients"));
        gestion.getGroup("Catégories de produits").setVisible(prefs.getBoolean("clients"));
        gestion.getGroup("Taux TVA").setVisible(prefs.getBoolean("clients"));
        gestion.getGroup("Catégories d'immos").setVisible(prefs.getBoolean("immobilisations"));
        // The analytic accounts group lives under Compta rather than Gestion, and is controlled by
        // the analytique preference.
        root.getGroup("Compta").getGroup("Comptes analytiques").setVisible(prefs.getBoolean("analytique"));
    }
}

/*
 * Lets the user browse accounting journals and then the entries of the chosen journal, as two
 * stacked navigation panels. Selecting a journal, or changing the entry quick filter, calls
 * displayEcritures. That method queries the entries on a background thread and then, on the Swing
 * thread, hands the result to the badge, search handler, list and footer. If the entries panel is
 * not already on top, it is pushed. The journal field holds the last journal loaded. The quick
 * filter refresh and updateConfigFromUI both read it, while didPop and requestFocus move keyboard
 * focus between the two levels.
 */
package com.dormetor.compta.view;

import com.dormetor.compta.OmniCompta;
import com.dormetor.compta.action.JournalDesEcrituresAction;
import com.dormetor.compta.misc.JournauxSorter;
import com.dormetor.compta.ui.ComptaSearchFieldHandler;
import com.dormetor.compta.ui.EcrituresFooter;
import com.dormetor.compta.ui.EcrituresListView;
import com.dormetor.compta.ui.EcrituresQuickFilterView;
import com.dormetor.ext.app.DormeTor;
import com.dormetor.kit.model.CAction;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.kit.view.CActionPanel;
import com.dormetor.kit.view.CDetailedListView;
import com.dormetor.kit.view.CObjectSetBadge;
import com.dormetor.kit.view.CSearchFieldHandler;
import com.dormetor.ui.ActionPanel;
import com.dormetor.ui.Dialogs;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.JLayout;
import com.dormetor.ui.NavigationPanel;
import com.dormetor.ui.NavigationView;
import com.dormetor.ui.SearchField;
import com.dormetor.ui.grouppane.Badge;
import com.dormetor.ui.grouppane.CGroupPaneNavigationView;
import com.dormetor.ui.grouppane.CGroupPaneView;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.jdesktop.swingx.icon.EmptyIcon;

public class JournauxView extends JPanel implements CGroupPaneView, NavigationView.NavigationListener
{
    private CDetailedListView journauxView;
    private EcrituresListView ecrituresList;
    /**
     * pop is overridden to fire a badge change, because the badge's icon depends on which panel is
     * on top of the stack.
     */
    private CGroupPaneNavigationView navigationView = new CGroupPaneNavigationView()
    {
        public NavigationPanel pop()
        {
            NavigationPanel np = super.pop();

            badge.fireBadgeChanged();

            return np;
        }
    };

    /**
     * Created once in the constructor and reused for every journal. Only its title and contents
     * change on each load.
     */
    private NavigationPanel ecrituresNP;

    private SearchField journauxSearchField;
    private SearchField ecrituresSearchField;
    private CSearchFieldHandler ecrituresSearchHandler;
    private CSearchFieldHandler journauxSearchHandler;
    private EcrituresQuickFilterView quickFilter;
    private EcrituresFooter ecrituresFooter;
    private CActionPanel ecrituresActions;
    private CObjectSetBadge badge;

    /**
     * Written by the loading thread in displayEcritures. It is null until a journal has been
     * chosen.
     */
    private CObject journal;

    public JournauxView()
    {
        navigationView.setBorder(Graphe.BIG_SHADOW_BORDER);
        navigationView.setBorder(null);

        CObjectSet journaux = CSession.getInstance().query("Journal");
        // Journals are ordered with JournauxSorter before they are shown, and the same sorted set
        // backs the journal search handler.
        journaux.sort(new CObjectSet.SortCriteria[]{new JournauxSorter()});

        journauxView = new CDetailedListView()
        {
            // Every selection starts a fresh load of that journal's entries.
            public void objectSelected(CObject object)
            {
                displayEcritures(object);
            }
        };
        journauxView.setModel(journaux);
        journauxView.setBorder(Graphe.BIG_SHADOW_BORDER);
        journauxView.setBorder(new EmptyBorder(0, 0, 0, 0));
        journauxView.setAlternateCellBackground(OmniCompta.ALTERNATE_COLOR);

        badge = new CObjectSetBadge()
        {
            public Icon getIcon()
            {
                // The icon is null while the entries panel is on top. On any other panel an empty
                // icon is returned.
                return navigationView.peek() == ecrituresNP ? null : new EmptyIcon();
            }
        };

        ecrituresList = new EcrituresListView(navigationView, false);
        // The list starts in whichever display mode the journauxCompositeView preference holds.
        ecrituresList.setCompositeView(OmniCompta.getInstance().getPrefs().getBoolean("journauxCompositeView"));

        ecrituresActions = new CActionPanel(this);
        ecrituresActions.setIconStyle(ActionPanel.IconStyle.BRIGHT);
        ecrituresActions.setActions(new CAction[]{new JournalDesEcrituresAction()});

        journauxSearchField = new SearchField();
        journauxSearchField.setDark(true);
        journauxSearchHandler = new CSearchFieldHandler(journauxSearchField);
        journauxSearchHandler = new ComptaSearchFieldHandler(journauxSearchField, journauxView);
        journauxSearchHandler.setModel(journaux);

        ecrituresSearchField = new SearchField();
        ecrituresSearchField.setDark(true);
        // Once a search finishes, the first entry is selected when at least one entry matches. An
        // empty result leaves the selection unchanged.
        ecrituresSearchHandler = new CSearchFieldHandler(ecrituresSearchField)
        {
            public void handleEndSearch(CObjectSet m)
            {
                if (m.size() > 0)
                    ecrituresList.select(0);
            }
        };
        quickFilter = new EcrituresQuickFilterView()
        {
            // Any change to the quick filter reloads the entries of the current journal, with the
            // new filter criteria combined into the query.
            protected void updateModel()
            {
                displayEcritures(journal);
            }
        };
        ecrituresSearchHandler.setQuickFilterView(quickFilter);

        ecrituresFooter = new EcrituresFooter();

        JPanel ecrituresRightPanel = new JPanel(new JLayout(JLayout.HORIZONTAL, JLayout.CENTER, 5));
        ecrituresRightPanel.setOpaque(false);
        ecrituresRightPanel.add(ecrituresList.getViewSwitch());
        ecrituresRightPanel.add(ecrituresSearchField);

        final JPanel ecrituresPanel = new JPanel(new BorderLayout());
        ecrituresPanel.setOpaque(false);
        ecrituresPanel.add(quickFilter, BorderLayout.NORTH);
        ecrituresPanel.add(ecrituresList, BorderLayout.CENTER);
        ecrituresPanel.add(ecrituresFooter, BorderLayout.SOUTH);

        // Each toggle removes the quick filter from the panel or puts it back at the top. The
        // choice is saved to the journauxFilterVisible preference, and the panel is revalidated so
        // the layout updates.
        ecrituresSearchField.setToggleMode(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (quickFilter.getParent() != null)
                {
                    ecrituresPanel.remove(quickFilter);
                    DormeTor.getInstance().getPrefs().setValue("journauxFilterVisible", false);
                }
                else
                {
                    ecrituresPanel.add(quickFilter, BorderLayout.NORTH);
                    DormeTor.getInstance().getPrefs().setValue("journauxFilterVisible", true);
                }
                ecrituresPanel.revalidate();
                ecrituresPanel.repaint();
            }
        }, true);
        // The filter was added to the panel just above. When the preference is false, one toggle
        // runs the listener, which removes the filter again and writes false back.
        if (!DormeTor.getInstance().getPrefs().getBoolean("journauxFilterVisible"))
            ecrituresSearchField.toggle();

        ecrituresNP = new NavigationPanel(ecrituresPanel);
        ecrituresNP.setBackText("Journaux");
        ecrituresNP.setRightComponent(ecrituresRightPanel);
        ecrituresNP.setLeftComponent(ecrituresActions);

        // The journal list is the bottom panel of the stack. Its title and search field are
        // supplied by overriding the getters.
        navigationView.push(new NavigationPanel(journauxView)
        {
            public Component getRightComponent()
            {
                return journauxSearchField;
            }

            public String getTitle()
            {
                return "Journaux";
            }
        });
        // Registered so that didPop can move focus back to the journal search when the entries
        // panel is popped.
        navigationView.setNavigationListener(this);

        setOpaque(false);
        setLayout(new BorderLayout(2, 2));
        add(navigationView, BorderLayout.CENTER);
    }

    /**
     * The busy dialog is shown before the thread starts and cleared at the end of the Swing-thread
     * update. The query combines a journalId equality condition with the quick filter's own
     * criteria, so selecting journal X with a date range loads only X's entries within that range.
     */
    private void displayEcritures(final CObject journal)
    {
        Dialogs.setRoot(this);
        Dialogs.busy("Chargement des écritures...", true, false);
        new Thread()
        {
            public void run()
            {
                JournauxView.this.journal = journal;

                CClass eclass = CClass.get("Ecriture");
                CFilter filter = new CFilter(eclass.getField("journalId"), journal);
                filter.add(quickFilter.getFilter());

                final CObjectSet ecritures = CSession.getInstance().query(eclass, filter);
                // All updates to the Swing components happen on the event thread, after the query
                // has completed.
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        badge.setModel(ecritures);
                        ecrituresSearchHandler.setModel(ecritures);
                        ecrituresList.setEcritures(ecritures);
                        ecrituresFooter.setObjects(ecritures);
                        ecrituresNP.setTitle("Journal : " + journal.getName());
                        badge.fireBadgeChanged();

                        // The panel is pushed only when it is not already on top. This way a
                        // reload caused by the quick filter refreshes it in place instead of
                        // stacking it twice.
                        if (navigationView.peek() != ecrituresNP)
                            navigationView.push(ecrituresNP);
                        Dialogs.unbusy();
                    }
                });
            }
        }.start();
    }

    public Component getLeftPanel()
    {
        return navigationView.getLeftPanel();
    }

    public Component getRightPanel()
    {
        // This view supplies no right panel.
        return null;
    }

    public Badge getBadge()
    {
        return badge;
    }

    /**
     * Only leaving the entries panel returns focus to the journal search field.
     */
    public void didPop(NavigationPanel panel)
    {
        if (panel == ecrituresNP)
            journauxSearchField.requestFocus();
    }

    public void didPush(NavigationPanel panel)
    {
    }


    /**
     * Copies the current journal and the quick filter's start and end dates into the configuration
     * object, under journalId, dateDebut and dateFin.
     */
    public void updateConfigFromUI(CObject config)
    {
        config.setValue("journalId", journal);
        config.setValue("dateDebut", quickFilter.getDateDebut());
        config.setValue("dateFin", quickFilter.getDateFin());
    }

    /**
     * Focus goes to the journal search field only when the stack holds just the journal list.
     */
    public void requestFocus()
    {
        if (navigationView.getStack().size() == 1)
            journauxSearchField.requestFocus();
    }
}

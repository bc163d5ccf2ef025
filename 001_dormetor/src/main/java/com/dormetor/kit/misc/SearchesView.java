/*
 * Lets the user create, run, save, edit, delete and reorder searches inside a navigation stack.
 * The constructor pushes a root panel with a create action and one button per search held by the
 * subclass's SearchesManager. Each of those buttons carries its SearchFilter under FILTER_KEY, and
 * the edit, delete and reorder handlers read it back from there. Choosing a search either opens
 * the shared editor panel (pushSearchPanel) or runs it (displayResult). A run queries on a worker
 * thread and pushes a list-detail result panel, whose count the badge shows until pop clears it.
 */
package com.dormetor.kit.misc;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.field.CRelationField;
import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.kit.view.CListDetailView;
import com.dormetor.ui.ActionsView;
import com.dormetor.ui.Dialogs;
import com.dormetor.ui.JLayout;
import com.dormetor.ui.MultipleView;
import com.dormetor.ui.NavigationPanel;
import com.dormetor.ui.NavigationView;
import com.dormetor.ui.TinyToolBar;
import com.dormetor.ui.UIUtilities;
import com.dormetor.ui.grouppane.Badge;
import com.dormetor.ui.grouppane.CGroupPaneNavigationView;
import com.dormetor.util.Log;
import com.dormetor.util.Resources;
import com.dormetor.util.progress.ProgressController;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public abstract class SearchesView extends CGroupPaneNavigationView 
{
	/**
	 * Minimum gap in milliseconds between two accepted events on a search action. It comes from
	 * the platform's multi-click setting, or is 200 when the toolkit gives none, so the second
	 * click of a double click is ignored.
	 */
	private static Integer doubleClickInterval;

    private NavigationPanel searchPanel;
    private SearchView searchView;

    private ActionsView savedSearches;
    private JButton saveSearchButton;

    /**
     * Searchable classes passed to the editor; the first one is the class of every new search.
     */
    private SearchSpec[] classes;

    private SearchesBadge badge;

	private static final String FILTER_KEY = "filter";

    static
    {
        doubleClickInterval = (Integer)
                Toolkit.getDefaultToolkit().getDesktopProperty("awt.multiClickInterval");

        if (doubleClickInterval == null)
            doubleClickInterval = 200;
    }

    /**
     * Called during construction through updateFromSavedSearches, so it must already work before a
     * subclass constructor body has run.
     */
    protected abstract SearchesManager getSearchesManager();

    public SearchesView(String[] classes)
    {
    	this(classes, false);
    }

    public SearchesView(String[] classes, boolean directList)
    {
    	this(SearchSpec.fromClasses(classes), directList);
    }

    public SearchesView(SearchSpec[] classes)
    {
    	this(classes, false);
    }

    public SearchesView(SearchSpec[] classes, boolean directList)
    {
        this.classes = classes;
        badge = new SearchesBadge();

        MultipleView searchesView = new MultipleView(10);

        ActionsView actionsView = new ActionsView(true);
        actionsView.addAction(createCreateAction());
        searchesView.addView("Actions", actionsView);

        // Saved-search list: each added button gets inline edit and delete buttons, and drag
        // reordering is copied into the manager's list.
        savedSearches = new ActionsView(true)
        {
        	@Override
			public JButton addAction(final Action action)
        	{
        		JButton button = super.addAction(action);
        		updateSearchButton(button);

        		return button;
        	}

        	// Embeds a small toolbar at the row's right edge. Edit reopens the stored filter in
        	// the editor; delete drops it from the manager and rebuilds the whole list.
        	private void updateSearchButton(final JButton button)
        	{
        		TinyToolBar toolbar = new TinyToolBar();
        		toolbar.setBorder(new EmptyBorder(0,0,0,30));
        		JButton edit = toolbar.addButton(
        				"img/edit-small.png", "img/edit-small-selected.png",
        				"Editer cette recherche",
        				new ActionListener()
        				{
        					public void actionPerformed(ActionEvent e)
        					{
        						SearchFilter filter =
        								(SearchFilter)
        								button.getAction().getValue(FILTER_KEY);
        						pushSearchPanel(filter);
        					}
        				}
        		);

        		JButton delete = toolbar.addButton(
        				"img/remove-small.png", "img/remove-small-selected.png",
        				"Supprimer cette recherche",
        				new ActionListener()
        				{
        					public void actionPerformed(ActionEvent e)
        					{
        						getSearchesManager()
        								.remove(
        										(SearchFilter)
        										button.getAction().
        											getValue(FILTER_KEY));
        						updateFromSavedSearches();
        					}
        				}
        		);

        		// The right inset grows by the toolbar's width, so the label stops before the
        		// toolbar instead of running under it.
        		Insets ins = BUTTON_BORDER.getBorderInsets();
        		EmptyBorder border = new EmptyBorder(
        				ins.top, ins.left, ins.bottom,
        				ins.right + toolbar.getPreferredSize().width
        		);
        		button.setBorder(border);

        		button.addMouseListener(toolbar);

        		// Moving onto edit or delete would end the row's rollover highlight; these
        		// listeners set it on entering and off on leaving either small button.
        		MouseListener listener = new MouseAdapter()
        		{
        			public void mouseEntered(MouseEvent e)
        			{
        				button.getModel().setRollover(true);
        			}

        			public void mouseExited(MouseEvent e)
        			{
        				button.getModel().setRollover(false);
        			}
        		};

        		edit.addMouseListener(listener);
        		delete.addMouseListener(listener);

        		// mise en page des composants sans tenir compte de la bordure du bouton
        		button.setLayout(new BorderLayout()
        		{
        			@Override
        			public void layoutContainer(Container target)
        			{
        				// The empty border lasts only for this layout pass and is restored
        				// afterwards, so the label still gets the widened inset.
        				Border old = button.getBorder();
        				button.setBorder(new EmptyBorder(0,0,0,0));

        				super.layoutContainer(target);

        				button.setBorder(old);
        			}
        		});

        		button.add(toolbar, "East");
        	}

        	// The filter is read from the moved button's action and passed to move with the same
        	// deltaY, keeping the manager's order in step with the view.
        	public void moveView(JComponent view, int deltaY)
        	{
        		super.moveView(view, deltaY);

        		SearchFilter f =
        				(SearchFilter) ((JButton) view)
        					.getAction().getValue(FILTER_KEY);
        		move(getSearchesManager().getSearches(), f, deltaY);
        	}
        };
        savedSearches.setReorderingEnabled(true);
        updateFromSavedSearches();
        searchesView.addView("Recherches", savedSearches);

        saveSearchButton = UIUtilities.createNiceButton("Enregistrer");
        saveSearchButton.putClientProperty("dark", Boolean.TRUE);
        saveSearchButton.setForeground(Color.white);
        saveSearchButton.setBorder(NavigationView.BUTTON_BORDER);
        // Saves the search being edited: it adds the editor's filter to the manager, rebuilds the
        // list and removes itself from its row. Its null parent afterwards is what pushSearchPanel
        // and the editor's displayResult take to mean the search is saved. On any exception an
        // error dialog appears and the button stays.
        saveSearchButton.addActionListener(
        		new ActionListener()
        		{
        			public void actionPerformed(ActionEvent e)
        			{
        				Log.trace("enregistre la recherche");

        				try
        				{
            				SearchFilter filter = searchView.getUpdatedFilter();

    						getSearchesManager().add(filter);

    						updateFromSavedSearches();
    						JPanel parent = (JPanel) saveSearchButton.getParent();
    						parent.remove(saveSearchButton);
    						parent.revalidate();
    						parent.repaint();
        				}
        				catch (Exception ex)
        				{
        					UIUtilities.showErrorDialog(saveSearchButton, "Erreur lors de l'enregistrement : " + ex.getMessage(), ex);
        				}
        			}
        		}
        );

        NavigationPanel searchesPanel = new NavigationPanel()
        {
            public Component getComponent()
            {
                return searchesView;
            }

            public String getTitle()
            {
                return "Recherches";
            }
        };

        push(searchesPanel);
    }

    /**
     * Rebuilds the list in the manager's order, so the buttons match the manager after each add,
     * remove or rename.
     */
    private void updateFromSavedSearches()
    {
    	savedSearches.clear();

    	List<SearchFilter> recherches
    	= getSearchesManager().getSearches();

    	for (SearchFilter filter : recherches)
    	{
    		savedSearches.addAction(createSavedSearchAction(filter));
    	}

    	savedSearches.revalidate();
    	savedSearches.repaint();
    }


    /**
     * The label puts the filter's readable description under its name.
     */
    private Action createSavedSearchAction(SearchFilter filter)
    {
    	Action action =
    			createSearchAction(
    					filter, filter.getName(), filter.getReadableString());

    	action.putValue(FILTER_KEY, filter);

    	return action;
    }

    private Action createCreateAction()
    {
        return createSearchAction(null, "Nouvelle recherche",
                "Effectuer une recherche sur n'importe quelles données");
    }

    /**
     * Shared by the create entry (filter null) and saved searches; the label is two-line HTML with
     * a grey detail line.
     */
    private Action createSearchAction(final SearchFilter filter, String name,
            String detailName)
    {
        AbstractAction action = new AbstractAction()
        {
            long when = 0;

            public void actionPerformed(ActionEvent e)
            {
                // Example: with a 500 ms interval, events at 10000 and 10300 run once, since 300 <
                // 500; one at 10600 runs again. The first event passes because its epoch timestamp
                // far exceeds the interval.
                if (e.getWhen() - when < doubleClickInterval)
                    return;

                when = e.getWhen();

                // The create entry opens the editor on a fresh filter for the first class; a saved
                // entry runs at once with save false, so nothing is renamed.
                if (filter == null)
                {
                    SearchFilter f = createSearchFilter();
                    f.setName("Nouvelle recherche");
                    f.setCClass(CClass.get(classes[0].clazz));
                    pushSearchPanel(f);
                }
                else
                    displayResult(filter, false);
            }
        };

        action.putValue(Action.NAME,
                "<html>" + name + "<br/><font color=\"999999\">" + detailName +
                        "</font></html>");

        // A saved search needs an icon on its base class; without one this throws, which also
        // stops the list rebuild that asked for the action.
        if (filter != null && filter.getBaseCClass().getIcon() == null)
            throw new NullPointerException(
                    "CClass must have an icon to be allowed to save a search on it");

        Icon icon;

        if (filter == null)
            icon = new ImageIcon(UIUtilities.createGrayImage(
                    Resources.getImage("img/add-contrast.png"), 0.3f));
        else
            icon = Resources.getIcon(filter.getBaseCClass().getIcon());

        action.putValue(Action.SMALL_ICON, icon);

        return action;
    }

    /**
     * Hook for subclasses that need their own SearchFilter type for new searches.
     */
    protected SearchFilter createSearchFilter()
    {
        return new SearchFilter();
    }

    private void pushSearchPanel(SearchFilter filter)
    {
        // The editor and its panel are built on first use and reused for every later search.
        if (searchPanel == null)
        {
            searchView = new SearchView(classes)
            {
                // save is true only when the save button has no parent, meaning the current search
                // has been saved.
                public void displayResult()
                {
                    SearchesView.this.displayResult(
                            searchView.getUpdatedFilter(),
                            saveSearchButton.getParent() == null);
                }
            };

            searchPanel = new NavigationPanel()
            {
                public Component getComponent()
                {
                    return searchView;
                }

                public String getTitle()
                {
                    return searchView.getTitle();
                }
            };
        }

        if (isSavedSearch(filter))
        {
            // The save button leaves the row of an earlier unsaved search, so that its null
            // parent marks this search as saved.
            if (saveSearchButton.getParent() != null)
                saveSearchButton.getParent().remove(saveSearchButton);
            searchPanel.setRightComponent(searchView.searchButton);
        }
        else
        {
            // Unsaved search: the save button sits beside the search button, so a run from here
            // passes save false.
            JPanel p = new JPanel(new JLayout(JLayout.HORIZONTAL, JLayout.CENTER, 5));
            p.setOpaque(false);
            p.add(saveSearchButton);
            p.add(searchView.searchButton);

            searchPanel.setRightComponent(p);
        }

        // Filter and title are set on every push, so a reused editor shows the chosen search.
        searchView.setFilter(filter);
        searchView.setTitle(filter.getName());
        push(searchPanel);
    }

    private boolean isSavedSearch(CFilter filter)
    {
    	return getSearchesManager().contains(filter);
    }

    /**
     * The query runs on a new thread. pushSearchResult and the toasters are passed from that
     * thread to the event thread. The progress is hidden whether the query succeeds, finds
     * nothing or throws.
     */
    private void displayResult(final SearchFilter filter, boolean save)
    {
        // For a saved search, the title typed in the editor becomes the filter's name, and the
        // list is rebuilt to show it.
        if (isSavedSearch(filter) && save)
        {
            filter.setName(searchView.getTitle());
            updateFromSavedSearches();
        }

        final ProgressController progress = new ProgressController(this);
        progress.setText("Recherche en cours...");
        progress.setVisible(true);
        revalidate();
        repaint();

        Thread t = new Thread()
        {
            public void run()
            {
                try
                {
                	CObjectSet set = filter.getContent();

                    // An empty set only shows a toaster; no panel is pushed.
                    if (set.size() > 0)
                        SwingUtilities.invokeLater(() -> pushSearchResult(set));
                    else
                    	SwingUtilities.invokeLater(() -> Dialogs.toaster(SearchesView.this, "Aucun résultat"));
                }
                catch (Exception e)
                {
                	SwingUtilities.invokeLater(() -> Dialogs.toaster("Erreur lors de la recherche"));
                    Log.error("Erreur lors de la recherche", e);
                }

                progress.setVisible(false);
            }
        };

        t.start();
    }

    /**
     * The badge shows the hit count before the panel is pushed; for example, 12 hits give the text
     * "12".
     */
    protected void pushSearchResult(CObjectSet result)
    {
        badge.setResultCount(result.size());

        final CListDetailView resultView = createResultView(result);

        push(new NavigationPanel(resultView)
        {
            public Component getLeftComponent()
            {
                return resultView.getLeftPanel();
            }

            public Component getRightComponent()
            {
                return resultView.getRightPanel();
            }
        });
    }

    /**
     * Overridable; the default lists the set's class vertically with multiple selection and search
     * enabled.
     */
    protected CListDetailView createResultView(CObjectSet result)
    {
        CListDetailView resultView = new CListDetailView(result.getCClass(),
                CRelationField.OrientationType.VERTICAL);
        resultView.getListView().setMultipleSelectionEnabled(true);
        resultView.setModel(result, true, null);

        resultView.setSearchEnabled(true, false);

        return resultView;
    }

    /**
     * Any pop resets the badge to -1, which hides its text.
     */
    public NavigationPanel pop()
    {
        badge.setResultCount(-1);

        return super.pop();
    }

    public Badge getBadge()
    {
        return badge;
    }

    /**
     * The text is the last result count, or null while count is -1, its initial and reset value;
     * each change fires a badge event.
     */
    private class SearchesBadge extends Badge
    {
        private int count = -1;

        public void setResultCount(int count)
        {
            this.count = count;
            fireBadgeChanged();
        }

        public String toString()
        {
            return count == -1 ? null : String.valueOf(count);
        }
    }
}

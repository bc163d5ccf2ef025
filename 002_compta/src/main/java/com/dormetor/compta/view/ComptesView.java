/*
 * Shows the sorted chart of accounts and, for a picked account, a navigation panel listing its
 * entry lines with totals, line actions, a search field and a quick date filter. Lines load on a
 * worker thread behind a busy dialog. The Swing thread then installs a new table model and
 * refreshes the footer, actions, search handler and badge together. A toggle swaps the totals
 * footer for a lettering footer and is enabled only on elementary accounts. The current account
 * and the filter dates also feed the account statement config.
 */
package com.dormetor.compta.view;

import com.dormetor.compta.action.LigneEcritureActions;
import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.compta.misc.ComptesSorter;
import com.dormetor.compta.ui.ComptaSearchFieldHandler;
import com.dormetor.compta.ui.CompteRenderer;
import com.dormetor.compta.ui.LettrageFooter;
import com.dormetor.compta.ui.LignesEcrituresFooter;
import com.dormetor.compta.ui.LignesEcrituresQuickSearchView;
import com.dormetor.ext.app.DormeTor;
import com.dormetor.kit.model.CAction;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CErrorContext;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.event.CObjectSetEvent;
import com.dormetor.kit.view.CActionPanel;
import com.dormetor.kit.view.CClassTableModel;
import com.dormetor.kit.view.CDetailedListView;
import com.dormetor.kit.view.CListView;
import com.dormetor.kit.view.CObjectSetBadge;
import com.dormetor.kit.view.CSearchFieldHandler;
import com.dormetor.ui.ActionPanel;
import com.dormetor.ui.Dialogs;
import com.dormetor.ui.EmptyPanel;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.JLayout;
import com.dormetor.ui.NavigationPanel;
import com.dormetor.ui.NavigationView;
import com.dormetor.ui.SearchField;
import com.dormetor.ui.grouppane.Badge;
import com.dormetor.ui.grouppane.CGroupPaneNavigationView;
import com.dormetor.ui.grouppane.CGroupPaneView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ComptesView extends EmptyPanel 
implements NavigationView.NavigationListener, CGroupPaneView
{
	/**
	 * Holds the last instance constructed, which getInstance returns; it is null until one is
	 * built.
	 */
	private static ComptesView self;
	/**
	 * Columns of the entry lines table in display order, passed to each LignesTableModel.
	 */
	private static String[] fields = new String[] {
		"lienDate", "lienJournal", "lienPiece", "libelle", 
		"debit", "credit", "pointage", "lettrage"
	};
	private CDetailedListView comptesView;
	private CListView ecrituresView;
	private SearchField compteSearchField;
	private SearchField lignesSearchField;
	private CSearchFieldHandler lignesSearchHandler;
	private CSearchFieldHandler comptesSearchHandler;
	private CGroupPaneNavigationView navigationView;
	private NavigationPanel ecrituresNP;
	private NavigationPanel comptesNP;
	private LignesEcrituresQuickSearchView quickSearch;
	private LignesEcrituresFooter ecrituresFooter;
	private LettrageFooter lettrageFooter;
	private JToggleButton lettrage;
	private CompteRenderer compteRenderer;
	private CObjectSetBadge badge;
	private CObject compte;
	private CActionPanel lignesActions;
	private TabbedComptesView tabs;
	
	/**
	 * The three actions shown beside the lines. Their context is every loaded line after a load,
	 * and the selected lines after each selection change.
	 */
	LigneEcritureActions.ExtraitDeCompteAction extraitCompteAction = new LigneEcritureActions.ExtraitDeCompteAction();
	LigneEcritureActions.AfficherEcritureAction afficherEcritureAction = new LigneEcritureActions.AfficherEcritureAction();
	LigneEcritureActions.VirementAction virementAction = new LigneEcritureActions.VirementAction();
	
	public ComptesView() {
		this(null);
	}
	
	/**
	 * tabs is null when the no-argument constructor is used; the accounts panel then shows no
	 * new-tab action.
	 */
	public ComptesView(TabbedComptesView tabs) {
		super("yop", 20.0f);
		self = this;
		this.tabs = tabs;
		navigationView = new CGroupPaneNavigationView();
		navigationView.setBorder(Graphe.BIG_SHADOW_BORDER);
		navigationView.setBorder(null);
		CClass cclass = CClass.get("Compte");
		CObjectSet comptes = CSession.getInstance().query(cclass);
		comptes.sort(new CObjectSet.SortCriteria[] {new ComptesSorter()});
		comptesView = new CDetailedListView() {
			// The entries panel is pushed only in the post-load callback, so it appears once the
			// new account's lines are in the table; lettering is rechecked for that account at the
			// same time.
			public void objectSelected(CObject object) {
				compte = object;
				ecrituresNP.setTitle("Compte : "+compte.getName());
				updateLignesEcritures(new Runnable() {
					public void run() {
						navigationView.push(ecrituresNP);
						updateLettrage(compte);
						badge.setVisible(true);
					}
				});
			}
			public void updateUI() {
				super.updateUI();
				// Each row fits two lines of the title font plus four pixels: for a font height of
				// 15, the row height is 15*2+4 = 34.
				int h = getFontMetrics(Graphe.TITLE_FONT).getHeight();
				System.out.println("font h="+h);
				setRowHeight(h*2+4);
			}
		};
		comptesView.setModel(comptes);
		compteRenderer = new CompteRenderer(); 
		comptesView.setRenderer(compteRenderer);
		ecrituresView = new CListView();
		ecrituresView.setBorder(null);
		// Editing a cell takes a double click, so a single click only selects lines.
		ecrituresView.setClickCountToStart(2);
		ecrituresView.setMultipleSelectionEnabled(true);
		badge = new CObjectSetBadge();
		quickSearch = new LignesEcrituresQuickSearchView() {
			protected void updateModel()
			{
				// Filter changes reload the current account's lines without pushing the panel
				// again.
				updateLignesEcritures(null);
			}
		};
		ecrituresView.add(quickSearch, BorderLayout.NORTH);
		ecrituresFooter = new LignesEcrituresFooter();
		ecrituresView.add(ecrituresFooter, BorderLayout.SOUTH);
		lettrageFooter = new LettrageFooter(ecrituresView);
		
		lignesActions = new CActionPanel(ecrituresView);
		lignesActions.setIconStyle(ActionPanel.IconStyle.BRIGHT);
		lignesActions.setActions(new CAction[] {extraitCompteAction, afficherEcritureAction, virementAction});
		// Each selection change narrows the action context to the selected lines and refreshes
		// which actions apply.
		ecrituresView.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				lignesActions.setContext(ecrituresView.getSelection());
				lignesActions.refreshActions();
			}
		});
		
		compteSearchField = new SearchField();
		compteSearchField.setDark(true);
		comptesSearchHandler = new ComptaSearchFieldHandler(compteSearchField, comptesView);
		comptesSearchHandler.setModel(comptes);
		lignesSearchField = new SearchField();
		lignesSearchField.setDark(true);
		lignesSearchHandler = new CSearchFieldHandler(lignesSearchField) {
			// After a search, the first matching line is selected if there is one.
			public void handleEndSearch(CObjectSet m) {
				if (m.size() > 0) {
					ecrituresView.select(0);
				}
			}
		};

		// The filter panel sits on the list's north edge. Each toggle detaches or reattaches it
		// and saves the new state under comptesFilterVisible.
		lignesSearchField.setToggleMode(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				if (quickSearch.getParent() != null) {
					ecrituresView.remove(quickSearch);
					DormeTor.getInstance().getPrefs().setValue("comptesFilterVisible", false);
				}
				else {
					ecrituresView.add(quickSearch, BorderLayout.NORTH);
					DormeTor.getInstance().getPrefs().setValue("comptesFilterVisible", true);
				}
				ecrituresView.revalidate();
				ecrituresView.repaint();
			}
		}, true);
		// The filter was attached above, so when the saved flag reads false the field is toggled
		// once.
		if (!DormeTor.getInstance().getPrefs().getBoolean("comptesFilterVisible")) {
			lignesSearchField.toggle();
		}
		lettrage = new JToggleButton("ABC");
		lettrage.setFocusable(false);
		lettrage.setFocusPainted(false);
		// Both footers share the south slot, so one is removed before the other is added. The
		// selected state shows the lettering footer and the unselected state shows the totals.
		lettrage.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				if (lettrage.isSelected()) {
					ecrituresView.remove(ecrituresFooter);
					ecrituresView.add(lettrageFooter, BorderLayout.SOUTH);
				}
				else {
					ecrituresView.remove(lettrageFooter);
					ecrituresView.add(ecrituresFooter, BorderLayout.SOUTH);
				}
				revalidate();
				repaint();
			}
		});
		lettrage.putClientProperty("rounded", true);
		lettrage.putClientProperty("dark", true);
		lettrage.setForeground(Color.white);
		JPanel rightPanel = new JPanel(new JLayout(JLayout.HORIZONTAL, JLayout.CENTER, 5));
		rightPanel.add(lettrage);
		rightPanel.add(lignesSearchField);
		rightPanel.setOpaque(false);
		
		ecrituresNP = new NavigationPanel(ecrituresView);
		ecrituresNP.setLeftComponent(lignesActions);
		ecrituresNP.setRightComponent(rightPanel);
		ecrituresNP.setBackText("Comptes");
		comptesNP = new NavigationPanel(comptesView) {
			// The panel is built on first request and only when tabs is set; otherwise the left
			// side gets null.
			ActionPanel p;
			public Component getLeftComponent() {
				if (ComptesView.this.tabs != null && p == null) {
					p = new ActionPanel(true);
					p.setIconStyle(ActionPanel.IconStyle.BRIGHT);
					p.addTopAction(ComptesView.this.tabs.getNewTabAction());
				}
				return p;
			}
		};
		comptesNP.setTitle("Comptes");
		comptesNP.setRightComponent(compteSearchField);
		navigationView.push(comptesNP);
		navigationView.setNavigationListener(this);
		setOpaque(false);
		setLayout(new BorderLayout(2, 2));
		add(navigationView, BorderLayout.CENTER);
	}

	protected void updateLettrage(CObject compte) 
	{
		// For a grouping account, the toggle is first clicked off so its listener restores the
		// totals footer, and only then is the button disabled.
		boolean elementaire = ComptaUtils.isCompteElementaire(compte);
		if (!elementaire && lettrage.isSelected()) {
			lettrage.doClick(0);
		}
		lettrage.setEnabled(elementaire);
		lettrage.setToolTipText(elementaire ? "Lettrage/pointage des lignes d'écriture" : "Le lettrage n'est pas disponible pour les comptes de regroupement");
	}

	@Override
	public void didPop(NavigationPanel panel) 
	{
		// On any pop, clears the line search and hides the badge; focus returns to the account
		// search only if the entries panel was popped.
		lignesSearchField.setText(null);
		badge.setVisible(false);
		if (panel == ecrituresNP) {
			compteSearchField.requestFocus();
		}
	}

	@Override
	public void didPush(NavigationPanel panel)
	{
	}
	
	/**
	 * Queries lines off the Swing thread behind a busy dialog. Every component update and postLoad
	 * then run on the Swing thread, with postLoad running before the dialog closes.
	 */
	private void updateLignesEcritures(final Runnable postLoad) 
	{
		Dialogs.busy("Chargement...", true, false);
		Thread thread = new Thread() {
			public void run() {
				final CObjectSet lignes;
				try {
					lignes = ComptaUtils.getLignesEcritures(compte, quickSearch.getFilter());
				}
				catch (RuntimeException ex) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							Dialogs.unbusy();
						}
					});
					throw ex;
				}
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// The footer has no objects only before the first load. After that load,
						// automatic column creation is turned off, so later models keep the
						// columns the table first built.
						boolean first = ecrituresFooter.getObjects() == null;
						ecrituresView.setModel(new LignesTableModel(lignes));
						if (first) {
							ecrituresView.getTable().setAutoCreateColumnsFromModel(false);
						}
						ecrituresFooter.setObjects(lignes);
						// Until a line is selected, the actions apply to every loaded line.
						lignesActions.setContext(lignes.toList());
						lignesSearchHandler.setModel(lignes);
						badge.setModel(lignes);
						if (postLoad != null) {
							postLoad.run();
						}
						Dialogs.unbusy();
					}
				});
			}
		};
		thread.start();
	}

	@Override
	public Component getLeftPanel() 
	{
		return navigationView.getLeftPanel();
	}

	@Override
	public Component getRightPanel() 
	{
		return null;
	}

	@Override
	public Badge getBadge() 
	{
		return badge;
	}
	
	/**
	 * Table model over one loaded set of lines; it uses the fields list as columns and maps set
	 * events to row events.
	 */
	private class LignesTableModel extends CClassTableModel
	{
		public LignesTableModel(CObjectSet lignes) {
			super(lignes, fields);
		}
		
		/**
		 * Only the label, lettering and pointing cells are editable, and only on lines whose date
		 * passes ComptaUtils.isDateOk; every other cell is read-only.
		 */
		public boolean isCellEditable(int row, int column) 
		{
			CObject ligne = getObject(row);
			boolean dateOk = ComptaUtils.isDateOk(ligne);
			CField f = getField(column);
			if (dateOk) {
				if (f.getId().equals("libelle") || f.getId().equals("lettrage") || f.getId().equals("pointage")) return true;
			}
			return false;
		}

		/**
		 * Each edit is written to the line and then saved straight away through the session.
		 */
		public void setValueAt(Object obj, int row, int col) 
		{
			super.setValueAt(obj, row, col);
			CObject target = getObject(row);
			CSession.getInstance().update(target);
		}
		
		/**
		 * Sorting is done in place on the model's values by ComptaUtils.
		 */
		public void sort(CField field, boolean reverse) {
			ComptaUtils.sortLignes(values, field, reverse);
		}
		
		public void objectAdded(CObjectSetEvent e) 
		{
			fireTableRowsInserted(e.getIndex(), e.getIndex());
		}

		public void objectRemoved(CObjectSetEvent e) 
		{
			fireTableRowsDeleted(e.getIndex(), e.getIndex());
		}

		@Override
		public void setChanged(CObjectSetEvent e) 
		{
			fireTableDataChanged();
		}
		
		public void objectChanged(CObjectSetEvent e) 
		{
			// A change is mapped to its row by looking the object up in values.
			int index = values.indexOf(e.getObject());
			fireTableRowsUpdated(index, index);
		}
	}
	
	public static ComptesView getInstance() {
		return self;
	}
	
	public CObject getCompte() {
		return compte;
	}
	
	/**
	 * Fills the account statement config for the current account alone, over the filter's dates
	 * and with its pointing choice. Without both dates, only an error is added.
	 */
	public void updateConfigFromUI(CObject config, CErrorContext error)
	{
		if (quickSearch.getDateDebut() != null && quickSearch.getDateFin() != null) {
			config.setValue("compteDebut", compte);
			config.setValue("compteFin", compte);
			config.setValue("dateDebut", quickSearch.getDateDebut());
			config.setValue("dateFin", quickSearch.getDateFin());
			config.setValue("pointage", quickSearch.getPointage());
		}
		else {
			error.addError("Les dates de début et fin doivent être renseignées");
		}
	}
	
	@Override
	public void requestFocus() {
		// Focus goes to the account search only while the account list is the only panel on the
		// stack.
		if (navigationView.getStack().size() == 1) {
			compteSearchField.requestFocus();
		}
	}

	/**
	 * Both dates come straight from the quick filter and can be null.
	 */
	public Date getDateDebut() {
		return quickSearch.getDateDebut();
	}
	
	public Date getDateFin() {
		return quickSearch.getDateFin();
	}
}

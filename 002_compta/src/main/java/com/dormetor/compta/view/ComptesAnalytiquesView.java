/*
 * Shows analytical accounts in a two-level navigation stack. Picking an account pushes a panel
 * that lists its analytical entries, and popping goes back to the list. Entries are queried again
 * from the session each time an account is picked or the quick filter changes, always combining
 * the current account with the filter's criteria. The current account and the filter's dates are
 * then reused to fill the configuration of an analytical account statement.
 */
package com.dormetor.compta.view;

import com.dormetor.compta.M;
import com.dormetor.compta.OmniCompta;
import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.compta.ui.ComptaSearchFieldHandler;
import com.dormetor.compta.ui.EcrituresAnalytiquesQuickSearchView;
import com.dormetor.ext.app.DormeTor;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CErrorContext;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.kit.view.CDetailedListView;
import com.dormetor.kit.view.CListDetailView;
import com.dormetor.kit.view.CListFooter;
import com.dormetor.kit.view.CObjectSetBadge;
import com.dormetor.kit.view.CSearchFieldHandler;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.NavigationPanel;
import com.dormetor.ui.NavigationView;
import com.dormetor.ui.SearchField;
import com.dormetor.ui.grouppane.Badge;
import com.dormetor.ui.grouppane.CGroupPaneNavigationView;
import com.dormetor.ui.grouppane.CGroupPaneView;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Date;

import javax.swing.JPanel;

public class ComptesAnalytiquesView extends JPanel implements NavigationView.NavigationListener, CGroupPaneView
{
	private CDetailedListView comptesView;
	private CListDetailView ecrituresView;
	private EcrituresAnalytiquesQuickSearchView quickSearch;
	private CListFooter ecrituresFooter;
	private SearchField comptesSearchField;
	private CSearchFieldHandler comptesSearchHandler;
	private CGroupPaneNavigationView navigationView;
	private NavigationPanel ecrituresNP;
	private NavigationPanel comptesNP;
	/**
	 * Account last picked in the list; the entries query and the report configuration both read
	 * it.
	 */
	private CObject compte;
	
	public ComptesAnalytiquesView() {
		CClass cclass = CClass.get("EcritureAnalytique");
		navigationView = new CGroupPaneNavigationView();
		CObjectSet comptes = CSession.getInstance().query("CompteAnalytique");
		comptesView = new CDetailedListView() {
			// The title and entries are set for the new account before its panel is pushed, and
			// the badge is shown only once the entries panel is on top.
			public void objectSelected(CObject object) {
				compte = object;
				ecrituresNP.setTitle("Compte analytique : "+compte.getName());
				updateEcritures();
				navigationView.push(ecrituresNP);
				((CObjectSetBadge)ecrituresView.getBadge()).setVisible(true);
			}
		};
		comptesView.setModel(comptes);
		comptesView.setAlternateCellBackground(OmniCompta.ALTERNATE_COLOR);
		comptesView.setBorder(Graphe.BIG_SHADOW_BORDER);
		comptesView.setBorder(null);
		comptesSearchField = new SearchField(); 
		comptesSearchField.setDark(true);
		comptesSearchHandler = new ComptaSearchFieldHandler(comptesSearchField, comptesView);
		comptesSearchHandler.setModel(comptes);
		// Each time the quick filter is shown or hidden, its state is saved in the preferences so
		// the check below can restore it in a later instance.
		ecrituresView = new CListDetailView(cclass, 1, false, true) {
			@Override
			public void setQuickFilterViewVisible(boolean visible) {
				super.setQuickFilterViewVisible(visible);
				DormeTor.getInstance().getPrefs().setValue("comptesAnalytiquesFilterVisible", visible);
			}
		}; 
		ecrituresView.getListView().setMultipleSelectionEnabled(true);
		quickSearch = new EcrituresAnalytiquesQuickSearchView() {
			// Any change in the filter criteria reloads the entries of the current account.
			protected void updateModel() {
				updateEcritures();
			}
		};
		ecrituresView.setQuickFilterView(quickSearch, true);
		// Toggles the search field once when the saved visibility flag is true.
		if (DormeTor.getInstance().getPrefs().getBoolean("comptesAnalytiquesFilterVisible")) {
			ecrituresView.getSearchField().toggle();
		}
		ecrituresFooter = new CListFooter();
		// The footer sums the debit and credit fields of the listed entries, each labelled with a
		// euro suffix and an icon.
		ecrituresFooter.addField(cclass.getField("debit"), "Débit", " €", "img/debit.png");
		ecrituresFooter.addField(cclass.getField("credit"), "Crédit", " €", "img/credit.png");
		ecrituresView.getListView().setFooter(ecrituresFooter);
		ecrituresView.add(ecrituresFooter, BorderLayout.SOUTH);
		ecrituresNP = new NavigationPanel(ecrituresView);
		ecrituresNP.setLeftComponent(ecrituresView.getLeftPanel());
		ecrituresNP.setRightComponent(ecrituresView.getRightPanel());
		ecrituresNP.setBackText("Comptes");
		comptesNP = new NavigationPanel(comptesView);
		comptesNP.setRightComponent(comptesSearchField);
		comptesNP.setTitle("Comptes analytiques");
		navigationView.push(comptesNP);
		navigationView.setNavigationListener(this);
		setOpaque(false);
		setLayout(new BorderLayout(2, 2));
		add(navigationView, BorderLayout.CENTER);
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
		return ecrituresView.getBadge();
	}
	
	@Override
	public void didPop(NavigationPanel panel) 
	{
		((CObjectSetBadge)ecrituresView.getBadge()).setVisible(false);
		if (panel == ecrituresNP) {
			comptesSearchField.requestFocus();
		}
	}

	@Override
	public void didPush(NavigationPanel panel)
	{
	}
	
	/**
	 * Builds a filter matching the entry's account reference to the current account, adds the
	 * quick filter's criteria, and replaces the list model with the result of a fresh query.
	 */
	private void updateEcritures() 
	{
		CClass cclass = CClass.get("EcritureAnalytique");
		CFilter f = new CFilter(cclass.getField("compteAnalytiqueId"), compte);
		f.add(quickSearch.getFilter());
		CObjectSet ecritures = CSession.getInstance().query(cclass, f);
		ecrituresView.setModel(ecritures);
	}
	
	/**
	 * Fills a statement config for the current account over the filter's date range, using that
	 * one account as both start and end of the account range. Without both dates it only records
	 * an error and leaves the config unchanged.
	 */
	public void updateConfigFromUI(CObject config, CErrorContext error)
	{
		Date debut = quickSearch.getDateDebut();
		Date fin = quickSearch.getDateFin();
		if (debut != null && fin != null) {
			// The recap start is the start date of the fiscal period that ComptaUtils returns for
			// the range's start date.
			CObject exercice = ComptaUtils.getExercice(debut);
			Date debutRecap = exercice.getDate("dateDebut");
			config.setValue("compteAnalytiqueDebutId", compte);
			config.setValue("compteAnalytiqueFinId", compte);
			config.setValue("typeEdition", M.ExtraitDeCompteAnalytique.ENUM_DATE);
			config.setValue("dateDebutRecap", debutRecap);
			config.setValue("dateDebut", debut);
			config.setValue("dateFin", fin);
		}
		else {
			error.addError("Les dates de début et fin doivent être renseignées pour éditer un extrait");
		}
	}
	
	@Override
	public void requestFocus() 
	{
		// Focus goes to the account search only while the account list is the sole panel on the
		// stack, that is, while no account is open.
		if (navigationView.getStack().size() == 1) {
			comptesSearchField.requestFocus();
		}
	}
}

/*
 * Supplies the shared saved-searches view with the five accounting classes it covers, and with the
 * searches manager kept in the application preferences, which it looks up on each call.
 */
package com.dormetor.compta.view;

import com.dormetor.ext.app.DormeTor;
import com.dormetor.kit.misc.SearchesManager;
import com.dormetor.kit.misc.SearchesView;

public class ComptaSearchesView extends SearchesView
{
	private static String[] classes = new String[] {"Ecriture", "LigneEcriture", "EcritureAnalytique", "Client", "Facture"};
	
	public ComptaSearchesView() {
		super(classes, true);
	}

	@Override
	protected SearchesManager getSearchesManager() {
		SearchesManager 
		sm = DormeTor.getInstance().getPrefs().getSearchesManager();
		return sm;
	}

}

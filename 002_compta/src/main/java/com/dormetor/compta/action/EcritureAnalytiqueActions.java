/*
 * Produces an analytic account extract. It fills a configuration object from the enclosing
 * analytic accounts view, reports any input error in a toaster, and otherwise renders the extract
 * and opens the resulting file.
 */
package com.dormetor.compta.action;

import com.dormetor.compta.etat.analytique.ExtraitDeCompteAnalytique;
import com.dormetor.compta.view.ComptesAnalytiquesView;
import com.dormetor.kit.model.CAction;
import com.dormetor.kit.model.CActionContext;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CErrorContext;
import com.dormetor.kit.model.CObject;
import com.dormetor.ui.Dialogs;
import com.dormetor.util.Command;
import com.dormetor.util.progress.ProgressHandler;

import java.io.File;

import javax.swing.SwingUtilities;

public class EcritureAnalytiqueActions {

	public static class ExtraitDeCompteAnalytiqueAction extends CAction {

		public ExtraitDeCompteAnalytiqueAction() {
			super("extraitDeCompteAnalytique", "img/edit.png");
		}
		
		@Override
		public void doAction(CActionContext context)
				throws RuntimeException {
			// The action's view must sit inside a ComptesAnalytiquesView, which supplies the
			// report settings.
			ComptesAnalytiquesView view = (ComptesAnalytiquesView) SwingUtilities.getAncestorOfClass(ComptesAnalytiquesView.class, context.getView());
			CObject config = new CObject(CClass.get("ExtraitDeCompteAnalytique"));
			CErrorContext error = new CErrorContext();
			view.updateConfigFromUI(config, error);
			// Nothing is rendered when the UI values produce an error.
			if(error.hasError()) {
				Dialogs.toaster(context.getView(), error.getMessage());
				return;
			}
			ExtraitDeCompteAnalytique extrait = new ExtraitDeCompteAnalytique();
			ProgressHandler progress = new ProgressHandler(-1);
			// No objects are passed, so the extract depends on the config alone.
			File file = extrait.edit(config, null, progress);
			Command.openFile(file);
		}
		
	}
	
}

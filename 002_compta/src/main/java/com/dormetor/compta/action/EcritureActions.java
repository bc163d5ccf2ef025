/*
 * Actions on accounting entries. Deletion is shown only when a user preference allows it, and
 * needs both the deletion right and a date inside a valid entry period; afterwards the navigation
 * view goes back one level. Cancellation builds a reversed copy of the entry, shows it for review
 * and creates it only on confirmation. Cloning switches to the entry-input tab and polls until
 * that view is displayed before handing it the entry.
 */
package com.dormetor.compta.action;

import com.dormetor.compta.M;
import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.compta.ui.EcritureView;
import com.dormetor.compta.view.SaisieEcrituresView;
import com.dormetor.ext.app.DormeTor;
import com.dormetor.kit.action.CDeleteAction;
import com.dormetor.kit.model.CAction;
import com.dormetor.kit.model.CActionContext;
import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.field.CEnumValue;
import com.dormetor.ui.Dialogs;
import com.dormetor.ui.NavigationView;
import com.dormetor.ui.SmartDialog;
import com.dormetor.ui.UIUtilities;
import com.dormetor.ui.grouppane.CGroupPane;
import com.dormetor.util.Resources;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class EcritureActions {

	public static class DeleteEcritureAction extends CDeleteAction {
	
		public DeleteEcritureAction() {
			setLocaleOnly(false);
			setTip("Supprimer cette écriture");
		}
		
		/**
		 * The action is offered only when the "afficherSuppression" preference is true.
		 */
		@Override
		public boolean isAvailable() {
			return DormeTor.getInstance().getPrefs().getBoolean("afficherSuppression");
		}
	
		@Override
		public void doAction(CActionContext ac) throws CException {
			// The checks run in order: first the user's deletion right, then the entry's date.
			// Only the first selected entry's date is tested against the valid period.
			boolean hasDroitSuppression = ComptaUtils.hasDroits(M.Utilisateur.ENUM_SUPPRESSION_ECRITURE);
			if(!hasDroitSuppression) {
				Dialogs.toaster(ac.getView(), "Vous n'avez pas les droits pour supprimer une écriture");
				return;
			}
			CObject ecriture = ac.getContext().get(0);
			Date date = ecriture.getDate("date");
			if(!ComptaUtils.isDateOk(date)) {
				UIUtilities.showErrorDialog(ac.getView(), "Impossible de supprimer une écriture hors d'une période de saisie valide");
				return;
			}
			super.doAction(ac);
		}
	
		@Override
		protected void deleteObjects(CActionContext context, List<CObject> args) {
			// After deletion, the navigation view pops the screen that showed the deleted entry.
			super.deleteObjects(context, args);
			NavigationView.getNavigationView(context.getView()).pop();
		}
		
	}

	public static class AnnulerEcritureAction extends CAction {

		public AnnulerEcritureAction() {
			super("annulerEcriture", "Annuler l'écriture", "img/cancel.png");
		}
		
		@Override
		public void doAction(CActionContext context)
				throws RuntimeException {
			System.out.println("Annuler ecriture");
			CObject old = context.getContext().get(0);
			// The original entry is left unchanged. A copy is labelled "Annulation : " plus the
			// old label and dated today.
			CObject ecriture = old.clone(null, true);
			CObjectSet lignes = (CObjectSet) ecriture.getCurrentValue("lignes");
			ecriture.setValue("libelle", "Annulation : " + ecriture.getCurrentValue("libelle"));
			ecriture.setValue("date", new Date());
			// Inverse le sens de chaque ligne pour contre-passer l'écriture
			for(CObject ligne : lignes) {
				CEnumValue sens = (CEnumValue) ligne.getCurrentValue("sens");
				// Any sense other than debit becomes debit, so a line debiting 100 becomes a
				// credit of 100.
				ligne.setValue("sens", sens.equals(M.ENUM_DEBIT) ? M.ENUM_CREDIT : M.ENUM_DEBIT);
			}
			
			EcritureView view = new EcritureView();
			view.setEcriture(ecriture);
			Object ret = SmartDialog.showDialog(context.getView(), "Annulation", Resources.getIcon("img/ecriture.png"), "Annuler l'écriture", "L'écriture suivante va être passée pour annuler l'écriture sélectionnée", view, null, new String[]{"Annuler l'écriture", "Annuler"});
			// The copy is created only when the dialog returns the "Annuler l'écriture" button
			// label. Closing the dialog or choosing "Annuler" creates nothing.
			if("Annuler l'écriture".equals(ret)) {
				try {
					CSession.getInstance().create(ecriture);
					Dialogs.toaster(context.getView(), "L'écriture a été annulée");
				} catch (CException e) {
					UIUtilities.showErrorDialog(context.getView(), "Erreur lors de l'annulation", e);
				}
			}
		}
		
	}
	
	public static class CloneEcritureAction extends CAction {

		public CloneEcritureAction() {
			super("cloneEcriture", "Dupliquer cette écriture", "img/clone.png");
		}
		
		@Override
		public void doAction(final CActionContext context)
				throws RuntimeException {
			// Deferred to the Swing event thread, where group view index 1 is selected.
			SwingUtilities.invokeLater(new Runnable() {
				
				public void run() {
					final CGroupPane groupPane = DormeTor.getInstance().getGroupPane();
					groupPane.getGroupView().select(1);
					// Attend que la vue de saisie des écritures soit affichée
					final Timer timer = new Timer(50, null);
					timer.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							if(!(groupPane.getCurrentView() instanceof SaisieEcrituresView)) {
								return;
							}
							timer.stop();
							SaisieEcrituresView saisieView = (SaisieEcrituresView) groupPane.getCurrentView();
							saisieView.createEcritureFrom(context.getContext().get(0));
						}
					});
					timer.start();
				}
					
			});
		}
		
	}
	
}

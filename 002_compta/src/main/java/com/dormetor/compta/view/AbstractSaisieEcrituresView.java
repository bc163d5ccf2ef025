/*
 * Base navigation view for entering journal entries of one class. Its root panel shows an actions
 * list, whose "create" action is also bound to the N shortcut, and a list of recent entries
 * supplied by the subclass. Creating or opening an entry goes through pushEcriture. pushEcriture
 * reuses one EcritureNavigationPanel, puts new objects into create mode and pops back to the root
 * when creation ends or is cancelled. Subclasses can react to a finished creation by overriding
 * endCreate.
 */
package com.dormetor.compta.view;

import com.dormetor.compta.ui.EcritureNavigationPanel;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.view.event.CEditViewAdapter;
import com.dormetor.ui.ActionsView;
import com.dormetor.ui.MultipleView;
import com.dormetor.ui.NavigationPanel;
import com.dormetor.ui.UIUtilities;
import com.dormetor.ui.grouppane.CGroupPaneNavigationView;
import com.dormetor.util.Resources;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

@SuppressWarnings("serial")
public abstract class AbstractSaisieEcrituresView extends CGroupPaneNavigationView
{
	protected ActionsView actionsView;
	protected MultipleView view;
	private CClass cclass;
	protected EcritureNavigationPanel ecriturePanel;
	/**
	 * Read on each call to the entry panel's getLeftComponent, so a value a subclass assigns later
	 * is still picked up.
	 */
	protected JComponent createLeftComponent;

	protected AbstractSaisieEcrituresView(final CClass cclass, String createText, String createHelp)
	{
		this.cclass = cclass;

		actionsView = new ActionsView(true);
		
		view = new MultipleView(20);
		view.addView("Actions", actionsView);
		view.addView("Ecritures récentes", createEcrituresList());
		
		Action createAction = new AbstractAction()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				newEcriture();
			}
		};
		// Two-line label: the action text, then the help text in grey.
		String text = "<html>" + createText + "<br/><font color=\"999999\">" + createHelp + "</font></html>";
		createAction.putValue(Action.NAME, text);
		createAction.putValue(Action.SMALL_ICON, new ImageIcon(UIUtilities.createGrayImage(Resources.getImage("img/add-contrast.png"), .3f)));
		actionsView.addAction(createAction);
		
		// The shortcut fires while focus is anywhere inside the root view.
		UIUtilities.registerShortcut(createAction, "N", view, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		
		push(new NavigationPanel("Saisie d'écritures", view));		
	}
	
	protected abstract Component createEcrituresList();
	
	private void newEcriture()
	{
		CObject ecriture = new CObject(cclass);
		pushEcriture(ecriture);		
	}
	
	/**
	 * Shows the given entry in the single entry panel, creating that panel on first use. Later
	 * entries replace the model of the same panel.
	 */
	protected void pushEcriture(CObject ecriture)
	{
		if (ecriturePanel == null)
		{
			ecriturePanel = new EcritureNavigationPanel(cclass)
			{
				@Override
				public JComponent getLeftComponent()
				{
					return createLeftComponent;
				}

				@Override
				public JComponent getRightComponent()
				{
					return null;
				}
			};
			ecriturePanel.setTitle("Nouvelle écriture");
		}
		
		ecriturePanel.setEcriture(ecriture);

		// Only unsaved objects enter create mode. Both create callbacks pop the entry panel, and
		// endCreate first lets the subclass handle the new object.
		if (ecriture.isNew())
		{
			ecriturePanel.getEditView().create(new CEditViewAdapter() {
				public void cancelCreate(CObject obj) {
					pop();
				}

				public void endCreate(CObject obj) {
					AbstractSaisieEcrituresView.this.endCreate(obj);
					pop();
				}
			});
		}
		
		// Popping to the root first keeps the stack at the root plus one entry panel, even when an
		// entry is already open.
		popToRoot();
		push(ecriturePanel);
		ecriturePanel.getEditView().getObjectView().transferFocus();
	}
	
	/**
	 * Hook called with a newly created entry just before its panel is popped; it does nothing by
	 * default.
	 */
	protected void endCreate(CObject ecriture)
	{
	}
}

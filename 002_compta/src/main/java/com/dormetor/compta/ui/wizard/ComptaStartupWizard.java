/*
 * A two-step wizard for setting up a company: first an edit form for the given Societe object,
 * then a choice of how to fill the chart of accounts. The wizard calls each panel's isValid when
 * the user leaves that step. The company step commits the form with confirmEdit, and the chart
 * step runs init. init loads the reference chart, then copies the chosen reference accounts into
 * new Compte objects in one transaction. Which accounts are copied depends only on the index of
 * the selected radio button.
 */
package com.dormetor.compta.ui.wizard;

import com.dormetor.compta.M;
import com.dormetor.compta.misc.ComptaUtils;
import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.CTransaction;
import com.dormetor.kit.view.CEditView;
import com.dormetor.kit.view.ui.CLabel;
import com.dormetor.ui.CenterLayout;
import com.dormetor.ui.Dialogs;
import com.dormetor.ui.JLayout;
import com.dormetor.ui.Wizard;
import com.dormetor.util.Resources;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

@SuppressWarnings("serial")
public class ComptaStartupWizard extends Wizard
{
	private CEditView societeView;
	private ChoixPlanComptableView planView;
	private WizardPanel societeWP;
	private WizardPanel planWP;
	
	/**
	 * The societe object is bound to the view and put into edit mode here, so confirmEdit on
	 * leaving the first step writes the entered values into it.
	 */
	public ComptaStartupWizard(Component parent, CObject societe)
	{
		super(null, "Assistant de création de société");
		
		setIcon(Resources.getIcon("img/compta-icon.png"));
		getContentPanel().setColors(Color.white, Color.white);
		
		societeView = new CEditView(CClass.get("Societe"));
		societeView.setFlat();
		societeView.setModel(societe);
		societeView.setButtonsVisible(false);
		societeView.edit();
		societeWP = new WizardPanel(societeView, "Paramétrage de la société", "Saisissez les informations relatives à votre société. Vous pourrez les modifier ultérieurement dans les paramètres.") {
			@Override
			public boolean isValid(Wizard wizard) {
				// A false result keeps the user on the company step.
				return societeView.confirmEdit();
			}
		};

		planView = new ChoixPlanComptableView();
		planWP = new WizardPanel(planView, "Plan comptable", "Déterminez comment initialiser le plan comptable") {
			@Override
			public boolean isValid(Wizard wizard) {
				// Leaving the chart step runs init; a false result, which happens only when the
				// reference chart cannot be loaded, keeps the wizard on this step.
				return ComptaStartupWizard.this.init();
			}
		};
		
		societeWP.setNextPanel(planWP);
		
		addWizardPanel(societeWP);
		addWizardPanel(planWP);
	}

	/**
	 * Returns false only when initPCG throws, after showing an error dialog. Choices 0 and 1 copy
	 * reference accounts into new Compte objects. Choice 2 creates nothing and still returns true.
	 */
	private boolean init()
	{
		try
		{
			ComptaUtils.initPCG();
		}
		catch (Exception e)
		{
			Dialogs.error(this, "Impossible d'ouvrir le plan comptable général", e);
			return false;
		}
		
		// Indices follow the order in which the items were added: 0 is the minimal chart, 1 the
		// complete chart and 2 no chart.
		int index = planView.chooser.getSelectedIndex();
		if (index == 0 || index == 1)
		{
			CObjectSet comptesPCG = CSession.getInstance().query("ComptePCG");
			CTransaction t = new CTransaction();
			for (CObject c : comptesPCG)
			{
				// The minimal chart skips each reference account whose typePlan is the general
				// type, and the complete chart copies them all. For example, with index 0 a
				// general-type account is not copied.
				if (index == 0 && c.getEnum("typePlan").equals(M.ComptePCG.ENUM_GENERAL))
				{
					continue;
				}
				
				// Each copy takes only numero, intitule, type and couleur from the reference
				// account.
				CObject compte = new CObject(CClass.get("Compte"));
				compte.setValue("numero", c.getValue("numero"));
				compte.setValue("intitule", c.getValue("intitule"));
				compte.setValue("type", c.getValue("type"));
				compte.setValue("couleur", c.getValue("couleur"));
				t.addCreate(compte);
			}
			// All new accounts are created together in a single transaction run.
			CSession.getInstance().runTransaction(t);
		}
		else
		{
			return true;
		}
		return true;
	}
	
	/**
	 * Panel for the chart choice: three radio items plus a checkbox. The checkbox is hidden while
	 * the "no chart" item (index 2) is selected.
	 */
	private class ChoixPlanComptableView extends JPanel
	{
		private RadioChooser chooser;
		private JCheckBox avecComptes;
		
		public ChoixPlanComptableView()
		{
			chooser = new RadioChooser()
			{
				@Override
				protected void onButtonSelected(JRadioButton button)
				{
					// This runs only on selection changes made after construction. addItem selects
					// the first item before it registers the listener, so avecComptes is already
					// assigned whenever this line is reached.
					avecComptes.setVisible(chooser.getSelectedIndex() != 2);
				}	
			};
			chooser.addItem("Plan comptable minimum", "Ce plan contient uniquement les comptes de classe et les comptes de regroupement principaux,<br/>vous créerez vos comptes au besoin");
			chooser.addItem("Plan comptable complet", "Ce plan contient le Plan Comptable Général complet");
			chooser.addItem("Aucun plan", "Utilisez cette option si vous voulez importer votre propre plan comptable");
			
			avecComptes = new JCheckBox("Créer des comptes élémentaires d'exemple");
			
			JPanel panel = new JPanel();
			panel.setLayout(new JLayout(JLayout.VERTICAL, JLayout.LEFT, 60));
			panel.setOpaque(false);
			panel.add(chooser);
			panel.add(avecComptes);
			
			setOpaque(false);
			setLayout(new CenterLayout());
			add(panel);
		}
	}
	
	/**
	 * A vertical list of radio buttons, each with a description under it. The ButtonGroup allows
	 * one selection at a time, and the buttons list keeps the order that getSelectedIndex counts
	 * in.
	 */
	private class RadioChooser extends JPanel implements ItemListener
	{
		private ButtonGroup group;
		private List<JRadioButton> buttons;
		
		public RadioChooser()
		{
			setOpaque(false);
			setLayout(new JLayout(JLayout.VERTICAL, JLayout.LEFT, 0, true));
			group = new ButtonGroup();
			buttons = new ArrayList<JRadioButton>();
		}
		
		/**
		 * Returns the position of the selected button in insertion order, or -1 when none is
		 * selected, for example before any item is added.
		 */
		public int getSelectedIndex()
		{
			for (int i = 0; i < buttons.size(); i++)
			{
				if (buttons.get(i).isSelected()) return i;
			}
			return -1;
		}
		
		public void addItem(String title, String description)
		{
			JRadioButton radio = new JRadioButton(title);
			buttons.add(radio);
			group.add(radio);
			radio.setOpaque(false);
			// The description is wrapped in html so that markup such as the <br/> in the first
			// item's text is rendered.
			CLabel label = new CLabel("<html>" + description + "</html>", CLabel.CLabelStyle.SMALL_TITLE);
			
			// The first item is selected by default
			if (getComponentCount() > 0) add(Box.createVerticalStrut(10));
			else radio.setSelected(true);
			
			// The listener is registered after the default selection, so selecting the first item
			// does not call onButtonSelected.
			radio.addItemListener(this);
			add(radio);
			add(label);
		}

		@Override
		public void itemStateChanged(ItemEvent e)
		{
			// A change of selection also fires a DESELECTED event for the previous button; only
			// the newly selected button reaches the hook.
			if (e.getStateChange() == ItemEvent.SELECTED)
			{
				onButtonSelected((JRadioButton)e.getSource());
			}
		}
		
		/**
		 * Hook for subclasses; it does nothing by default.
		 */
		protected void onButtonSelected(JRadioButton button)
		{
		}
	}
}

/*
 * Generates the accounting preferences pane. getModules keeps the first module of the base action
 * and adds ComptaModule. Its panel is a column of section titles and checkboxes built from the
 * KEYS table, followed by a combo box of margin types. Each control writes its key to the
 * application's Prefs as soon as it changes, and a checkbox change also rebuilds the OmniCompta
 * menu. Values are read only when the panel is built, so the controls show the stored state at
 * that moment.
 */
package com.dormetor.compta.misc;

import com.dormetor.compta.OmniCompta;
import com.dormetor.ext.app.DormeTor;
import com.dormetor.ext.app.prefs.PreferencesAction;
import com.dormetor.ext.app.prefs.PreferencesModule;
import com.dormetor.ext.app.prefs.PreferencesPanel;
import com.dormetor.ui.JLayout;
import com.dormetor.ui.ReflectButton;
import com.dormetor.util.Prefs;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The preferences of OmniCompta: Apparence, then the ComptaPrefs keys of the accounting jobs.
 */
public class ComptaPreferencesAction extends PreferencesAction
{
	protected PreferencesModule[] getModules()
	{
		// Only the first module from the base list is kept; any other module it returns is left
		// out of this pane.
		return new PreferencesModule[] { super.getModules()[0], new ComptaModule() };
	}

	/**
	 * A checkbox per boolean key under its title (a row with a null key), then the margins. A change
	 * is stored at once, and the menu follows the section keys.
	 */
	public static class ComptaModule implements PreferencesModule
	{
		/**
		 * Each row is a label followed by a Prefs key, in display order. A null key makes the row
		 * a section title, and the rows below it belong to that section until the next title.
		 * "autoUpdate" and "log" are plain key strings, not ComptaPrefs constants.
		 */
		private static final String[][] KEYS = {
			{ "Menu", null },
			{ "Compta analytique", ComptaPrefs.ANALYTIQUE },
			{ "Gestion clients", ComptaPrefs.CLIENTS },
			{ "Gestion fournisseurs", ComptaPrefs.FOURNISSEURS },
			{ "Immobilisations", ComptaPrefs.IMMOBILISATIONS },
			{ "Saisie", null },
			{ "Afficher la suppression des écritures", ComptaPrefs.AFFICHER_SUPPRESSION },
			{ "Reprendre le dernier journal", ComptaPrefs.REUSE_JOURNAL },
			{ "Reprendre le dernier fournisseur", ComptaPrefs.REUSE_FOURNISSEUR },
			{ "Reprendre le dernier compte analytique", ComptaPrefs.REUSE_COMPTE_ANALYTIQUE },
			{ "Règlement direct des factures fournisseurs", ComptaPrefs.REGLEMENT_DIRECT },
			{ "Date du jour pour les factures fournisseurs", ComptaPrefs.DATE_JOUR_FOURNISSEUR },
			{ "Programme", null },
			{ "Mises à jour automatiques", "autoUpdate" },
			{ "Journal détaillé (log)", "log" },
			{ "Editions", null },
			{ "Editions condensées", ComptaPrefs.EDITIONS_CONDENSEES },
			{ "En-tête réduit", ComptaPrefs.ENTETE_REDUIT } };

		public String getName()
		{
			return "Comptabilité";
		}

		public String getDescription()
		{
			return null;
		}

		public boolean isAdvanced()
		{
			return false;
		}

		/**
		 * Nothing is put back here, because getPanel reads every value from Prefs each time it
		 * builds the controls.
		 */
		public void restore(DormeTor app)
		{
		}

		public Component getPanel()
		{
			// The Prefs instance is final so the listeners below can write to it when a control
			// changes.
			final Prefs prefs = DormeTor.getInstance().getPrefs();
			JPanel panel = new JPanel(new JLayout(JLayout.VERTICAL, JLayout.EXPAND, 2));
			panel.setOpaque(false);
			for (final String[] key : KEYS)
			{
				// A title row gets a title panel, but no control and no listener.
				if (key[1] == null)
				{
					panel.add(PreferencesPanel.createTitlePanel(key[0]));
					continue;
				}
				final JCheckBox box = PreferencesPanel.createCheckBox(key[0]);
				box.setOpaque(false);
				box.setForeground(ReflectButton.TEXT_COLOR);
				box.setSelected(prefs.getBoolean(key[1]));
				box.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e)
					{
						// Every checkbox refreshes the menu, not only those in the Menu section,
						// so a key that does not affect the menu just causes a rebuild with no
						// visible change.
						prefs.setValue(key[1], box.isSelected());
						OmniCompta.getComptaInstance().updateMenu();
					}
				});
				panel.add(box);
			}
			final ComptaPrefs.MarginType[] margins = ComptaPrefs.MarginType.values();
			// The names are filled in values() order, so a combo index equals the enum ordinal:
			// the third MarginType, ordinal 2, sits at index 2.
			String[] names = new String[margins.length];
			for (int i = 0; i < margins.length; i++)
				names[i] = margins[i].getName();
			final JComboBox margin = PreferencesPanel.createCComboBox(names);
			// The stored MARGIN value must be a MarginType, because it is cast before its ordinal
			// selects the row.
			margin.setSelectedIndex(((ComptaPrefs.MarginType)prefs.getValue(ComptaPrefs.MARGIN)).ordinal());
			margin.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					// The selected index maps back to the same constant through the margins array,
					// and the value is stored at once.
					prefs.setValue(ComptaPrefs.MARGIN, margins[margin.getSelectedIndex()]);
				}
			});
			JPanel marginPanel = new JPanel(new JLayout(JLayout.HORIZONTAL, JLayout.LEFT, 5));
			marginPanel.setOpaque(false);
			JLabel label = new JLabel("Marges");
			label.setForeground(ReflectButton.TEXT_COLOR);
			marginPanel.add(label);
			marginPanel.add(margin);
			panel.add(marginPanel);
			return panel;
		}
	}
}

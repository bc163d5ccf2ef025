/*
 * Lets the user pick a field of the group's class, builds a chart for it on demand and offers to
 * save that chart as a PNG image. The constructor fills the field chooser from a model with text
 * fields removed, then lays out the controls above a masked drawing area. Pressing the generate
 * button reads the chosen field, asks createChart for a CChart whose provider depends on the field
 * type, and swaps it into the drawing area. Every other action source is treated as the save
 * button, which stays hidden until a first chart exists.
 */
package com.dormetor.kit.view.chart;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CGroup;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.field.CDateField;
import com.dormetor.kit.model.field.CEnumField;
import com.dormetor.kit.model.field.CNumberField;
import com.dormetor.kit.model.field.CRelationField;
import com.dormetor.kit.model.field.CTextField;
import com.dormetor.kit.view.filter.CFieldChooser;
import com.dormetor.kit.view.filter.CFieldComboBoxModel;
import com.dormetor.kit.view.filter.FieldDesc;
import com.dormetor.ui.Dialogs;
import com.dormetor.ui.FieldPanel2;
import com.dormetor.ui.FilePanel;
import com.dormetor.ui.JLayout;
import com.dormetor.ui.MaskPanel;
import com.dormetor.ui.SmartDialog;
import com.dormetor.ui.UIUtilities;
import com.dormetor.util.Log;
import com.dormetor.util.Resources;
import com.dormetor.util.Utilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Creation et investigation d'un Chart depuis un Group
 */
public class CChartBuilder extends JPanel implements ItemListener, ActionListener {

	private CGroup group;
	private CObjectSet set;
	private CClass cclass;

	private CChart chart;

	private MaskPanel bottom;
	private CFieldChooser fieldChooser;
	private JButton updateButton;
	private JButton saveButton;

	/**
	 * Construction depuis un groupe
	 */
	public CChartBuilder(CGroup group) {
		// Uses the group's own content and class as the set and class to chart.
		this(group, group.getContent(), group.getCClass());
	}

	/**
	 * Construction basique
	 */
	public CChartBuilder(CGroup group, CObjectSet set, CClass cclass) {
		this.group = group;
		this.set = set;
		this.cclass = cclass;

		// selection du bon champ (les champs texte sont exclus)
		fieldChooser = new CFieldChooser(createFieldModel(set.getCClass()), true, "Choisissez un champ");
		// itemStateChanged is empty, so changing the selection does not rebuild the chart; only
		// the generate button does.
		fieldChooser.addItemListener(this);

		// panel de configuration (selection du champ)
		FieldPanel2 config = new FieldPanel2();
		config.addField("Champ", fieldChooser);

		// top
		updateButton = UIUtilities.createNiceButton("Générer le graphique");
		updateButton.addActionListener(this);
		saveButton = new JButton(Resources.getIcon("img/save.png"));
		saveButton.setToolTipText("Enregistrer l'image");
		// Hiding the button until a chart exists matters because actionPerformed sends every
		// non-generate action to save(chart).
		saveButton.setVisible(false); // non visible si aucun graphique
		UIUtilities.configureButton(saveButton);
		saveButton.setBorder(new EmptyBorder(0, 0, 0, 0));
		saveButton.addActionListener(this);
		JPanel buttons = new JPanel(new JLayout(JLayout.HORIZONTAL, JLayout.BOTTOM, 15));
		buttons.setOpaque(false);
		buttons.add(updateButton);
		buttons.add(saveButton);

		// panneau du haut avec les controles
		JPanel top = new JPanel(new JLayout(JLayout.VERTICAL, JLayout.CENTER, 5));
		top.setOpaque(false);
		top.add(config);
		// The constraint centres the button row horizontally under the field panel.
		top.add(buttons, Integer.valueOf(JLayout.CENTER));

		// zone de dessin
		bottom = new MaskPanel("Génération en cours...");
		bottom.setPreferredSize(new Dimension(500, 400));

		setLayout(new BorderLayout(5, 5));
		setOpaque(false);
		add(top, BorderLayout.NORTH);
		add(bottom, BorderLayout.CENTER);

	}

	public CFieldChooser getFieldChooser() {
		return fieldChooser;
	}

	/**
	 * The title lines use the plural of the class name and the group name; this panel is the
	 * dialog content, with a single close button.
	 */
	public void display(Component parent) {
		String msg1 = "Graphique sur " + Utilities.plurial(cclass.getName());
		String msg2 = "Filtre depuis la recherche '" + group.getName() + "'";
		SmartDialog.showDialog(parent, "Graphique", Resources.getIcon("img/chart.png"), msg1, msg2, this, null, "Fermer");
	}

	// ------------
	// methods
	// ------------

	private CFieldComboBoxModel createFieldModel(CClass cclass) {
		// The loop walks from the last index down so that removing an element never shifts an
		// entry it has not yet visited; with five entries, removing index 3 leaves indexes 0 to 2
		// unchanged.
		CFieldComboBoxModel model = new CFieldComboBoxModel(cclass, true);
		// on retire les types les plus rédibitoires
		for (int i = model.getSize() - 1; i >= 0; i--) {
			FieldDesc desc = (FieldDesc) model.getElementAt(i);
			if (desc.getField() instanceof CTextField)
				model.removeElement(desc);
		}
		return model;
	}

	/**
	 * cree le bon chart en fonction du type de champ (enum, date, number)
	 */
	public static CChart createChart(CObjectSet set, CField field) {
		// Returns null for any field that is not a date, enum, relation or number; enums and
		// relations both get the pie provider.
		CChart chart = null;
		if (field instanceof CDateField)
			chart = new CChart(set, new CDateChartProvider((CDateField) field));
		else if (field instanceof CEnumField || field instanceof CRelationField)
			chart = new CChart(set, new CPieChartProvider(field));
		else if (field instanceof CNumberField)
			chart = new CChart(set, new CNumberChartProvider((CNumberField) field));
		return chart;
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == updateButton) {
			// The selected item is cast to FieldDesc; if its field is null, the click does nothing
			// and the current chart stays.
			CField field = ((FieldDesc) fieldChooser.getSelectedItem()).getField();
			if (field == null)
				return;

			// on enleve le composant s'il existe
			if (chart != null)
				bottom.remove(chart);

			bottom.setMaskVisible(true);
			// Building the chart runs on the event thread, so painting the mask immediately is the
			// only way it appears before the work starts.
			bottom.paintImmediately(0, 0, bottom.getBounds().width, bottom.getBounds().height);

			// on cree le composant chart
			chart = createChart(set, field);
			bottom.add(chart);

			bottom.setMaskVisible(false);
			saveButton.setVisible(true);
			// The new child changes the layout, so revalidate is needed before repaint for the
			// chart to get a size.
			revalidate();
			repaint();

		} else {
			// save is reached only once the save button is visible, which happens after a chart
			// has been built.
			save(chart);
		}
	}

	// ---------------
	// Enregistrement
	// ---------------

	public static void save(final CChart chart) {
		final FilePanel filePanel = new FilePanel(40, UIUtilities.FileChooserType.SAVE);
		// The suggested file is graphe.png in the user's home directory, and the user may edit it.
		filePanel.setFile(System.getProperty("user.home") + File.separator + "graphe.png");
		filePanel.setEditable(true);

		FieldPanel2 fp = new FieldPanel2();
		fp.addField("Fichier", filePanel);

		Object res = SmartDialog.showDialog(chart, "Enregistrement", Resources.getIcon("img/save.png"), "Enregistrement du graphisme", "Sauve le graphique sous forme d'image.", fp, null, "Enregistrer",
				"Annuler");

		// The dialog result is the label of the button pressed; null or "Annuler" leaves the file
		// untouched.
		if (res != null && res.equals("Enregistrer")) {
			try {
				chart.saveImage(filePanel.getFile());
				Dialogs.toaster(chart, "L'image a été enregistrée sous " + filePanel.getFile().getAbsolutePath());
			} catch (Exception ex) {
				Dialogs.toaster(chart, "Erreur lors de la sauvegarde de l'image");
				Log.error("erreur sauvegarde", ex);
			}
		}
	}

}

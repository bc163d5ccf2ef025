/*
 * Shows a table of objects whose columns are picked in a config panel. Subclasses supply the
 * search chooser shown above the field list and the object set being listed. Each time a field
 * chooser is added, changed or removed, updateModel builds a new table model over getObjects()
 * limited to the chosen fields, installs it and asks the dashboard to resize the widget. Both
 * getView and getConfigView must have run before any edit, since updateModel uses the list and the
 * config panel they create.
 */
package com.dormetor.ui.dashboard.widget;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.view.CClassTableModel;
import com.dormetor.kit.view.CListView;
import com.dormetor.kit.view.filter.CFieldChooser;
import com.dormetor.kit.view.filter.CFieldComboBoxModel;
import com.dormetor.kit.view.filter.FieldDesc;
import com.dormetor.ui.DynamicList;
import com.dormetor.ui.dashboard.DashBoard;
import com.dormetor.ui.dashboard.DashBoardWidget;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public abstract class ReportWidget implements DashBoardWidget {

	private DashBoard dashboard;
	private CListView list;
	private ReportConfigView config;
	
	public String getName() {
		return "Rapport";
	}

	public String getIcon() {
		return "img/add.png";
	}

	public JComponent getView(DashBoard dashboard) {
		if (list == null) {
			this.dashboard = dashboard;
			// An empty anonymous subclass is created and populated only once a field is chosen.
			list = new CListView(){};
		}
		return list.getScrollPane();
	}

	public boolean isStandalone() {
		return false;
	}

	public JComponent getConfigView() {
		if (config == null) {
			config = new ReportConfigView();
		}
		return config;
	}

	public String getConfigViewDescription() {
		return null;
	}

	public void configViewClosed() {
	}

	public HashMap<String, String> getProperties() {
		return null;
	}

	public void setProperties(HashMap<String, String> props) {
	}
	
	public abstract JComboBox createSearchChooser();
	
	protected abstract CObjectSet getObjects();
	/**
	 * Runs on every config edit and rebuilds the model rather than changing the current one.
	 */
	private void updateModel() {
		
		CClassTableModel model = new CClassTableModel(getObjects());
		List<FieldDesc> descs = config.getFields();
		List<CField> fields = new ArrayList<CField>();
		for (FieldDesc desc: descs) {
			if (desc.getField() != null)
				fields.add(desc.getField());
		}
		// With no field chosen, the list keeps whatever model it had before.
		if (fields.size() > 0) {
			System.out.println(fields.size()+" displayed fields");
			model.setDisplayedFields(fields);
			list.setModel(model);
			model.setDisplayedFields(fields);
			dashboard.packWidget(this);
			list.revalidate();
			list.repaint();
		}
	}
	
	private class ReportConfigView extends JPanel implements DynamicList.DynamicListListener<CFieldChooser>, ActionListener {
		
		JComboBox searchChooser;
		DynamicList<CFieldChooser> fieldList;
		/**
		 * Field choices are offered from the "Mandat" class regardless of the subclass.
		 */
		private CClass cclass = CClass.get("Mandat");
		
		public ReportConfigView() {
			searchChooser = createSearchChooser();
			
			fieldList = new DynamicList<CFieldChooser>("Ajouter un champ") {
			};
			fieldList.setListener(this);
			setLayout(new BorderLayout(10, 10));
			setOpaque(false);
			add(searchChooser, BorderLayout.NORTH);
			add(fieldList);
		}

		public void onAdd(DynamicList<CFieldChooser> list) {
			CFieldChooser chooser = new CFieldChooser(new CFieldComboBoxModel(cclass, true), true);
			chooser.addActionListener(this);
			list.addView(chooser);
			// The window is repacked so it grows to fit the new chooser.
			Window window = SwingUtilities.getWindowAncestor(list);
			if (window != null)
				window.pack();
			updateModel();
		}

		public void actionPerformed(ActionEvent e) {
			updateModel();
		}
		
		/**
		 * Deferred so that the model is rebuilt once the chooser has left the list.
		 */
		public boolean onRemove(DynamicList<CFieldChooser> list, JComponent view) {
			// Deferred so that the model is rebuilt once the chooser has left the list.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					updateModel();
				}
			});
			return true;
		}
		
		/**
		 * Returns one entry per chooser, in the order they appear in the list.
		 */
		public List<FieldDesc> getFields() {
			List<FieldDesc> fields = new ArrayList<FieldDesc>();
			for (CFieldChooser chooser: fieldList.getViews())
				fields.add((FieldDesc)chooser.getSelectedItem());
			return fields;
		}
		
	}
}

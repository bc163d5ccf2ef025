/*
 * Swing search form built from a SearchTemplate, with one tab per search group, each tab holding
 * an editable view per field. The search button reads the non-null values of the current tab as
 * strings and lets the template build a filter from them. It runs the query through CSession on a
 * background thread and passes the result to the registered SearchViewListener. mapping links each
 * group to its views and, through its insertion order, to a tab index.
 */
package com.dormetor.kit.view.search;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSession;
import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.kit.view.CFieldView;
import com.dormetor.kit.view.CViewFactory;
import com.dormetor.ui.Dialogs;
import com.dormetor.ui.FieldPanel2;
import com.dormetor.ui.TabPanel2;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class SearchView extends JPanel implements ActionListener {
	public TabPanel2 tabs;
	public JButton searchButton;
	private SearchViewListener listener;
	private SearchTemplate template;
	private CClass cclass;
	/**
	 * LinkedHashMap keeps keys in the order the tabs were added, and getSearchGroup relies on that
	 * to map a tab index to its group.
	 */
	private LinkedHashMap<SearchTemplate.SearchGroup, HashMap<String, CFieldView>> mapping;

	public void setFlat() {
		tabs.setBorderPainted(false);
	}
	
	public SearchView(SearchTemplate template) {
		tabs = new TabPanel2();
		searchButton = new JButton("Rechercher");
		searchButton.addActionListener(this);
		searchButton.putClientProperty("rounded", Boolean.TRUE);
		setTemplate(template);
		setLayout(new BorderLayout(5, 5));
		setOpaque(false);
		add(tabs, BorderLayout.CENTER);
		add(searchButton, BorderLayout.SOUTH);
	}
	
	/**
	 * Tabs and mapping are rebuilt from scratch, so views from an earlier template are dropped.
	 */
	public void setTemplate(SearchTemplate template) {
		this.template = template;
		this.cclass = template.getCClass();
		tabs.removeAllTabs();
		mapping = new LinkedHashMap<SearchTemplate.SearchGroup, HashMap<String,CFieldView>>();
		
		for(SearchTemplate.SearchGroup group : template.getSearchGroups()) {
			mapping.put(group, new HashMap<String, CFieldView>());
			FieldPanel2 fp = new FieldPanel2();
			for(SearchTemplate.SearchField searchField : group.getFields()) {
				CField field = cclass.getFieldAtPath(searchField.getField());
				CFieldView view = CViewFactory.createView(field);
				mapping.get(group).put(searchField.getField(), view);
				// on limite la largeur des champs texte
				if(view instanceof JTextField && ((JTextField) view).getColumns() > 15)
					((JTextField) view).setColumns(15);
				view.setEditable(true);
				fp.addField(field.getDisplayName(), (JComponent) view);
			}
			tabs.addTab(group.getName(), fp);
		}
	}
		
	/**
	 * Only the current tab is read, and empty views are skipped. Values become strings through the
	 * field's own formatting, which createFilter converts back. For example, two fields of which
	 * one is filled give a map of size 1.
	 */
	public HashMap<String, String> getValues() {
		HashMap<String, String> map = new HashMap<String, String>();
		SearchTemplate.SearchGroup searchGroup = getSearchGroup();
		HashMap<String, CFieldView> fields =  mapping.get(searchGroup);
		for(String fid : fields.keySet()) {
			CFieldView view = fields.get(fid); 
			CField field = cclass.getFieldAtPath(fid);
			Object value = view.getValue();
			if(value != null)
				map.put(fid, field.getValueAsString(value));
		}
		return map;
	}
	
	public SearchTemplate.SearchGroup getSearchGroup() {
		int tabIndex = tabs.getCurrentTabIndex();
		// A new list is built from the key order on each call, so the tab index must be below the
		// number of groups.
		return new ArrayList<SearchTemplate.SearchGroup>(mapping.keySet()).get(tabIndex);
	}

	public void setSearchViewListener(SearchViewListener listener) {
		this.listener = listener;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Dialogs.setRoot(this);
		// Values, group and template are captured on the event thread before the worker starts, so
		// later edits or setTemplate calls don't affect the running search.
		final HashMap<String, String> values = getValues();
		final SearchTemplate.SearchGroup searchGroup = getSearchGroup();
		final SearchTemplate searchTemplate = template;
		// When every field is empty, the search stops here with a message and runs no query.
		if(values.size() == 0) {
			Dialogs.toaster(this, "Vous devez renseigner au moins un paramètre");
			return;
		}
			
		// The busy indicator is cleared on the event thread on both success and failure.
		Dialogs.busy("Recherche en cours");
		new Thread() {
			public void run() {
				try {
					CFilter filter = searchTemplate.createFilter(values, searchGroup);
					CObjectSet set = CSession.getInstance().query(searchTemplate.getCClass(), filter);
					// fireFound runs on this worker thread, so the listener is called off the
					// Swing event thread.
					fireFound(set);
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							Dialogs.unbusy();
						}
					});
				}
				catch(Exception e) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							Dialogs.unbusy();
							Dialogs.error(SearchView.this, e.getMessage(), e);
						}
					});
				}
			}
		}.start();
	}

	private CFilter buildFilter() {
		HashMap<String, String> values = getValues();
		
		return template.createFilter(values, getSearchGroup());
	}
	
	protected void fireFound(CObjectSet objects) {
		// Only one listener is kept, and with none the result is dropped.
		if(listener != null)
			listener.found(template.getCClass(), objects);
	}

	public TabPanel2 getTabPanel() {
		return tabs;
	}
}

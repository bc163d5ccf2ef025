package com.dormetor.kit.view;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CEntity;
import com.dormetor.kit.model.CErrorContext;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.CObjectSet;
import com.dormetor.kit.model.CSimpleObjectSet;
import com.dormetor.kit.model.CTab;
import com.dormetor.kit.model.event.CObjectListener;
import com.dormetor.kit.model.field.CComputedField;
import com.dormetor.kit.model.field.CRelationField;
import com.dormetor.kit.template.element.CTemplate;
import com.dormetor.kit.template.element.CTemplateParser;
import com.dormetor.kit.template.smart.CSmartWriter;
import com.dormetor.kit.view.field.CBasicTableView;
import com.dormetor.kit.view.ui.CLabel;
import com.dormetor.ui.EditableComponent;
import com.dormetor.ui.FieldPanel2;
import com.dormetor.ui.JLayout;
import com.dormetor.ui.TabPanel;
import com.dormetor.ui.TabPanel2;
import com.dormetor.ui.look.TitlePanel;
import com.dormetor.util.Resources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The form of one object: a CFieldView per visible field of its class, built by CViewFactory and
 * laid out per tab (fields without a tab go to a first tab named after the class) and, inside a
 * tab, per group (one column per group column). A template replaces that layout by the views of a
 * CSmartWriter. Values go from the object into the views with setValue and back with updateValues;
 * the CClassViewListeners of the class are told when a view is configured or updated.
 */
public class CObjectView extends CActionPanel implements CFieldView, CObjectListener, EditableComponent {

	private CClass cclass;
	/** the object shown */
	private CObject value;
	private CTemplate template;
	private CSmartWriter writer;
	private JPanel contentPanel;
	private JScrollPane scroll;
	private TabPanel tabPanel;
	private TabPanel.Tab mainTab;
	private String tabTitle;
	private boolean editable;

	private LinkedHashMap<CField, CFieldView> views = new LinkedHashMap<CField, CFieldView>();
	private HashMap<CField, CLabel> labels = new HashMap<CField, CLabel>();
	/** the row (label and view) of each field, hidden with the field */
	private HashMap<CField, Component> rows = new HashMap<CField, Component>();
	private HashMap<CField, FieldPanel2> fieldPanels = new HashMap<CField, FieldPanel2>();

	public CObjectView() {
		super(null);
		// The actions of updateActions run with this view as their view.
		view = this;
		contentPanel = new JPanel(new BorderLayout());
		contentPanel.setOpaque(false);
		add(contentPanel, BorderLayout.CENTER);
	}

	/**
	 * Builds the views of the fields of cclass. Any template is dropped and the object shown is
	 * released.
	 */
	public void setCClass(CClass cclass) {
		release();
		value = null;
		this.cclass = cclass;
		template = null;
		build();
	}

	/**
	 * Replaces the layout by the template read from the given resource, then shows the current
	 * object again.
	 */
	public void setTemplate(String template) {
		this.template = new CTemplateParser().parse(template);
		build();
		if (value != null) {
			setValue(value);
		}
	}

	public CTemplate getTemplate() {
		return template;
	}

	private void build() {
		for (CFieldView v : views.values()) {
			if (v instanceof CDisposableFieldView) {
				((CDisposableFieldView) v).disposeView();
			}
		}
		views.clear();
		labels.clear();
		rows.clear();
		fieldPanels.clear();
		contentPanel.removeAll();
		mainTab = null;
		writer = null;
		JComponent content;
		if (template != null) {
			// Written once on a prototype with the conditions off, so that every element exists;
			// setValue then fills them for each object.
			writer = new CSmartWriter();
			writer.setConditionsEnabled(false);
			writer.writeTemplate(template, null, Collections.singletonList(value != null ? value : new CObject(cclass)));
			writer.setConditionsEnabled(true);
			views.putAll(writer.getViews());
			labels.putAll(writer.getLabels());
			for (CField field : views.keySet()) {
				rows.put(field, ((Component) views.get(field)).getParent());
			}
			content = writer.getView();
			tabPanel = content instanceof TabPanel ? (TabPanel) content : null;
		} else {
			tabPanel = new TabPanel2();
			content = tabPanel;
			// tab name (null for the first tab) -> group name (null for no group) -> panel
			LinkedHashMap<String, LinkedHashMap<String, FieldPanel2>> tabs = new LinkedHashMap<String, LinkedHashMap<String, FieldPanel2>>();
			tabs.put(null, new LinkedHashMap<String, FieldPanel2>());
			for (CField field : cclass.getAllFields()) {
				if (field.hasTag(CEntity.Tag.HIDDEN)) {
					continue;
				}
				if (!tabs.containsKey(field.getTab())) {
					tabs.put(field.getTab(), new LinkedHashMap<String, FieldPanel2>());
				}
				LinkedHashMap<String, FieldPanel2> groups = tabs.get(field.getTab());
				if (!groups.containsKey(field.getGroup())) {
					groups.put(field.getGroup(), new FieldPanel2());
				}
				FieldPanel2 fp = groups.get(field.getGroup());
				CFieldView v = CViewFactory.createView(field);
				JPanel row;
				if (field.hasTag(CEntity.Tag.NO_LABEL)) {
					row = fp.addComponent((Component) v, FieldPanel2.AlignType.FLOATING, true);
				} else {
					CLabel label = new CLabel(field.getDisplayName());
					label.setField(field);
					label.setToolTipText(field.getHelp());
					labels.put(field, label);
					row = fp.addComponent(label, FieldPanel2.AlignType.FLOATING_COLUMN, true);
					fp.addComponent((Component) v, FieldPanel2.AlignType.FLOATING);
				}
				views.put(field, v);
				rows.put(field, row);
				fieldPanels.put(field, fp);
			}
			for (Map.Entry<String, LinkedHashMap<String, FieldPanel2>> e : tabs.entrySet()) {
				if (e.getValue().isEmpty()) {
					continue;
				}
				Component c = createTabContent(e.getValue());
				if (e.getKey() == null) {
					mainTab = tabPanel.addTab(tabTitle != null ? tabTitle : cclass.getName(), c);
				} else {
					CTab tab = cclass.getTab(e.getKey());
					tabPanel.addTab(e.getKey(), tab.getIcon() != null ? Resources.getIcon(tab.getIcon()) : null, tab.getParent(), c);
				}
			}
		}
		contentPanel.add(content);
		setEditable(editable);
		revalidate();
		repaint();
	}

	/**
	 * A tab without groups is its field panel. Otherwise each group, in the order of its first
	 * field, goes under its title (the fields without group untitled) in the column its class
	 * gives it.
	 */
	private Component createTabContent(LinkedHashMap<String, FieldPanel2> groups) {
		if (groups.size() == 1 && groups.containsKey(null)) {
			return groups.get(null);
		}
		JPanel panel = new JPanel(new JLayout(JLayout.HORIZONTAL, JLayout.TOP, 10));
		panel.setOpaque(false);
		List<JPanel> columns = new ArrayList<JPanel>();
		for (Map.Entry<String, FieldPanel2> e : groups.entrySet()) {
			int column = cclass.getGroupColumn(e.getKey());
			while (columns.size() <= column) {
				JPanel c = new JPanel(new JLayout(JLayout.VERTICAL, JLayout.EXPAND, 5));
				c.setOpaque(false);
				columns.add(c);
				panel.add(c);
			}
			columns.get(column).add(e.getKey() == null ? e.getValue() : new TitlePanel(e.getKey(), TitlePanel.TitlePanelStyle.UNDERLINE, e.getValue()));
		}
		return panel;
	}

	private void release() {
		if (value != null) {
			CClassViewListenerManager.getInstance().fireUnconfigureView(cclass, value, this);
			value.removeObjectListener(this);
		}
	}

	/**
	 * Shows the given CObject: each view gets it as object and its field value, and the view
	 * listeners of the class configure the views. The object is followed until the next call.
	 */
	public void setValue(Object value) {
		release();
		this.value = (CObject) value;
		if (this.value != null) {
			CClassViewListenerManager manager = CClassViewListenerManager.getInstance();
			this.value.addObjectListener(this);
			if (writer != null) {
				manager.firePrepareTemplate(cclass, this.value, writer);
				writer.update(this.value, false);
			}
			for (Map.Entry<CField, CFieldView> e : views.entrySet()) {
				e.getValue().setObject(this.value);
				e.getValue().setValue(this.value.getCurrentValue(e.getKey()));
				updateVisibility(e.getKey());
				manager.fireConfigureFieldView(cclass, this.value, e.getKey(), e.getValue());
			}
			manager.fireConfigureView(cclass, this.value, this);
		}
		setContext(this.value != null ? Collections.singletonList(this.value) : new ArrayList<CObject>());
		refreshActions();
		// Create only fields depend on the state of the object.
		setEditable(editable);
	}

	public Object getValue() {
		return value;
	}

	/**
	 * The object shown. The owning object given by setObject is only the parent of the actions.
	 */
	@Override
	public CObject getObject() {
		return value;
	}

	/**
	 * Computed and CONSULT fields are never edited, CREATE_ONLY fields only while creating.
	 */
	private static boolean isEditable(CField field, boolean creating) {
		return !(field instanceof CComputedField) && !field.hasTag(CEntity.Tag.CONSULT)
				&& (creating || !field.hasTag(CEntity.Tag.CREATE_ONLY));
	}

	private boolean isCreating() {
		return value == null || value.isNew();
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
		for (Map.Entry<CField, CFieldView> e : views.entrySet()) {
			e.getValue().setEditable(editable && isEditable(e.getKey(), isCreating()));
		}
		resetLabels();
	}

	/**
	 * Writes the values of the visible editable views into the object. Nested object and table
	 * views update their own objects, and a table whose lines changed gives its set to the object (the
	 * save writes the lines of that set). The lines of a standalone list are set again, so that the
	 * listeners of the object hear of the lines added or removed (the totals of a Facture): the
	 * CSimpleObjectSet of a new object, which CObject.setValue always announces, or a copy of the
	 * set of a stored one, whose lines the list saved on their own. Any other unchanged value is
	 * not set again: on a new object that would fire its listeners once more (the journal of an
	 * Ecriture would replace the lines typed).
	 */
	public void updateValues(CEditView.EditMode mode) {
		if (value == null || mode == CEditView.EditMode.CONSULT) {
			return;
		}
		for (Map.Entry<CField, CFieldView> e : views.entrySet()) {
			CField field = e.getKey();
			CFieldView v = e.getValue();
			if (v instanceof CObjectView) {
				((CObjectView) v).updateValues(mode);
			} else if (v instanceof CBasicTableView) {
				((CBasicTableView) v).updateValues(mode);
				if (v.getValue() != value.getCurrentValue(field)) {
					value.setValue(field, v.getValue());
				}
			} else if (v instanceof CListDetailView) {
				setLines(field, (CObjectSet) v.getValue());
			} else if (value.isFieldVisible(field)
					&& isEditable(field, mode == CEditView.EditMode.CREATE)
					&& !Objects.equals(v.getValue(), value.getCurrentValue(field))
					// A multiple relation is never null: an editor giving null sets the value itself.
					&& !(v.getValue() == null && field instanceof CRelationField && ((CRelationField) field).isMultiple())) {
				value.setValue(field, v.getValue());
			}
		}
	}

	/**
	 * Sets the lines of each standalone list again, as updateValues does. The list saved them on
	 * their own, so they stay when the edit of the object is cancelled, and the listeners of the
	 * object hear of them (the totals of a Facture).
	 */
	public void updateLines() {
		for (Map.Entry<CField, CFieldView> e : views.entrySet()) {
			if (e.getValue() instanceof CListDetailView) {
				setLines(e.getKey(), (CObjectSet) e.getValue().getValue());
			}
		}
	}

	private void setLines(CField field, CObjectSet lines) {
		value.setValue(field, lines instanceof CSimpleObjectSet ? lines : new CObjectSet(lines));
	}

	/**
	 * True while a list of the form (a standalone composition) edits one of its objects.
	 */
	public boolean isEditing() {
		for (CFieldView v : views.values()) {
			if ((v instanceof CListDetailView && ((CListDetailView) v).isEditing())
					|| (v instanceof CObjectView && ((CObjectView) v).isEditing())) {
				return true;
			}
		}
		return false;
	}

	public void cancelEdit() {
		for (CFieldView v : views.values()) {
			if (v instanceof CListDetailView) {
				((CListDetailView) v).getEditView().cancelEdit();
			} else if (v instanceof CObjectView) {
				((CObjectView) v).cancelEdit();
			}
		}
	}

	/**
	 * Labels of mandatory fields are marked while editing; every error mark is cleared.
	 */
	public void resetLabels() {
		for (Map.Entry<CField, CFieldView> e : views.entrySet()) {
			CLabel label = labels.get(e.getKey());
			if (label != null) {
				label.setState(editable && e.getKey().hasTag(CEntity.Tag.NOT_NULL) ? CLabel.CLabelState.MANDATORY : CLabel.CLabelState.NORMAL);
			}
			if (e.getValue() instanceof CStatable) {
				((CStatable) e.getValue()).setState(CLabel.CLabelState.NORMAL);
			}
		}
	}

	/**
	 * Marks every field of the error shown here, then brings the first one forward and focuses it.
	 */
	public void showFirstError(CErrorContext error) {
		resetLabels();
		CField first = null;
		for (CField field : error.getErrorFields()) {
			if (field == null || !views.containsKey(field)) {
				continue;
			}
			if (labels.get(field) != null) {
				labels.get(field).setState(CLabel.CLabelState.ERROR);
			}
			if (views.get(field) instanceof CStatable) {
				((CStatable) views.get(field)).setState(CLabel.CLabelState.ERROR);
			}
			if (first == null) {
				first = field;
			}
		}
		if (first != null) {
			switchToTab(first);
			getView(first).requestFocus();
		}
	}

	/**
	 * The first field, in the order of the class, that the user can edit now.
	 */
	public CField getFirstEditableField() {
		if (!editable) {
			return null;
		}
		for (CField field : views.keySet()) {
			if (isEditable(field, isCreating()) && (value == null || value.isFieldVisible(field))) {
				return field;
			}
		}
		return null;
	}

	@Override
	public void requestFocus() {
		CField field = getFirstEditableField();
		if (field != null) {
			getView(field).requestFocus();
		} else {
			super.requestFocus();
		}
	}

	public void switchToTab(CField field) {
		if (tabPanel != null && views.containsKey(field)) {
			Component tab = tabPanel.findTab(getView(field));
			if (tab != null) {
				tabPanel.setCurrentTab(tab);
			}
		}
	}

	public void setCurrentTab(int index) {
		if (tabPanel != null && index < tabPanel.getTabCount()) {
			tabPanel.setCurrentTab(index);
		}
	}

	/**
	 * Title of the tab of the fields without tab (the class name by default).
	 */
	public void setTabTitle(String title) {
		tabTitle = title;
		if (mainTab != null) {
			mainTab.setTitle(title);
		}
	}

	/**
	 * Puts the content in a scroll pane, or back without one.
	 */
	public void setScrollable(boolean scrollable) {
		if (scrollable == (scroll != null)) {
			return;
		}
		if (scrollable) {
			remove(contentPanel);
			scroll = new JScrollPane(contentPanel);
			scroll.setBorder(null);
			scroll.setOpaque(false);
			scroll.getViewport().setOpaque(false);
			add(scroll, BorderLayout.CENTER);
		} else {
			remove(scroll);
			scroll = null;
			add(contentPanel, BorderLayout.CENTER);
		}
		revalidate();
		repaint();
	}

	public TabPanel getTabPanel() {
		return tabPanel;
	}

	public JPanel getContentPanel() {
		return contentPanel;
	}

	/**
	 * The panel holding the row of the field, null with a template.
	 */
	public FieldPanel2 getFieldPanel(CField field) {
		return fieldPanels.get(field);
	}

	public CFieldView getFieldView(CField field) {
		return views.get(field);
	}

	public Component getView(CField field) {
		return (Component) views.get(field);
	}

	private void updateVisibility(CField field) {
		Component row = rows.get(field);
		if (row != null) {
			boolean visible = value == null || value.isFieldVisible(field);
			row.setVisible(visible);
			// The layouts of the form keep room for hidden components, so a hidden row has no size.
			row.setPreferredSize(visible ? null : new Dimension(0, 0));
		}
	}

	/**
	 * A value changed on the object (by a listener, an action...) goes to its view.
	 */
	public void valueChanged(CObject object, CField field) {
		CFieldView v = views.get(field);
		if (v == null) {
			return;
		}
		Object current = object.getCurrentValue(field);
		if (!Objects.equals(current, v.getValue())) {
			v.setValue(current);
			CClassViewListenerManager.getInstance().fireViewUpdated(cclass, object, field, v);
		}
	}

	public void visibilityChanged(CObject object, CField field) {
		updateVisibility(field);
		revalidate();
		repaint();
	}

	public void objectChanged(CObject object) {
		for (CField field : views.keySet()) {
			valueChanged(object, field);
		}
	}
}

/*
 * Edits one CFilter as a header sentence (a prefix, then a "tous les"/"l'un des" choice for AND or
 * OR) above a scrollable column of rows. Each row in the conditions panel is either a
 * ConditionPanel for one criterion or a nested CFilterPanel for a sub-filter. The order of the
 * rows is the element order that getFilter writes and setFilter reads. The add and remove buttons
 * wired in createCondition change the rows, and repack then relays them out. The editable flag and
 * the AND/OR choice are passed down to the rows and to the sub-filter prefixes.
 */
package com.dormetor.kit.view.filter;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.kit.model.filter.CFilterElement;
import com.dormetor.kit.model.filter.CFilterInterface;
import com.dormetor.kit.view.ui.CComboBox;
import com.dormetor.ui.JLayout;
import com.dormetor.ui.UIUtilities;
import com.dormetor.util.Resources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.border.EmptyBorder;

public class CFilterPanel extends JPanel implements ItemListener {
	private JPanel conditions;
	private CComboBox type;
	private CClass cclass;
	private boolean withRelations;
	/**
	 * When true, adding or removing rows packs the whole window to fit. When false, only the rows
	 * panel is laid out again.
	 */
	private boolean resizeAll = true;
	private boolean editable = true;

	private JLabel prefixLabel;
	private String prefix;
	/**
	 * True for nested panels, whose header shows only the "et"/"ou" prefix, without the class
	 * name.
	 */
	private boolean subFilter;
	private JPanel top;
	/**
	 * Last mouse move over an add button, kept so updateAddButton can refresh a tooltip that is
	 * showing. It is cleared when the mouse leaves.
	 */
	private MouseEvent mouseEvent;
	
	public CFilterPanel(CFilter filter, boolean withRelations) {
		this("Filtrer les", filter, withRelations);
	}
	public CFilterPanel(String prefix, CFilter filter, boolean withRelations) {
		this(prefix, false, filter, withRelations);
	}
	
	public void setPrefix(String prefix) {
		this.prefix = prefix;
		this.prefix += " r\u00E9pondant \u00e0 ";
		prefixLabel.setText(this.prefix);
	}
	
	public CFilterPanel(String prefix, boolean subFilter, CFilter filter, boolean withRelations) {
		this.cclass = filter.getCClass();
		this.withRelations = withRelations;
		this.prefix = prefix;
		this.subFilter = subFilter;
		
		top = new JPanel(new JLayout(JLayout.HORIZONTAL));
		top.setOpaque(false);
		
		// The field keeps the raw prefix and only the label gets the class name. For example,
		// "Filtrer les" with class Client gives "Filtrer les Clients" followed by the fixed
		// suffix.
		prefix = subFilter ? prefix : (prefix + " " + filter.getCClass().getName() + "s");
		prefix += " r\u00E9pondant \u00e0 ";
		prefixLabel = new JLabel(prefix);
		top.add(prefixLabel);
		
		// Index 0 maps to AND_FILTER and index 1 to OR_FILTER, both in getFilter and in setFilter.
		type = new CComboBox(new String[] {"tous les", "l'un des"});
		type.setOpaque(false);
		type.addItemListener(this);
		top.add(type);
		
		top.add(new JLabel(" crit\u00E8res suivants :"));

		conditions = new JPanel() {};
		conditions.setOpaque(false);
		conditions.setBorder(UIUtilities.createRoundTitledBorder(null));
		conditions.setLayout(new JLayout(JLayout.VERTICAL, JLayout.EXPAND, 0));
		
		JScrollPane scroll = new JScrollPane(conditions) {
			@Override
			public boolean isValidateRoot() {
				// With four rows or fewer, the scroll pane is not a validate root, so revalidation
				// reaches the window and the panel grows with each row. From the fifth row on,
				// layout stops at the scroll pane and the rows scroll instead.
				if ((CFilterPanel.this.conditions.getComponentCount()) > 4) {
					return true;
				}
				return false;
			}
		};
		scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scroll.setBorder(new EmptyBorder(0, 0, 0, 0));
		scroll.setOpaque(false);
		scroll.getViewport().setOpaque(false);
		
		setOpaque(false);
		setBorder(new EmptyBorder(3, 0, 0, 0));
		setLayout(new BorderLayout(5, 5));
		add(top, BorderLayout.NORTH);
		add(scroll, BorderLayout.CENTER);
	}
	
	private ConditionPanel addCondition() {
		// Each row gets its own model instance, so every row keeps its own field selection.
		ConditionPanel cond = createCondition(new CFieldComboBoxModel(cclass, withRelations) {
		});
		conditions.add(cond);
		return cond;
	}
	private CFilterPanel addSubFilter() {
		CFilter filter = new CFilter();
		filter.setCClass(cclass);
		// Sub-filters always offer relation fields, take their prefix from the current AND/OR
		// choice, and start with one blank condition. When setFilter loads a sub-filter, it
		// replaces that blank row.
		CFilterPanel subFilter = new CFilterPanel("    " + (type.getSelectedIndex() == 0 ? "et" : "ou"), true, filter, true);
		subFilter.setResizeAll(isResizeAll());
		subFilter.addCondition();
		conditions.add(subFilter);
		return subFilter;
	}
	
	public boolean isWithRelations() {
		return withRelations;
	}
	
	public boolean isSubFilter() {
		return subFilter;
	}
	
	public void setTopPanel(JPanel top) {
		remove(this.top);
		this.top = top;
		add(top, BorderLayout.NORTH);
	}
	
	public JComboBox getTypeComboBox() {
		return type;
	}

	public CFilter getFilter() {
		CFilter filter = new CFilter(type.getSelectedIndex() == 0 ? CFilter.CFilterType.AND_FILTER : CFilter.CFilterType.OR_FILTER);
		filter.setCClass(cclass);
		// A row whose element comes back null is left out. A sub-filter row adds its own nested
		// CFilter.
		for (int i = 0; i < getConditionCount(); i++) {
			CFilterInterface elem = getFilterElement(i);
			if (elem != null) {
				filter.add(elem);
			}
		}
		return filter;
	}
	
	public void setFilter(CFilter filter) {
		cclass = filter.getCClass();
		// The label is rebuilt from the raw prefix, so loading a filter of another class updates
		// the class name shown.
		String realPrefix = subFilter ? prefix : (prefix + " " + filter.getCClass().getName() + "s");
		realPrefix += " r\u00E9pondant \u00e0 ";
		prefixLabel.setText(realPrefix);
		conditions.removeAll();
		// An empty filter still gets one blank row, so there is always an add button from which
		// the list can grow.
		if (filter.getElementCount() == 0) {
			addCondition();
		}
		// This is set after the rows are cleared, so any item event it fires relabels nothing. The
		// updatePrefixes call below relabels the sub-filters once they exist.
		type.setSelectedIndex(filter.getType() == CFilter.CFilterType.AND_FILTER ? 0 : 1);
		for (int i = 0; i < filter.getElementCount(); i++) {
			if (filter.getElement(i) instanceof CFilter) {
				CFilterPanel panel = addSubFilter();
				panel.setFilter((CFilter) filter.getElement(i));
				panel.setEditable(editable);
			} else {
				ConditionPanel cond = addCondition();
				cond.setFilterElement((CFilterElement) filter.getElement(i));
				cond.setEditable(editable);
			}
		}
		updatePrefixes();
		revalidate();
		repaint();
	}
	
	public int getConditionCount() {
		return conditions.getComponentCount();
	}
	
	public CFilterInterface getFilterElement(int index) {
		Component c = conditions.getComponent(index);
		if (c instanceof ConditionPanel) {
			return ((ConditionPanel) c).getFilterElement();
		} else if (c instanceof CFilterPanel) {
			return ((CFilterPanel) c).getFilter();
		} else {
			throw new IllegalArgumentException("ConditionPanel or CFilterPanel expected");
		}
	}
	
	private ConditionPanel createCondition(CFieldComboBoxModel fieldModel) {
		final ConditionPanel panel = new ConditionPanel(this, fieldModel);
		panel.setEditable(editable);
		panel.add.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Shift-click adds a nested sub-filter. A plain click adds a condition and moves
				// focus to its first value.
				if ((e.getModifiers() & InputEvent.SHIFT_MASK) > 0) {
					addSubFilter();
					repack();
				} else {
					ConditionPanel condition = addCondition();
					repack();
					((JComponent) condition.value1).requestFocus();
				}
			}
		});
		panel.add.setToolTipText("Ajoute un crit\u00E8re");
		panel.add.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Holding a modifier swaps in the sub-filter icon and tooltip, and releasing any
				// key restores the defaults.
				if ((e.getModifiers() & (InputEvent.ALT_MASK | InputEvent.SHIFT_MASK)) > 0) {
					updateAddButton(panel, Resources.getIcon("img/addSubFilter.png"), "Ajoute un sous-filtre");
				}
			}
			@Override
			public void keyReleased(KeyEvent e) {
				updateAddButton(panel, Resources.getIcon("img/add.png"), "Ajoute un crit\u00E8re");
			}
		});
		panel.add.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				// Taking focus on hover lets the key listener see modifier presses without a prior
				// click.
				panel.add.requestFocus();
			}
			@Override
			public void mouseExited(MouseEvent e) {
				mouseEvent = null;
			}
			@Override
			public void mouseReleased(MouseEvent e) {
				updateAddButton(panel, Resources.getIcon("img/add.png"), "Ajoute un crit\u00E8re");
			}
		});
		panel.add.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				mouseEvent = e;
			}
		});
		panel.remove.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A row is removed only while more than one ConditionPanel remains, and sub-filter
				// rows are not counted. For example, with one condition and one sub-filter,
				// removing the condition does nothing.
				if (getConditionPanelCount() > 1) {
					conditions.remove(panel);
					repack();
				} else if ((conditions.getComponentCount() == 1) && panel.getFilterPanel().isSubFilter()) {
					CFilterPanel subFilterPanel = panel.getFilterPanel();
					CFilterPanel parentFilterPanel = (CFilterPanel) SwingUtilities.getAncestorOfClass(CFilterPanel.class, subFilterPanel.getParent());
					subFilterPanel.getParent().remove(subFilterPanel);
					parentFilterPanel.repack();
				}
			}
		});
		panel.remove.setToolTipText("Supprime le crit\u00E8re");
		return panel;
	}
	private int getConditionPanelCount() {
		int count = 0;
		for (int i = conditions.getComponentCount() - 1; i >= 0; i--) {
			if (conditions.getComponent(i) instanceof ConditionPanel) {
				count++;
			}
		}
		return count;
	}
	private void updateAddButton(final ConditionPanel panel, Icon icon, String tooltip) {
		panel.add.setIcon(icon);
		panel.add.setToolTipText(tooltip);
		// update tooltip
		if (mouseEvent != null) {
			// Replaying the last mouse move makes ToolTipManager refresh a tooltip that is already
			// showing, with the new text.
			ToolTipManager.sharedInstance().mouseMoved(mouseEvent);
		}
	}
	
	private void repack() {
		conditions.revalidate();
		conditions.repaint();
		Window w = SwingUtilities.getWindowAncestor(conditions);
		if (resizeAll) {
			// pack sizes the window to the preferred size of its content, so the window grows or
			// shrinks with the rows.
			w.pack();
			w.validate();
			w.repaint();
		}
	}
	
	public void setResizeAll(boolean resizeAll) {
		this.resizeAll = resizeAll;
	}
	
	public boolean isResizeAll() {
		return resizeAll;
	}
	
	public void setEditable(boolean editable) {
		// The flag is stored so that rows created later by setFilter or createCondition get the
		// same value.
		this.editable = editable;
		type.setEditable(editable);
		for (int i = 0; i < getConditionCount(); i++) {
			Component c = conditions.getComponent(i);
			if (c instanceof CFilterPanel) {
				((CFilterPanel) c).setEditable(editable);
			} else if (c instanceof ConditionPanel) {
				((ConditionPanel) c).setEditable(editable);
			}
		}
	}
	public void itemStateChanged(ItemEvent e) {
		updatePrefixes();
	}
	private void updatePrefixes() {
		// Sub-filter headers are relabelled "et" or "ou" whenever the AND/OR choice of this panel
		// changes.
		String p = type.getSelectedIndex() == 0 ? "   et" : "   ou";
		for (int i = conditions.getComponentCount() - 1; i >= 0; i--) {
			if (conditions.getComponent(i) instanceof CFilterPanel) {
				((CFilterPanel) conditions.getComponent(i)).setPrefix(p);
			}
		}
	}
}

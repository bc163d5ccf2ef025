/*
 * Edits a named search: a name text field sits above a CFilterPanel for the main filter, and a
 * second CFilterPanel with an "on join" check box can be added below on demand. setFilter loads
 * the name and the conditions. getFilter rebuilds a CFilter from the panel and stamps the current
 * name on it. The second panel is created on the first non-null setSecondFilter, and later calls
 * only attach or detach it. isOnJoin reads the check box only while that panel is attached.
 */
package com.dormetor.kit.view.filter;

import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.kit.view.ui.CLabel;
import com.dormetor.ui.JLayout;
import com.dormetor.ui.look.SmartTextField;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class CFilterEditor extends JPanel  {
	private boolean withRelations;
	private CFilterPanel filterPanel;
	private CFilterPanel secondFilterPanel;
	private JCheckBox onJoinCheckBox;
	private SmartTextField name;

	public CFilterEditor(CFilter filter) {
		this(filter, false);
	}
	public CFilterEditor(CFilter filter, boolean withRelations) {
		this.withRelations = withRelations;
		
		JPanel npanel = new JPanel(new JLayout(JLayout.HORIZONTAL));
		npanel.setOpaque(false);
		npanel.setBorder(new EmptyBorder(5, 0, 5, 0));
		npanel.add(new CLabel("Nom de la recherche : "));
		name = new SmartTextField(30);
		name.setMaxLength(Integer.MAX_VALUE);
		name.setText(filter.getName());
		npanel.add(name);
		
		filterPanel = new CFilterPanel(filter, withRelations);
		setOpaque(false);
		setLayout(new JLayout(JLayout.VERTICAL, JLayout.EXPAND, 10));
		add(npanel);
		add(filterPanel);
		// The filter panel is built with no rows. This call loads the filter's conditions and
		// selects the name text.
		setFilter(filter);
	}
	
	public void setSecondFilter(CFilter secondFilter) {
		if (secondFilter == null) {
			if (secondFilterPanel != null && secondFilterPanel.getParent() != null) {
				// The panel is detached but kept, so its check box and settings are reused if a
				// second filter is set again.
				remove(secondFilterPanel);
			}
		} else {
			if (secondFilterPanel == null) {
				secondFilterPanel = new CFilterPanel("et correspondant aux", secondFilter, withRelations);
				// The second panel copies the resize behaviour of the main one.
				secondFilterPanel.setResizeAll(filterPanel.isResizeAll());
				onJoinCheckBox = new JCheckBox("Afficher les " + secondFilter.getCClass().getName().toLowerCase() + "s correspondants");
				secondFilterPanel.add(onJoinCheckBox, "South");
			}
			secondFilterPanel.setFilter(secondFilter);
			if (secondFilterPanel.getParent() == null) {
				add(secondFilterPanel);
			}
		}
	}
	
	public boolean isOnJoin() {
		// A ticked box counts only while the second panel is shown. A detached panel always reads
		// as false here.
		if (secondFilterPanel != null && secondFilterPanel.getParent() != null && onJoinCheckBox.isSelected()) {
			return true;
		}
		return false;
	}
	
	public void setOnJoin(boolean onJoin) {
		if (onJoinCheckBox != null) {
			onJoinCheckBox.setSelected(onJoin);
		}
	}
	
	public JCheckBox getOnJoinCheckBox() {
		return onJoinCheckBox;
	}
	
	public void setResizeAll(boolean resizeAll) {
		if (filterPanel != null) {
			filterPanel.setResizeAll(resizeAll);
		}
		if (secondFilterPanel != null) {
			secondFilterPanel.setResizeAll(resizeAll);
		}
	}
	
	public String getFilterName() {
		return name.getText();
	}
	
	public void setFilterName(String text) {
		name.setText(text);
	}
	
	public void setFilter(CFilter filter) {
        if (filter == null) {
            throw new IllegalArgumentException("null or empty filter not allowed");
        }
        name.setText(filter.getName());
        // Selecting the whole name lets typing replace it at once.
        name.selectAll();
		filterPanel.setFilter(filter);
	}

	public CFilter getFilter() {
        // Each call builds a new filter from the rows, and the name comes from the text field.
        CFilter filter = filterPanel.getFilter();
        filter.setName(name.getText());
        return filter;
	}
	
	public CFilter getSecondFilter() {
		// Returns the second panel's filter whenever that panel has been created, even while it is
		// detached.
		if (secondFilterPanel != null) {
			return secondFilterPanel.getFilter();
		}
		return null;
	}
	
	public CFilterPanel getFilterPanel() {
		return filterPanel;
	}
}

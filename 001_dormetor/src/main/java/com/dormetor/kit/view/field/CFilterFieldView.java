/*
 * Shows an editable CFilter in a borderless, transparent scroll pane and returns the panel's
 * current filter as the field value.
 */
package com.dormetor.kit.view.field;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.field.CFilterField;
import com.dormetor.kit.model.filter.CFilter;
import com.dormetor.kit.view.CFieldView;
import com.dormetor.kit.view.filter.CFilterPanel;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

public class CFilterFieldView extends JPanel implements CFieldView {
	
	CFilterPanel filterPanel;
	private CObject object;

	/**
	 * The first filter is bound to the first class from CClass.getAllCClass(), so at least one
	 * class must exist or iterator().next() throws NoSuchElementException; the field's prefix goes
	 * to the panel.
	 */
	public CFilterFieldView(CField field) {
		CFilter filter=new CFilter();
		filter.setCClass(CClass.getAllCClass().iterator().next());
		filterPanel=new CFilterPanel(((CFilterField)field).getPrefix() ,filter,false);
		filterPanel.setResizeAll(false);
		filterPanel.setFilter(filter);
		setOpaque(false);
		setLayout(new BorderLayout());
		JScrollPane scroll=new JScrollPane(filterPanel);
		scroll.setBorder(new EmptyBorder(0,0,0,0));
		scroll.setOpaque(false);
		scroll.getViewport().setOpaque(false);
		add(scroll);
	}
	
	public Object getValue() {
		System.out.println("CFilterFieldView, getValue, visible="+filterPanel.isVisible()+" filter="+filterPanel.getFilter());
		// Tests this view's visibility, not the panel's: a hidden field yields null.
		return isVisible()?filterPanel.getFilter():null;
	}

	public void setEditable(boolean editable) {
		filterPanel.setEditable(editable);
	}

	public void setObject(CObject object) {
		this.object=object;
	}

	/**
	 * A null value keeps whichever filter is currently shown.
	 */
	public void setValue(Object value) {
		if (value!=null) {
			filterPanel.setFilter((CFilter)value);
		}
	}

}

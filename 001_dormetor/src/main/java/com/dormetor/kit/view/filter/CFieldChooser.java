/*
 * A field picker combo box that draws the FieldDesc entries of a CFieldComboBoxModel as a grouped
 * list. Entries without a field act as bold class headers that cannot be selected. Entries with a
 * field are indented beneath them. The renderer also decides what text the closed box shows.
 */
package com.dormetor.kit.view.filter;

import com.dormetor.kit.view.ui.CComboBox;
import com.dormetor.ui.Graphe;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.border.EmptyBorder;

public class CFieldChooser extends CComboBox {
	public CFieldChooser(CFieldComboBoxModel fieldModel, boolean withRelations) {
		this(fieldModel, withRelations, null);
	}
	public CFieldChooser(CFieldComboBoxModel fieldModel, boolean withRelations, final String defaultValue) {
		super(false);
		setMaximumRowCount(20);
		setOpaque(false);
		
		if (fieldModel != null) {
			setModel(fieldModel);
		}
		
		setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				if (value != null && value instanceof FieldDesc) {
					FieldDesc fs = (FieldDesc) value;
					// Header entries are never drawn highlighted, even under the mouse.
					if (fs.getField() == null) {
						// disabled
						isSelected = false;
					}
					// Index -1 is the closed box's own display. With relations, the full name of
					// the field is shown there, and a header entry shows defaultValue instead when
					// one was given.
					if (index == -1 && withRelations) {
						if (fs.getField() == null && defaultValue != null) {
							value = defaultValue;
						} else {
							value = fs.getFullName();
						}
					}
					JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					if (fs.getField() == null) {
						label.setBorder(new EmptyBorder(1, 0, 1, 0));
						label.setFont(Graphe.TEXT_BOLD_FONT);
					} else {
						label.setFont(Graphe.TEXT_FONT);
						label.setBorder(new EmptyBorder(1, 10, 1, 0));
					}
					return label;
				}
				// Any value that is not a FieldDesc, null included, is drawn with the defaultValue
				// text rather than its own.
				return super.getListCellRendererComponent(list, defaultValue, index, isSelected, cellHasFocus);
			}
		});
	}
	@Override
	public void setSelectedIndex(int index) {
		// The call is ignored when the index holds a header or no item at all, so the previous
		// choice stays selected.
		FieldDesc fd = (FieldDesc) getItemAt(index);
		if (fd != null && fd.getField() != null) {
			super.setSelectedIndex(index);
		}
	}
}

package com.dormetor.kit.view.field;

import com.dormetor.kit.model.CEntity;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.field.CEnumField;
import com.dormetor.kit.model.field.CEnumValue;
import com.dormetor.kit.view.CClassComboBoxModel;
import com.dormetor.kit.view.CFieldView;
import com.dormetor.kit.view.ui.CComboBox;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.JLayout;
import com.dormetor.util.Resources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * View of a CEnumField. The enum type chooses the widget: LIST a combo box, YES_NO one check box
 * (checked is the first value, unchecked the second), COMPACT a radio button per value and
 * MULTIPLE a check box per value (the value is then the list of the checked values). A change made
 * by the user is written into the object.
 */
public class CEnumFieldView extends JPanel implements CFieldView {

	private CEnumField field;
	private CObject object;
	private boolean settingValue = false;
	/** the LIST widget */
	private CListEnumFieldView list;
	/** the buttons of the other types, one per value (only the first value for YES_NO) */
	private List<AbstractButton> buttons = new ArrayList<AbstractButton>();
	private ButtonGroup group;
	private ActionListener updater = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (object != null && !settingValue) {
				object.setValue(field, getValue());
			}
		}
	};

	public CEnumFieldView(CEnumField field) {
		this.field = field;
		setOpaque(false);
		CEnumField.EnumType type = field.getType();
		if (type == CEnumField.EnumType.LIST) {
			setLayout(new BorderLayout());
			list = new CListEnumFieldView(field);
			list.addActionListener(updater);
			add(list);
			return;
		}
		setLayout(type == CEnumField.EnumType.MULTIPLE ? new JLayout(JLayout.VERTICAL, JLayout.LEFT, 0)
				: new JLayout(JLayout.HORIZONTAL, JLayout.CENTER, 4));
		if (type == CEnumField.EnumType.COMPACT) {
			group = new ButtonGroup();
		}
		int count = type == CEnumField.EnumType.YES_NO ? 1 : field.getNumValues();
		for (int i = 0; i < count; i++) {
			CEnumValue value = field.getValue(i);
			AbstractButton b = group != null ? new JRadioButton(value.getName()) : new JCheckBox(type == CEnumField.EnumType.YES_NO ? null : value.getName());
			b.setOpaque(false);
			b.setFont(Graphe.LABEL_FONT);
			b.setToolTipText(value.getHelp());
			b.addActionListener(updater);
			if (group != null) {
				group.add(b);
			}
			buttons.add(b);
			add(b);
		}
	}

	/**
	 * The listener gets the action events of the widget: each choice of the user, and for a list
	 * each selection made by setValue too.
	 */
	public void addActionListener(ActionListener l) {
		if (list != null) {
			list.addActionListener(l);
		}
		for (AbstractButton b : buttons) {
			b.addActionListener(l);
		}
	}

	public Object getValue() {
		switch (field.getType()) {
		case LIST:
			return list.getValue();
		case YES_NO:
			return field.getValue(buttons.get(0).isSelected() ? 0 : 1);
		case MULTIPLE:
			List<CEnumValue> values = new ArrayList<CEnumValue>();
			for (int i = 0; i < buttons.size(); i++) {
				if (buttons.get(i).isSelected()) {
					values.add(field.getValue(i));
				}
			}
			return values.isEmpty() ? null : values;
		default:
			for (int i = 0; i < buttons.size(); i++) {
				if (buttons.get(i).isSelected()) {
					return field.getValue(i);
				}
			}
			return null;
		}
	}

	public void setValue(Object value) {
		settingValue = true;
		if (list != null) {
			list.setValue(value);
		} else {
			if (group != null) {
				group.clearSelection();
			}
			for (int i = 0; i < buttons.size(); i++) {
				CEnumValue v = field.getValue(i);
				buttons.get(i).setSelected(value instanceof List ? ((List) value).contains(v) : v.equals(value));
			}
		}
		settingValue = false;
	}

	public void setEditable(boolean editable) {
		if (list != null) {
			list.setEditable(editable);
		}
		for (AbstractButton b : buttons) {
			b.setEnabled(editable);
		}
	}

	public void setObject(CObject obj) {
		object = obj;
	}

	/**
	 * The combo box of the values of an enum field, also used alone as table editor and quick
	 * filter. A field that may be empty starts with the "(Rien)" entry, read as null.
	 */
	public static class CListEnumFieldView extends CComboBox implements CFieldView {

		private CEnumField field;
		private CObject object;
		private boolean settingValue = false;

		public CListEnumFieldView(final CEnumField field) {
			this.field = field;
			DefaultComboBoxModel model = new DefaultComboBoxModel();
			if (!field.hasTag(CEntity.Tag.NOT_NULL)) {
				model.addElement(CClassComboBoxModel.NONE);
			}
			for (CEnumValue value : field.getValues()) {
				model.addElement(value);
			}
			setModel(model);
			setRenderer(new DefaultListCellRenderer() {
				@Override
				public Component getListCellRendererComponent(JList l, Object value, int index, boolean isSelected, boolean cellHasFocus) {
					JLabel label = (JLabel) super.getListCellRendererComponent(l, value, index, isSelected, cellHasFocus);
					label.setFont(Graphe.LABEL_FONT);
					if (value instanceof CEnumValue) {
						CEnumValue v = (CEnumValue) value;
						label.setText(field.isIconOnly() ? null : v.getName());
						label.setIcon(v.getIcon() != null ? Resources.getIcon(v.getIcon()) : null);
					}
					return label;
				}
			});
			addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (object != null && !settingValue) {
						object.setValue(field, getValue());
					}
				}
			});
		}

		/**
		 * The selected CEnumValue, null for the none entry.
		 */
		public Object getValue() {
			Object v = getSelectedItem();
			return v instanceof CEnumValue ? v : null;
		}

		/**
		 * null selects the first entry when it is a none entry, nothing otherwise.
		 */
		public void setValue(Object value) {
			settingValue = true;
			setSelectedItem(value != null || getItemCount() == 0 || getItemAt(0) instanceof CEnumValue ? value : getItemAt(0));
			settingValue = false;
		}

		public void setObject(CObject obj) {
			object = obj;
		}
	}
}

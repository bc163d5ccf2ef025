/*
 * Swing row that edits one filter condition: a field chooser, an operator combo listing the chosen
 * field's filter conditions, zero to two operand editors, and remove and add buttons. Choosing a
 * field refills the operator combo, and choosing an operator rebuilds the operand editors between
 * the operator and the buttons. setFilterElement loads an existing CFilterElement into these
 * controls. getFilterElement reads them back into a new element, or returns null when the operands
 * are empty. The owning CFilterPanel supplies the relation setting and decides whether the whole
 * window is repacked after a layout change.
 */
package com.dormetor.kit.view.filter;

import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.field.CTextField;
import com.dormetor.kit.model.filter.CFilterCondition;
import com.dormetor.kit.model.filter.CFilterElement;
import com.dormetor.kit.view.CFieldView;
import com.dormetor.kit.view.CViewFactory;
import com.dormetor.kit.view.field.CTextFieldView;
import com.dormetor.kit.view.ui.CComboBox;
import com.dormetor.ui.JLayout;
import com.dormetor.ui.JTextAreaExtension;
import com.dormetor.ui.UIUtilities;
import com.dormetor.util.Resources;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class ConditionPanel extends JPanel {
	private CFieldChooser      field;
	private CComboBox          operator;
	/**
	 * Operand editors, null when the selected condition takes fewer arguments; value2 is set only
	 * for two-argument conditions.
	 */
	CFieldView				   value1;
	private JLabel             betweenLabel;
	private Component          emptySpace;
	private CFieldView         value2;
	JButton                 add;
	JButton                 remove;
	private CFilterPanel       filterPanel;
	private static int         GAP = 5;
	
	public ConditionPanel(CFilterPanel filterPanel, CFieldComboBoxModel fieldModel) {
		this.filterPanel = filterPanel;

		field = new CFieldChooser(fieldModel,
				this.filterPanel.isWithRelations());

		operator = new CComboBox();
		operator.setOpaque(false);
		operator.setPreferredSize(
				new Dimension(150, operator.getPreferredSize().height));
		betweenLabel = new JLabel("et");
		emptySpace = Box.createHorizontalGlue();
		
		add = new JButton(Resources.getIcon("img/add.png"));
		add.setOpaque(false);
		UIUtilities.configureButton(add);

		remove = new JButton(Resources.getIcon("img/remove.png"));
		UIUtilities.configureButton(remove);
		
		field.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				// The new model replaces the old one, and index 0 then picks the field's first
				// condition so the operand editors are rebuilt for it.
				operator.setModel(createOperatorModel(getCurrentField()));
				operator.setSelectedIndex(0);
			}
		});
		operator.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				CFilterCondition cond = (CFilterCondition) operator.getSelectedItem();
				
				// The old operand editors, the "et" label and the glue are all removed before
				// rebuilding, so going from a two-argument to a zero-argument condition leaves
				// none of them behind.
				if(value1 != null) remove((JComponent) value1);
				if(value2 != null) remove((JComponent) value2);
				value1 = value2 = null;

				remove(betweenLabel);
				remove(emptySpace);
				
				// Slot 2 comes right after the field chooser (0) and the operator (1), and the
				// true argument is handed to JLayout as the layout constraint. A second operand
				// goes to slot 4 with the label at 3, so the row reads field, operator, value, et,
				// value, remove, add.
				if(cond.getNumArgs() > 0) {
					value1 = createOperand();
					add((JComponent) value1, true, 2);
				}
				if(cond.getNumArgs() > 1) { 
					add(betweenLabel, 3);
					value2 = createOperand();
					add((JComponent) value2, true, 4);
				}
				
				// With no operand, horizontal glue takes slot 2 instead.
				if(value1 == null && value2 == null) {
					add(emptySpace, true, 2);
				}

				// If the panel sits in a window and the filter panel asks for resizeAll, the whole
				// window is packed to the new row width; otherwise only this panel is laid out
				// again.
				Window root = (Window) SwingUtilities.getRoot(ConditionPanel.this);
				if(root != null && ConditionPanel.this.filterPanel.isResizeAll()) {
					root.pack(); 
					root.repaint();
				}
				else {
					revalidate();
					repaint();
				}
			}
		});
		
		setOpaque(false);
		setLayout(new JLayout(JLayout.HORIZONTAL, JLayout.CENTER, GAP));
		// The four base components must be added before the selection below, because the listeners
		// it triggers insert operand editors at slots 2 to 4.
		add(field);
		add(operator);
		add(remove);
		add(add);
		// Selecting index 1 after both listeners are attached fires the field listener, which
		// fills the operator combo and, through it, creates the first operand editors.
		field.setSelectedIndex(1);
	}
	
	public void setFilterElement(CFilterElement filter) {
		// Order matters here. Selecting the field rebuilds the operator list, and selecting the
		// condition rebuilds the operand editors, so values can only go into the editors these two
		// steps create.
		setCurrentField(filter.getField());
		operator.setSelectedItem(filter.getCondition());
		if(filter.getCondition().getNumArgs() > 0)
			value1.setValue(filter.getValue(0));
		if(filter.getCondition().getNumArgs() > 1)
			value2.setValue(filter.getValue(1));
	}
	
	public CFilterPanel getFilterPanel() {
		return filterPanel;
	}
	
	/**
	 * Only one- and two-operand conditions carry values. A two-operand condition is dropped only
	 * when both operands are empty, so a range with just its first bound filled still yields an
	 * element whose second value is null. Zero-operand conditions always produce an element.
	 */
	public CFilterElement getFilterElement() {
		CFilterCondition cond = (CFilterCondition) operator.getSelectedItem();
		int n = cond.getNumArgs();
		if(n > 2)
			throw new IllegalArgumentException("> 2 operandes pas support\u00e9 !!");
		if((n == 1 && value1.getValue() == null) ||
		   (n == 2 && (value1.getValue() == null && value2.getValue() == null)))
			return null;
		CField f = getCurrentField();
		CFilterElement filter = new CFilterElement(f);
		filter.setCondition(cond);
		if(cond.getNumArgs() > 0)
			filter.setValue(0, value1.getValue());
		if(cond.getNumArgs() == 2)
			filter.setValue(1, value2.getValue());
		
		return filter;
	}
	
	public void setEditable(boolean editable) {
		field.setEditable(editable);
		operator.setEditable(editable);
		// Non-editable mode hides the add and remove buttons rather than disabling them.
		add.setVisible(editable);
		remove.setVisible(editable);
		if(value1 != null)
			value1.setEditable(editable);
		if(value2 != null)
			value2.setEditable(editable);
	}
	
	/**
	 * Fields are matched by reference, not by equals. A field that is absent raises
	 * NullPointerException instead of keeping the previous selection.
	 */
	private void setCurrentField(CField f) {
		for(int i=0; i<field.getModel().getSize(); i++) {
			FieldDesc fd = (FieldDesc) field.getModel().getElementAt(i);
			if(fd.getField() == f) {
				field.setSelectedIndex(i);
				return;
			}
		}
		throw new NullPointerException("field "+f+" not found in FieldDesc");
	}

	private CField getCurrentField() {
		return ((FieldDesc) field.getSelectedItem()).getField();
	}
	
	private CFieldView createOperand() {
		CField f = ((FieldDesc) field.getSelectedItem()).getField();
		CFieldView operand = null;
		
		// Text fields get a 20-column text editor in place of the factory view.
		if(f instanceof CTextField)
			operand = new CTextFieldView(20);
		else
			operand = CViewFactory.createView(f);
		
		// Pressing Enter in a text operand clicks the add button.
		if(operand instanceof JTextField) {
			((JTextField) operand).addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					add.doClick();
				}
			});
		}

		// Multi-line editors are cut to one row so they fit the single-line condition row.
		if(operand instanceof JTextAreaExtension)
			((JTextAreaExtension) operand).getTextArea().setRows(1);
		
		operand.setEditable(true);
		return operand;
	}
	
	/**
	 * Conditions keep the order in which the field returns them.
	 */
	private static DefaultComboBoxModel createOperatorModel(CField f) {
		CFilterCondition conds[] = f.getFilterConditions();
		DefaultComboBoxModel model = new DefaultComboBoxModel();
		for(int i=0; i<conds.length; i++)
			model.addElement(conds[i]);
		return model;
	}
}

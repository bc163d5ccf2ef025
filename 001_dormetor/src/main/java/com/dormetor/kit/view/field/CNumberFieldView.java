/*
 * Numeric text field bound to a number field of an object. The constructor picks the format from
 * the field type and takes the length, decimal places, placeholder and alignment from the field.
 * commitOrRevert writes the parsed value back to the bound object unless it equals the current
 * value or setValue is in progress. CalcListener lets the user fill the field from the calculator.
 */
package com.dormetor.kit.view.field;

import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.field.CNumberField;
import com.dormetor.kit.view.CFieldView;
import com.dormetor.ui.Calculatrice;
import com.dormetor.ui.look.SmartNumberField;

import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTextField;

public class CNumberFieldView extends SmartNumberField implements CFieldView{
	
	private CObject object;
	private boolean settingValue = false;
	private CNumberField field;
	
	public CNumberFieldView(CNumberField field) {
		// INTEGER and LONG both use the integer format, which formats through the field's display
		// value. DOUBLE uses double, and every other type uses float.
		super(field.getType() == CNumberField.INTEGER ? new CIntegerFieldFormat(field) :
			field.getType() == CNumberField.LONG ? new CIntegerFieldFormat(field) :
			field.getType() == CNumberField.DOUBLE ? new DoubleFieldFormat() : new FloatFieldFormat());
		// The field length sets both the maximum number of characters and the visible width.
		setMaxLength(field.getLength());
		setColumns(field.getLength());
		// Only the decimal formats take a decimal count; the integer format has none.
		if(field.getType() != CNumberField.INTEGER && field.getType() != CNumberField.LONG){
			((DoubleFieldFormat)getNumberFieldFormat()).setNumDecimals(field.getNumDecimal());
		}
		setPlaceHolder(field.getPlaceHolder());
		// Any alignment other than LEFT is shown right-aligned.
		setHorizontalAlignment(field.getAlign() == CField.CFieldAlign.LEFT ? LEFT : RIGHT);
		this.field = field;
	}
	
	@Override
	public void setEditable(boolean isEditable) {
		// While editable the text is always left-aligned; otherwise the field's own alignment
		// applies, so a RIGHT field is edited on the left and shown on the right.
		setHorizontalAlignment(isEditable ? LEFT : field.getAlign() == CField.CFieldAlign.LEFT ? LEFT : RIGHT);
		super.setEditable(isEditable);
	}
	
	@Override
	public void setObject(CObject object) {
		this.object = object;
	}
	
	public CObject getObject() {
		return object;
	}
	
	@Override
	public void setValue(Object value) {
		// Prevents commitOrRevert from writing back to the object if it runs during the
		// programmatic set.
		settingValue = true;
		super.setValue(value);
		settingValue = false;
	}
	
	@Override
	public void commitOrRevert() {
		super.commitOrRevert();
		
		// Nothing is written without a bound object. Equality is checked both ways with nulls
		// handled, so a value equal to the current one is not written again.
		if(object != null && !settingValue){
			Object newValue = getValue() ;
			Object currentValue = object.getCurrentValue(field);
			if( (newValue == null && currentValue == null) || 
				(newValue != null && newValue.equals(currentValue)) || 
				(currentValue != null && currentValue.equals(newValue))) return;
			object.setValue(field,newValue);
		}
	}
	
	/**
	 * Parsing is inherited; only the display text comes from the field's getDisplayValue.
	 */
	private static class CIntegerFieldFormat extends IntegerFieldFormat{
		CNumberField field;
		
		public CIntegerFieldFormat(CNumberField field) {
			 this.field = field;
		 }
		
		@Override
		public String format(Object obj) {
			return field.getDisplayValue(obj);
		}
		
	}
	
	/**
	 * Opens the calculator on F8 or on a double click with the left button.
	 */
	public static class CalcListener extends MouseAdapter implements KeyListener
	{
		private Frame frame;

		public CalcListener(Frame frame) {
			this.frame = frame;
		}

		public void keyReleased(KeyEvent ev) {
		}

		public void keyTyped(KeyEvent ev) {
		}

		public void keyPressed(KeyEvent ev) {
			// The cast means this listener must be registered only on CNumberFieldView instances.
			CNumberFieldView src = (CNumberFieldView) ev.getSource();
		    // F8 opens the calculator without checking isEditable; the double click does check it.
		    if (ev.getKeyCode() == KeyEvent.VK_F8 )
		    {
		    	updateCalcul(src,src.getText());
		    }
		}

		public void mouseClicked(MouseEvent ev) {
			// The modifiers must be exactly the left button, so a double click with Shift or Ctrl
			// held does nothing.
			if(ev.getClickCount() == 2 && ev.getModifiers() == InputEvent.BUTTON1_MASK){
				SmartNumberField tf = (SmartNumberField) ev.getSource();
				if(tf.isEditable()){
					updateCalcul(tf,tf.getText());
				}
			}
		}

		public void updateCalcul(JTextField txtCou,String val) {
			// The calculator starts from the field's current text.
			Calculatrice cal = Calculatrice.getInstance(frame,val);
			cal.setVisible(true);
			// An empty result leaves the text as it was and moves the caret to the start.
			// Otherwise a number field gets the parsed double, e.g. "12.5" gives 12.5, and any
			// other field gets the raw string.
			if(cal.getCalcResult().equals("")){
				txtCou.setCaretPosition(0);
			}else{
				if(txtCou instanceof SmartNumberField){
					((SmartNumberField)txtCou).setValue(Double.parseDouble(cal.getCalcResult()));
				}else{
					txtCou.setText(cal.getCalcResult());
				}
			}
		}
	}
}

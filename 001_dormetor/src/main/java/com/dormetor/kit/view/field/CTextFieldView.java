/*
 * Single-line text field bound to a text field of an object. The constructor applies the field's
 * columns, maximum length, placeholder, bullet echo for secure fields and link prefix.
 * commitOrRevert writes the text back only when it differs from the object's current value and no
 * programmatic setValue is running. setState marks errors with a red border.
 */
package com.dormetor.kit.view.field;

import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.field.CTextField;
import com.dormetor.kit.view.CFieldView;
import com.dormetor.kit.view.CStatable;
import com.dormetor.kit.view.ui.CLabel;
import com.dormetor.ui.Graphe;
import com.dormetor.ui.look.SmartLookAndFeel;
import com.dormetor.ui.look.SmartTextField;

public class CTextFieldView extends SmartTextField implements CFieldView , CStatable{
	
	private CTextField field;
	private CObject object;
	private boolean settingValue = false;

	public CTextFieldView(CTextField field) {
		this(field.getFieldColumns());
		setMaxLength(field.getLength());
		setPlaceHolder(field.getPlaceHolder());
		// Secure fields show each character as a bullet.
		if(field.isSecure()) setEchoChar('\u2022');
		if(field.getLinkPrefix() != null) setLinkPrefix(field.getLinkPrefix());
		this.field = field;
	}

	/**
	 * This constructor sets only the width; the field and object stay unset.
	 */
	public CTextFieldView(int cols){
		super(cols);
	}
	
	@Override
	public Object getValue() {
		return super.getValue();
	}
	
	@Override
	public void setObject(CObject object) {
		this.object = object;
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
		
		// Equality is checked both ways with nulls handled, so a value equal to the current one is
		// not written again.
		if(object != null && !settingValue){
			Object newValue = getValue() ;
			Object currentValue = object.getCurrentValue(field);
			if( (newValue == null && currentValue == null) || 
				(newValue != null && newValue.equals(currentValue)) || 
				(currentValue != null && currentValue.equals(newValue))) return;
			object.setValue(field,newValue);
		}
	}

    @Override
    public void setState(CLabel.CLabelState state) {
        if(state == CLabel.CLabelState.ERROR){
            setBorder(SmartLookAndFeel.createRoundBorder(Graphe.ERROR_COLOR));
        }else{
            // Any other state reapplies the current editable state instead of setting a border.
            setEditable(isEditable());
        }
    }
}

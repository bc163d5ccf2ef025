package com.dormetor.kit.view.field;

import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.field.CComputedField;
import com.dormetor.kit.view.CFieldView;
import com.dormetor.ui.look.SmartTextField;

/**
 * Not usable really, for a real text field as it is based on SmartTextField
 */
public class CComputedFieldView extends SmartTextField implements
    CFieldView {

	public CComputedFieldView(CComputedField f) {
		// Width and maxLength both come from getColumns, so the field is sized for the longest
		// text it accepts.
		super(f.getColumns());
		// a little trick: set maxLength to column count, simulate a tf with
		// largest text in it.
		setMaxLength(f.getColumns());
	}

	public void setObject(CObject object) {
	}

}

/*
 * Rich text editor bound to a text field of an object, not editable at first. setValue turns
 * newlines into <br/> before showing the text. saveDelayed writes text to the object. getValue
 * returns the editor text; getTextFlat returns the document's plain text.
 */
package com.dormetor.kit.view.field;

import com.dormetor.kit.model.CObject;
import com.dormetor.kit.model.field.CTextField;
import com.dormetor.kit.view.CFieldView;
import com.dormetor.ui.SmartTextEditor;
import com.dormetor.ui.text.Text;

public class CTextView extends  SmartTextEditor implements CFieldView{
	
	private CObject object;
	private CTextField field;
	

	public CTextView(CTextField field) {
		super(false);
		this.field = field;
		
		setEditable(false);
		getFormatter().setFlat();
	}

	public Object getValue() {
		return getText();
	}
	
	public void saveDelayed(String text){
		// Nothing is written until both the object and the field are set.
		if(object != null && field != null)
			object.setValue(field,text);
	}
	
	@Override
	public void setEditable(boolean isEditable) {
		super.setEditable(isEditable);
	}
	
	@Override
	public void setObject(CObject object) {
		this.object = object;
	}
	
	@Override
	public void setValue(Object value) {
		if(value != null){
			// For example, "a\nb" becomes "a<br/>b".
			value = ((String)value).replace("\n", "<br/>");
		}
		setText((String)value);
	}
	
	public Object getTextFlat(){
		Text text = super.getDocument().getText();
		// Returns null when the document has no text.
		return text == null ? null : text.toString();
	}
}

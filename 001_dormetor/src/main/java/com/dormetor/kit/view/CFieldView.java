/*
 * Contract for a widget editing one field value of an object, editable on demand.
 */
package com.dormetor.kit.view;

import com.dormetor.kit.model.CObject;

public interface CFieldView{
    public void setEditable(boolean editable);
    public Object getValue();
    public void setValue(Object value);
    public void setObject(CObject obj);
}

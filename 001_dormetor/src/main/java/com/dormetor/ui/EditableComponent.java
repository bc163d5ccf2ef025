/*
 * Lets a view follow DynamicList's switch between editing and read-only modes.
 */
package com.dormetor.ui;

public interface EditableComponent
{
    void setEditable(boolean editable);
    
}

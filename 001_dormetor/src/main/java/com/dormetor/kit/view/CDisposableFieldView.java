/*
 * Adds a disposeView method to CFieldView for views that can be disposed.
 */
package com.dormetor.kit.view;

public interface CDisposableFieldView extends CFieldView{
	
    public void disposeView();
    
}

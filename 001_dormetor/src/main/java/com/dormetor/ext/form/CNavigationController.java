/*
 * Builds a CView with a cyan background style holding one CDateEditor, and hands it out through
 * getView.
 */
package com.dormetor.ext.form;

import com.dormetor.ext.form.editor.CDateEditor;

public class CNavigationController
{
	CView view;

	public CNavigationController()
	{
		view = new CView();
		view.setStyle("-fx-background-color: #00FFFF;"); // l'information de
															// style.
		view.getChildren().add(new CDateEditor());
	}

	public CView getView()
	{
		return view;
	}
}

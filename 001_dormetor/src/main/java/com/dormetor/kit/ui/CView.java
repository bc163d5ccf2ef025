package com.dormetor.kit.ui;

/**
 * Class which modelize a view in the UI/UX.<br>
 *
 */
public class CView {

	public CView() {
	}
	
}

package com.dormetor.kit.ui;

/**
 * Implement a popup.<br>
 *
 */
public class CPopup {

	public CPopup() {
	}


}

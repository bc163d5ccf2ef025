package com.dormetor.kit.ui;

/**
 * Manage a set of objects.<br>
 *
 */
public class CObjectSetController {

	public CObjectSetController() {
	}

}

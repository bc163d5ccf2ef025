/*
 * Holds a view controller and a list of objects for actions.
 */
package com.dormetor.kit.ui;

import com.dormetor.kit.model.CObject;

import java.util.List;

public class CContext {
	
	private CViewController controller;
	private List<CObject> objects;
	
	public List<CObject> objects()
	{
		return objects;
	}
	
}

/*
 * Callback that receives the searched class and the object set found.
 */
package com.dormetor.kit.view.search;

import com.dormetor.kit.model.CClass;
import com.dormetor.kit.model.CObjectSet;

public interface SearchViewListener {
	public void found(CClass cclass, CObjectSet objects);
}

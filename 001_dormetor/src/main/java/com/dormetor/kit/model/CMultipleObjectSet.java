/*
 * Reports each element's own class, while the set as a whole reports null as its class.
 */
package com.dormetor.kit.model;

public class CMultipleObjectSet extends CSimpleObjectSet {

	public CMultipleObjectSet() {
		super((CClass) null);
	}
	public CClass getCClass(int i) {
		CObject obj = get(i);
		return obj.getCClass();
	}
	public CClass getCClass() {
		return null;
	}
}

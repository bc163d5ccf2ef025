/*
 * Declares one method that returns a component's baseline as an int.
 */
package com.dormetor.ui;

public interface Baseline {

	public int getBaseline();
}

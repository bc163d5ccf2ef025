package com.dormetor.kit.ui;

/**
 * Table model which is backed by a list of sections of objects.<br>
 *
 */
public class CTableModel {

	/**
	 * Whether the model's sections are shown flat or grouped.
	 */
	static public enum CTableModelMode {
		CTableModelFlat,
		CTableModelGrouped
	}
	
}

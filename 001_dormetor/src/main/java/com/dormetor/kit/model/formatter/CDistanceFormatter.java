/*
 * Formats a Double distance as truncated metres below 1000, as kilometres through Utilities.format
 * with precision 1 below 20000, and otherwise as truncated whole kilometres; for example, 25400
 * gives "25 km".
 */
package com.dormetor.kit.model.formatter;

import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CFieldFormatter;
import com.dormetor.util.Utilities;

public class CDistanceFormatter implements CFieldFormatter {
	
	@Override
	public String format(CField field, Object value) {
		if (value == null) {
			return null;
		}
		double distance = (Double) value;
		if (distance < 1000) {
			return ((int)distance)+" m";
		}
		if (distance < 20000) {
			return Utilities.format(distance/1000, 1)+" km";
		}
		return ((int)distance / 1000)+" km";
	}
	

}

/*
 * Casts the value to a Date and hands its rendering to Utilities.formatDateFriendly; the field
 * argument is not consulted.
 */
package com.dormetor.kit.model.formatter;

import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CFieldFormatter;
import com.dormetor.util.Utilities;

import java.util.Date;

public class CFriendlyDateFieldFormatter implements CFieldFormatter {

	@Override
	public String format(CField field, Object value) {
		Date date = (Date)value;
		return Utilities.formatDateFriendly(date);
	}
}

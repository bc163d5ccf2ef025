/*
 * Formats a phone number string. Null becomes an empty string, and a string that already contains
 * a space or a dot is returned unchanged. Any other string of exactly 10 characters is split into
 * five pairs.
 */
package com.dormetor.kit.model.formatter;

import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.CFieldFormatter;

public class CPhoneNumberFormatter implements CFieldFormatter {

	@Override
	public String format(CField field, Object value) {
		String tel = (String) value;
		if (tel == null) {
			return "";
		}
		if (tel.contains(" ") || tel.contains(".")) {
			return tel;
		}
		// a plain 10-digit number is split into pairs
		if (tel.length() == 10) {
			// For example, "0123456789" becomes "01 23 45 67 89".
			return tel.substring(0, 2)+" "+tel.substring(2, 4)+" "+tel.substring(4, 6)+" "+tel.substring(6, 8)+" "+tel.substring(8, 10);
		}
		return tel;
	}

}

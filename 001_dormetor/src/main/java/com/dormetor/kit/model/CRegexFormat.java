/*
 * Field check that passes only values whose whole string form matches the regex; a null value
 * throws.
 */
package com.dormetor.kit.model;

public class CRegexFormat extends CFieldFilter {
	private String regex;
	
	public CRegexFormat(String regex) {
		this.regex = regex;
	}
	
	public boolean match(CField field, Object value) {
		return value.toString().matches(regex);
	}
	
	public String toString() {
		return "value " + value + " pas bon texte";
	}
}

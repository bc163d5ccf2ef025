/*
 * Models a string-valued field: its SQL column type and length, form layout hints, and how its
 * values are filtered, ordered, converted and displayed. getXmlAttributes adds to the superclass
 * attributes only the settings that differ from their defaults, and write emits them as one empty
 * "text" element. convert cuts VARCHAR strings to the length and decodes byte arrays as UTF-8.
 * Ordering uses a shared locale collator, while filter matching lowercases both sides. Call order
 * matters: setLength also overwrites fieldColumns, so setFieldColumns must follow it.
 */
package com.dormetor.kit.model.field;

import com.dormetor.kit.model.CException;
import com.dormetor.kit.model.CField;
import com.dormetor.kit.model.filter.CFilterCondition;
import com.dormetor.util.Utilities;
import com.dormetor.util.XmlWriter;

import java.io.UnsupportedEncodingException;
import java.text.Collator;
import java.util.Locale;

public class CTextField extends CField {

	public enum FillMode {
		NONE,
		ALIGN_RIGHT,
		ALIGN_LEFT;	
	}

	public enum KeyboardType {
		DEFAULT,
		PHONE;	
	}

	public enum TextStyle {
		PLAIN,
		FORMATTED;	
	}

	/**
	 * Shared by every instance; PRIMARY strength compares base letters only, so "a" and "A" sort
	 * as equal in compare.
	 */
	private static Collator collator = Collator.getInstance(Locale.getDefault());

	static {
		collator.setStrength(Collator.PRIMARY);
	}

	public static final String TEXT_FIELD = "text";

	/**
	 * Type codes for setType; getSqlType and isLarge test only for TEXT, so any other value
	 * behaves as VARCHAR there.
	 */
	public static final int VARCHAR = 1;
	public static final int TEXT = 2;

	private int type = VARCHAR;

	private int length;

	private int fieldColumns;

	private int rows = 1;

	private FillMode fillMode = FillMode.NONE;
	private KeyboardType keyboardType = KeyboardType.DEFAULT;
	private TextStyle textStyle = TextStyle.PLAIN;
	private boolean autocorrect = false;
	private String linkPrefix;
	private boolean secure = false;

	private static CFilterCondition conditions[] = {
		CFilterCondition.EQUALS,
		CFilterCondition.DIFFERENT,
		CFilterCondition.IS_NULL,
		CFilterCondition.CONTAINS,
		CFilterCondition.NOT_CONTAINS,
		CFilterCondition.STARTS_WITH,
		CFilterCondition.ENDS_WITH
	};

	/**
	 * Defaults to a 255-character VARCHAR, 20 display columns set through the superclass, and 40
	 * field columns.
	 */
	public CTextField(String n) { 
		super(n);
		length = 255;
		setColumns(20);
		fieldColumns = 40;
	}

	@Override
	public String getFieldName() { return TEXT_FIELD; }

	@Override
	public void write(XmlWriter xml) {
		xml.addEmpty(TEXT_FIELD, getXmlAttributes());
	}

	@Override 
	protected XmlWriter.Attributes getXmlAttributes() {
		XmlWriter.Attributes atts = super.getXmlAttributes();
		// Any type value other than VARCHAR is written as "TEXT".
		atts.add("type", type == VARCHAR ? "VARCHAR" : "TEXT");
		atts.add("length", String.valueOf(length));
		// Each attribute below is written only when it differs from its default, so a default
		// field carries just type and length.
		if (rows != 1) {
			atts.add("rows", String.valueOf(rows));
		}
		if (fieldColumns > 0) {
			atts.add("fieldColumns", String.valueOf(fieldColumns));
		}
		if (fillMode != FillMode.NONE) {
			atts.add("fillMode", fillMode.toString());
		}
		if (keyboardType != KeyboardType.DEFAULT) {
			atts.add("keyboardType", keyboardType.toString());
		}
		if (textStyle != TextStyle.PLAIN) {
			atts.add("textStyle", textStyle.toString());
		}
		if (autocorrect) {
			atts.add("autocorrect", "true");
		}
		if (linkPrefix != null) {
			atts.add("linkPrefix", linkPrefix);
		}
		if (secure) {
			atts.add("secure", "true");
		}
		return atts;
	}

	/**
	 * Also resets fieldColumns: setFieldColumns(30) followed by setLength(100) leaves fieldColumns
	 * at 100.
	 */
	public void setLength(int length) {
		this.length = length;
		this.fieldColumns = length;
	}

	@Override
	public int getLength() {
		return length;
	}

	public void setAutoCorrect(boolean ac) {
		autocorrect = ac;
	}

	public boolean isAutoCorrect() {
		return autocorrect;
	}

	public TextStyle getTextStyle() {
		return textStyle;
	}

	public void setTextStyle(TextStyle format) {
		this.textStyle = format;
	}

	public void setFieldColumns(int columns) {
		this.fieldColumns = columns; 
	}

	public int getFieldColumns() {
		// Zero or negative means unset and falls back to the length, e.g. 0 with length 255
		// returns 255.
		return fieldColumns > 0 ? fieldColumns : getLength();
	}

	@Override
	public CFilterCondition[] getFilterConditions() {
		return conditions;
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	public boolean isSecure() {
		return secure;
	}

	@Override
	public int compare(Object value1, Object value2) {
		// Only two Strings use the collator; any null or non-String pair falls back to the
		// superclass ordering.
		if (value1 != null && value1 instanceof String &&
		    value2 != null && value2 instanceof String) {
			return collator.compare(value1, value2);
		} else {
			return super.compare(value1, value2);
		}
	}

	@Override
	public boolean compare(CFilterCondition condition, Object v1, Object v2) {
		// For the substring conditions a null on either side never matches, so both CONTAINS and
		// NOT_CONTAINS return false for a null value. Values are cast to String, so a non-String
		// value throws ClassCastException.
		if (condition == CFilterCondition.EQUALS || condition == CFilterCondition.DIFFERENT || 
				condition == CFilterCondition.IS_NULL || (v1 != null && v2 != null)) {
			v1 = v1 != null ? ((String) v1).toLowerCase() : null;
			v2 = v2 != null ? ((String) v2).toLowerCase() : null;
		} else {
			return false;
		}
		// Matching is case-insensitive: "Hello World" CONTAINS "WORLD" is true once both are
		// lowercased.
		if (condition == CFilterCondition.CONTAINS) {
			if (((String) v1).indexOf((String) v2) >= 0) {
				return true;
			} else {
				return false;
			}
		} else if (condition == CFilterCondition.NOT_CONTAINS) {
			if (((String) v1).indexOf((String) v2) == -1) {
				return true;
			} else {
				return false;	
			}
		} else if (condition == CFilterCondition.STARTS_WITH) {
			return ((String) v1).startsWith((String) v2);
		} else if (condition == CFilterCondition.ENDS_WITH) {
			return ((String) v1).endsWith((String) v2);
		} else if (condition == CFilterCondition.IS_NULL) {
			if (v1 == null) {
				return true;
			} else {
				return false;
			}
		} else {
			// EQUALS and DIFFERENT reach the superclass with lowercased values, so they also
			// ignore case.
			return super.compare(condition, v1, v2);
		}
	}

	@Override
	public String getValueAsString(Object value) {
		if (value == null) {
			return null;
		} else {
			String str = (String) value;
	
			// ALIGN_LEFT and ALIGN_RIGHT format the string to the field length through Utilities.
			if (fillMode == FillMode.NONE) {
				return str;
			} else if (fillMode == FillMode.ALIGN_LEFT) {
				return Utilities.alignLeft(str, getLength());
			} else {
				return Utilities.alignRight(str, getLength());
			}
		}
	}

	public void setType(int type) {
		this.type = type;
	}

	@Override
	public String getSqlType() {
		if (type == TEXT) {
			return "text";
		} else {
			// A length of 255 yields "varchar(255)".
			return "varchar(" + length + ")"; 
		}
	}

	@Override
	public Object convert(Object value) throws CException {
		// Only VARCHAR strings longer than the length are cut: with length 5, "abcdefg" becomes
		// "abcde". Byte arrays are decoded but not cut.
		if (this.type == VARCHAR && value != null && value instanceof String && ((String) value).length() > getLength()) {
			return ((String) value).substring(0, getLength());
		} else if (value instanceof byte []) {
			try {
				return new String((byte []) value, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new CException("convert on field " + this + ", bad encoding for val " + value, e);
			}
		} else {
			return value;
		}
	}

	@Override
	public Class getFieldClass() {
		return String.class;
	}

	public int getRows() {
		return rows;
	}

	public void setRows(int rows) {
		this.rows = rows;
	}

	public void setFillMode(FillMode fillMode) {
		this.fillMode = fillMode;
	}

	public FillMode getFillMode() {
		return fillMode;
	}

	public void setKeyboardType(KeyboardType type) {
		this.keyboardType = type;
	}

	public KeyboardType getKeyboardType() {
		return keyboardType;
	}

	public void setLinkPrefix(String prefix) {
		linkPrefix = prefix;
	}

	public String getLinkPrefix() {
		return linkPrefix;
	}

	@Override
	public String getDisplayValue(Object value) {
		String actualValue = super.getDisplayValue(value);
		if (isSecure()) {
			// Shows one bullet per character of the display text, so its length stays visible but
			// its content is hidden.
			return Utilities.filler('\u2022', actualValue.length()); 
		} else {
			return actualValue; 
		}
	}
	
	@Override
	public boolean isLarge() {
		// Only the TEXT type counts as large.
		if (type == TEXT) {
			return true;
		} else {
			return false;
		}
	}
}

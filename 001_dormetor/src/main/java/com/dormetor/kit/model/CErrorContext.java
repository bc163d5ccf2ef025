package com.dormetor.kit.model;

import com.dormetor.util.XmlWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the errors and warnings found while checking objects. An error may name the field it
 * is about, so that a view can show that field.
 */
public class CErrorContext {

	private List<CField> fields = new ArrayList<CField>();
	private List<String> errors = new ArrayList<String>();
	private List<String> warnings = new ArrayList<String>();

	public CErrorContext() {
	}

	/**
	 * A context holding one error.
	 */
	public CErrorContext(String message) {
		addError(message);
	}

	public void addError(String message) {
		addError(null, message);
	}

	/**
	 * @param field the field in error, or null for an error on the whole object
	 */
	public void addError(CField field, String message) {
		fields.add(field);
		errors.add(message);
	}

	public void addWarning(String message) {
		warnings.add(message);
	}

	public boolean hasError() {
		return !errors.isEmpty();
	}

	public boolean hasWarnings() {
		return !warnings.isEmpty();
	}

	/**
	 * The fields in error, in the order of their errors (null for errors without a field).
	 */
	public List<CField> getErrorFields() {
		return fields;
	}

	/**
	 * The error messages, one per line.
	 */
	public String getMessage() {
		return join(errors);
	}

	/**
	 * The warning messages, one per line.
	 */
	public String getWarningMessage() {
		return join(warnings);
	}

	private static String join(List<String> messages) {
		StringBuilder sb = new StringBuilder();
		for (String message : messages) {
			sb.append(sb.length() > 0 ? "\n" : "").append(message);
		}
		return sb.toString();
	}

	/**
	 * Writes an "errors" element holding one "error" element per error (with the class and field
	 * ids when the error is on a field) and one "warning" element per warning.
	 */
	public void writeXml(XmlWriter xml) {
		xml.open("errors");
		for (int i = 0; i < errors.size(); i++) {
			CField field = fields.get(i);
			if (field != null) {
				xml.add("error", errors.get(i), new XmlWriter.Attribute("cclass", field.getCClass().getId()),
						new XmlWriter.Attribute("field", field.getId()));
			} else {
				xml.add("error", errors.get(i));
			}
		}
		for (String warning : warnings) {
			xml.add("warning", warning);
		}
		xml.close("errors");
	}

	public String toString() {
		return "CErrorContext[errors=" + errors + ", warnings=" + warnings + "]";
	}
}

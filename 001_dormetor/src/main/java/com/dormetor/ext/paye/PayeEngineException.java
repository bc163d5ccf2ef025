/*
 * Wraps a failure in a rubrique script, carrying the full script text, the number of common-script
 * lines in front of the formula and the rubrique name. getMessage combines the name, a line number
 * found by getLineNumber and the cause's message. getScriptWithoutCommon uses the same line count
 * to cut the common part off the text.
 */
package com.dormetor.ext.paye;

import com.dormetor.util.Utilities;

import java.io.PrintWriter;
import java.io.StringWriter;

public class PayeEngineException extends RuntimeException {

	private String script;

	private int scriptLines;

	public String rubNom;

	public PayeEngineException(String script, Exception cause) {
		super("Erreur dans le script", cause);
		this.script = script;
	}

	public String getMessage() {
		// Needs a non-null cause. With the two-argument constructor, rubNom stays null and
		// scriptLines stays 0, so no lines are subtracted.
		return "Erreur rubrique " + rubNom + " (ligne " + getLineNumber() + ") : " + getCause().getMessage();
	}

	public PayeEngineException(String script, int scriptLines, String rubNom, Exception cause) {
		super("Rubrique " + rubNom + " : Erreur dans le script", cause);
		this.script = script;
		this.scriptLines = scriptLines;
		this.rubNom = rubNom;
	}

	// Reads the failing line from the cause's stack trace, relative to the formula (common script lines removed)
	public int getLineNumber() {
		if (getCause() != null) {
			StringWriter w = new StringWriter();
			getCause().printStackTrace(new PrintWriter(w));
			for (String line : Utilities.splitString(w.toString(), "\n")) {
				if (line.contains("run(") && !line.contains("run(Unknown Source)") && !line.contains("Possible solution")) {
					String l = line.substring(line.lastIndexOf(":") + 1, line.lastIndexOf(")"));
					if (l.indexOf(')') > 0) {
						l = l.substring(0, l.indexOf(')'));
					}
					int num = Integer.parseInt(l);
					// Numbers up to scriptLines fall inside the common script and are returned
					// unchanged.
					if (num > scriptLines) {
						num -= scriptLines;
					}
					return num;
				} else if (line.contains(".groovy:") && line.contains("line ")) {
					int p = line.indexOf("line ") + 5;
					int ligne = p;
					while (p < line.length() && line.substring(p, p + 1).compareToIgnoreCase("0") >= 0 && line.substring(p, p + 1).compareToIgnoreCase("9") <= 0) {
						p++;
					}
					try {
						ligne = Integer.parseInt(line.substring(ligne, p));
						if (ligne > scriptLines) {
							ligne -= scriptLines;
						}
					} catch (NumberFormatException ex) {
						// -2 means "line " was found with no digits after it, while -1 means no
						// cause or no matching line.
						ligne = -2;
					}
					return ligne;
				}
			}
			return -1;
		} else {
			return -1;
		}
	}

	public String getScript() {
		return script;
	}

	public String getScriptWithoutCommon() {
		// Drops the first scriptLines lines and joins the rest with "\n".
		String[] split = script.split("\r\n|\r|\n");
		String out = "";
		for (int i = scriptLines; i < split.length; i++) {
			out += split[i] + "\n";
		}
		return out;
	}
}
